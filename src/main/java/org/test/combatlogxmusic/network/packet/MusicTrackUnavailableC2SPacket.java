/*
 * Carries a client's report that it cannot play soundId for track trackId of channel channelId.
 * The server passes these values and the sender to CombatMusicManager.onTrackUnavailable on its
 * main thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.CombatMusicManager;

/**
 * A client reports that it cannot play the channel's track.
 */
public record MusicTrackUnavailableC2SPacket(UUID channelId, UUID trackId, String soundId) {
    public void encode(final FriendlyByteBuf buf) {
        buf.m_130077_(channelId);
        buf.m_130077_(trackId);
        buf.m_130070_(soundId);
    }

    public static MusicTrackUnavailableC2SPacket decode(final FriendlyByteBuf buf) {
        // Reads the fields in encode's order: both ids first, then the sound id.
        return new MusicTrackUnavailableC2SPacket(buf.m_130259_(), buf.m_130259_(), buf.m_130277_());
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            final ServerPlayer sender = context.get().getSender();
            // A packet without a sending server player is dropped instead of reaching the manager.
            if (sender != null) {
                CombatMusicManager.onTrackUnavailable(sender, channelId, trackId, soundId);
            }
        });
        context.get().setPacketHandled(true);
    }
}
