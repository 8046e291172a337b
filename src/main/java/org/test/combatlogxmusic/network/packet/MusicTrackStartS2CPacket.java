/*
 * Carries a start order from server to client: the channel and track ids, the sound to play, and
 * an offset that lets a player join partway through a track. ClientMusicPlayback handles it on the
 * client's main thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.client.ClientMusicPlayback;

/**
 * Tells a client to play a channel's track, starting startOffsetTicks into it.
 */
public record MusicTrackStartS2CPacket(UUID channelId, UUID trackId, String soundId, long startOffsetTicks) {
    public void encode(final FriendlyByteBuf buf) {
        buf.m_130077_(channelId);
        buf.m_130077_(trackId);
        buf.m_130070_(soundId);
        buf.writeLong(startOffsetTicks);
    }

    public static MusicTrackStartS2CPacket decode(final FriendlyByteBuf buf) {
        // The four values must be read in the order that encode writes them.
        return new MusicTrackStartS2CPacket(buf.m_130259_(), buf.m_130259_(), buf.m_130277_(), buf.readLong());
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> ClientMusicPlayback.handleTrackStart(this));
        context.get().setPacketHandled(true);
    }
}
