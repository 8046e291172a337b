/*
 * Carries only a channel id from server to client; ClientMusicPlayback.handleStop receives it on
 * the client's main thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.client.ClientMusicPlayback;

/**
 * Tells a client to fade out the music of a channel it has left.
 */
public record StopMusicS2CPacket(UUID channelId) {
    public void encode(final FriendlyByteBuf buf) {
        buf.m_130077_(channelId);
    }

    public static StopMusicS2CPacket decode(final FriendlyByteBuf buf) {
        // Reads back the single id that encode wrote.
        return new StopMusicS2CPacket(buf.m_130259_());
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientMusicPlayback.handleStop(this));
        context.get().setPacketHandled(true);
    }
}
