// Stand-in for Brigadier's CommandDispatcher: a small working dispatcher for the host and tests.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    // A literal whose name is already registered replaces the earlier one, keeping its position.
    public void register(LiteralArgumentBuilder<S> command) {
        // Replacing drops the earlier literal's children; Brigadier instead merges the new node's
        // command and children into the registered node.
        for (int i = 0; i < roots.size(); i++) {
            if (roots.get(i).getLiteral().equals(command.getLiteral())) {
                roots.set(i, command);
                return;
            }
        }
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> current;
        while (true) {
            current = matchChild(children, reader, source, arguments);
            if (current == null) {
                throw unknown(input);
            }
            if (!reader.canRead()) {
                break;
            }
            if (reader.peek() != ' ') {
                throw unknown(input);
            }
            reader.skip();
            children = current.getChildren();
        }
        if (current.getCommand() == null) {
            throw unknown(input);
        }
        return current.getCommand().run(new CommandContext<>(source, arguments));
    }

    // First visible child (in registration order) that matches at the cursor; null if none does.
    private ArgumentBuilder<S, ?> matchChild(List<? extends ArgumentBuilder<S, ?>> children, StringReader reader,
                                             S source, Map<String, Object> arguments) throws CommandSyntaxException {
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            int start = reader.getCursor();
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (reader.readUnquotedString().equals(literal.getLiteral())) {
                    return child;
                }
                reader.setCursor(start);
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                // A parse error here propagates at once, so later siblings are never tried;
                // Brigadier records the error and tries the remaining children.
                arguments.put(argument.getName(), argument.getType().parse(reader));
                return child;
            }
        }
        return null;
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}
