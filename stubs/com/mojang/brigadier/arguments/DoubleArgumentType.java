// Stand-in for Brigadier's DoubleArgumentType: one word read as a double within [min, max].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    /**
     * Accepts a leading plus and exponents such as 1e3; Brigadier's reader takes only digits, dots
     * and minus signs, so neither form parses there.
     */
    private static final String NUMBER = "[-+]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?";

    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        String error = null;
        double value = word.matches(NUMBER) ? Double.parseDouble(word) : Double.NaN;
        if (Double.isNaN(value)) {
            error = "Invalid double '" + word + "'";
        } else if (value < minimum) {
            error = "Double must not be less than " + minimum + ", found " + value;
        } else if (value > maximum) {
            error = "Double must not be more than " + maximum + ", found " + value;
        }
        if (error != null) {
            reader.setCursor(start);
            throw new CommandSyntaxException(error);
        }
        return value;
    }
}
