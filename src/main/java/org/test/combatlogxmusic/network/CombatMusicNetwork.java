/*
 * Holds the one SimpleChannel that carries the mod's four packets: two server-to-client orders
 * that start or stop a channel's track, and two client-to-server reports that a track finished or
 * cannot be played. register() must run before sendToPlayer or sendToServer, because both use the
 * static channel it assigns; the mod's constructor calls it. Each packet class supplies the
 * encode, decode and handle methods the channel uses for its type.
 */
package org.test.combatlogxmusic.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;

/**
 * The mod's one network channel. Client and server must run the same protocol version.
 */
public final class CombatMusicNetwork {
    /**
     * Both acceptance checks compare the peer's version with this string, so a peer that announces
     * any other version is refused.
     */
    private static final String PROTOCOL_VERSION = "1";

    private static SimpleChannel channel;

    private CombatMusicNetwork() {
    }

    /**
     * Creates the channel and registers the four packets under ids 0 to 3.
     */
    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("combatlogxmusic", "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
        );

        // The id sent with each message picks the decoder on the receiving side, so client and
        // server must register each class under the same number.
        channel.registerMessage(0, MusicTrackStartS2CPacket.class,
            MusicTrackStartS2CPacket::encode, MusicTrackStartS2CPacket::decode, MusicTrackStartS2CPacket::handle);
        channel.registerMessage(1, StopMusicS2CPacket.class,
            StopMusicS2CPacket::encode, StopMusicS2CPacket::decode, StopMusicS2CPacket::handle);
        channel.registerMessage(2, MusicTrackFinishedC2SPacket.class,
            MusicTrackFinishedC2SPacket::encode, MusicTrackFinishedC2SPacket::decode, MusicTrackFinishedC2SPacket::handle);
        channel.registerMessage(3, MusicTrackUnavailableC2SPacket.class,
            MusicTrackUnavailableC2SPacket::encode, MusicTrackUnavailableC2SPacket::decode, MusicTrackUnavailableC2SPacket::handle);
    }

    public static <MSG> void sendToPlayer(final ServerPlayer player, final MSG message) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static <MSG> void sendToServer(final MSG message) {
        channel.sendToServer(message);
    }
}
