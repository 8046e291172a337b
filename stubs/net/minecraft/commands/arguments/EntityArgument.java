// Stand-in for Minecraft's EntityArgument: one player name, looked up among the online players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument {
    private EntityArgument() {
    }

    /** player */
    public static ArgumentType<String> m_91466_() {
        // Reads only a bare unquoted name, unlike Minecraft, whose player argument also parses
        // selectors such as @p.
        return reader -> {
            final String name = reader.readUnquotedString();
            if (name.isEmpty()) {
                throw new CommandSyntaxException("Expected a player name");
            }
            return name;
        };
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(final CommandContext<CommandSourceStack> context, final String name)
            throws CommandSyntaxException {
        final String playerName = context.getArgument(name, String.class);
        for (ServerPlayer player : context.getSource().m_81377_().m_6846_().m_11314_()) {
            if (player.m_6302_().equals(playerName)) {
                return player;
            }
        }
        throw new CommandSyntaxException("No player was found");
    }
}
