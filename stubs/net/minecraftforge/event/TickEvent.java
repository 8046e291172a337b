// Stand-in for Forge's TickEvent: each server and client tick, in a START and an END phase.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    /**
     * Holds only the phase, unlike Forge's TickEvent, which also carries the tick type and logical
     * side.
     */
    public final Phase phase;

    public TickEvent(final Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START,
        END
    }

    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(final Phase phase, final MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(final Phase phase) {
            super(phase);
        }
    }
}
