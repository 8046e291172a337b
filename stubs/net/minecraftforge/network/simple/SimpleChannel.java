// Stand-in for Forge's SimpleChannel: encodes each message to bytes and queues it; the host delivers it later.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** Packets sent and not yet delivered, oldest first, across all channels. */
    public static final Queue<InFlight> IN_FLIGHT = new ArrayDeque<>();

    private final ResourceLocation name;
    private final Map<Class<?>, Integer> idsByType = new HashMap<>();
    private final Map<Integer, Message<?>> messagesById = new HashMap<>();

    public SimpleChannel(final ResourceLocation name) {
        this.name = name;
    }

    public <MSG> void registerMessage(final int index, final Class<MSG> messageType,
                                      final BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      final Function<FriendlyByteBuf, MSG> decoder,
                                      final BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (messagesById.containsKey(index)) {
            throw new IllegalArgumentException("Message id " + index + " is registered twice on " + name);
        }
        idsByType.put(messageType, index);
        messagesById.put(index, new Message<>(encoder, decoder, messageConsumer));
    }

    /** Sends to one player's client. */
    public <MSG> void send(final PacketDistributor.PacketTarget target, final MSG message) {
        IN_FLIGHT.add(new InFlight(this, target.player(), encode(message)));
    }

    /** Sends from the client to the server. */
    public <MSG> void sendToServer(final MSG message) {
        IN_FLIGHT.add(new InFlight(this, null, encode(message)));
    }

    @SuppressWarnings("unchecked")
    private <MSG> byte[] encode(final MSG message) {
        final Integer id = idsByType.get(message.getClass());
        if (id == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        }
        final ByteBuf bytes = Unpooled.buffer();
        bytes.writeByte(id);
        ((Message<MSG>) messagesById.get(id)).encoder().accept(message, new FriendlyByteBuf(bytes));
        final byte[] out = new byte[bytes.readableBytes()];
        bytes.readBytes(out);
        return out;
    }

    /**
     * A packet on its way: to is the receiving player for a client-bound packet, null for a
     * server-bound one.
     */
    public record InFlight(SimpleChannel channel, ServerPlayer to, byte[] bytes) {
        /** Decodes the packet from its bytes. */
        public Object decode() {
            final ByteBuf buf = Unpooled.wrappedBuffer(bytes);
            return channel.messagesById.get((int) buf.readByte()).decoder().apply(new FriendlyByteBuf(buf));
        }

        /** Hands a decoded packet to its handler; sender is null on the client. */
        @SuppressWarnings("unchecked")
        public <MSG> void handle(final MSG message, final ServerPlayer sender) {
            final NetworkEvent.Context context = new NetworkEvent.Context(sender);
            ((Message<MSG>) channel.messagesById.get(channel.idsByType.get(message.getClass()))).consumer().accept(message, () -> context);
        }
    }

    private record Message<MSG>(BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
                                BiConsumer<MSG, Supplier<NetworkEvent.Context>> consumer) {
    }
}
