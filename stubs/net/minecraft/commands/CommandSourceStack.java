// Stand-in for Minecraft's CommandSourceStack: who runs a command, with what permission, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final MinecraftServer server;
    private final Consumer<String> feedback;
    private final Consumer<String> failure;

    public CommandSourceStack(final int permissionLevel, final MinecraftServer server,
                              final Consumer<String> feedback, final Consumer<String> failure) {
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.feedback = feedback;
        this.failure = failure;
    }

    /** hasPermission */
    public boolean m_6761_(final int level) {
        return permissionLevel >= level;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** sendSuccess */
    public void m_288197_(final Supplier<Component> message, final boolean broadcastToAdmins) {
        // The broadcastToAdmins flag is ignored here, unlike Minecraft, which can also relay the
        // message to other operators.
        feedback.accept(message.get().getString());
    }

    /** sendFailure */
    public void m_81352_(final Component message) {
        failure.accept(message.getString());
    }
}
