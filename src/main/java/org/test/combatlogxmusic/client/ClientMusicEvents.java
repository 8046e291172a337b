/*
 * Connects client-side Forge events to the static playback controller in ClientMusicPlayback. It
 * registers a local command that sets the music volume multiplier, resets playback when the player
 * logs out, and runs per-tick cleanup once per client tick.
 */
package org.test.combatlogxmusic.client;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "combatlogxmusic", value = Dist.CLIENT)
public final class ClientMusicEvents {

    private ClientMusicEvents() {
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Registers "combatmusic volume <value>". The argument is bounded to the same range that
        // setVolumeMultiplier clamps to, so the parser rejects out-of-range input before the
        // command runs.
        event.getDispatcher().register(Commands.m_82127_("combatmusic")
            .then(Commands.m_82127_("volume")
                .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(
                        ClientMusicPlayback.MIN_VOLUME_MULTIPLIER,
                        ClientMusicPlayback.MAX_VOLUME_MULTIPLIER))
                    .executes(context -> {
                        double value = DoubleArgumentType.getDouble(context, "value");
                        ClientMusicPlayback.setVolumeMultiplier((float) value);
                        // The echoed percentage keeps one decimal place: 0.25 gives
                        // round(250.0)/10.0 = 25.0%, and 0.001 gives round(1.0)/10.0 = 0.1%.
                        context.getSource().m_288197_(
                            () -> Component.m_237113_("[CLXM] Combat music volume set to "
                                + (Math.round(value * 1000.0) / 10.0) + "%"),
                            false
                        );
                        return 1;
                    })))
        );
    }

    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stops both tracks at once and clears their ids, so no combat music outlives the
        // connection.
        ClientMusicPlayback.reset();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both phases, so filtering to END runs the cleanup once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientMusicPlayback.onClientTick();
    }
}
