/*
 * Carries a client's report that track trackId of channel channelId ended by itself. The server
 * passes both ids and the sending player to CombatMusicManager.onTrackFinished on its main thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.CombatMusicManager;

/**
 * A client reports that the channel's track ended by itself.
 */
public record MusicTrackFinishedC2SPacket(UUID channelId, UUID trackId) {
    public void encode(final FriendlyByteBuf buf) {
        buf.m_130077_(channelId);
        buf.m_130077_(trackId);
    }

    public static MusicTrackFinishedC2SPacket decode(final FriendlyByteBuf buf) {
        // Reads the two ids in the same order that encode wrote them.
        return new MusicTrackFinishedC2SPacket(buf.m_130259_(), buf.m_130259_());
    }

    public void handle(final Supplier<NetworkEvent.Context> context) {
        // Queued for the game thread, so the manager is not called from the network thread.
        context.get().enqueueWork(() -> {
            final ServerPlayer sender = context.get().getSender();
            if (sender != null) {
                CombatMusicManager.onTrackFinished(sender, channelId, trackId);
            }
        });
        context.get().setPacketHandled(true);
    }
}
