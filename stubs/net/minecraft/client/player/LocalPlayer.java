// Stand-in for Minecraft's LocalPlayer: the client's own player, which shows messages.
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final Consumer<String> messages;

    public LocalPlayer(final Consumer<String> messages) {
        this.messages = messages;
    }

    /** displayClientMessage */
    public void m_5661_(final Component message, final boolean actionBar) {
        messages.accept(message.getString());
    }
}
