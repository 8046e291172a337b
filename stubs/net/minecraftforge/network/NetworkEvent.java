// Stand-in for Forge's NetworkEvent: the context a packet handler gets.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** sender is the player who sent a server-bound packet, null on the client. */
        public Context(final ServerPlayer sender) {
            this.sender = sender;
        }

        /** Runs the work on the game thread, which the host's delivery already is. */
        public CompletableFuture<Void> enqueueWork(final Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }

        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(final boolean handled) {
            packetHandled = handled;
        }
    }
}
