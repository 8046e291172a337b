// Stand-in for Brigadier's StringArgumentType: only the greedy form (rest of the line, spaces included).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String rest = reader.getRemaining();
        // Empty input fails here, while Brigadier's greedy string returns the empty remainder.
        if (rest.isEmpty()) {
            throw new CommandSyntaxException("Expected a string");
        }
        reader.setCursor(reader.getCursor() + rest.length());
        return rest;
    }
}
