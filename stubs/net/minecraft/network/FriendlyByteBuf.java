// Stand-in for Minecraft's FriendlyByteBuf: typed reads and writes over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(final ByteBuf source) {
        this.source = source;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(final UUID uuid) {
        source.writeLong(uuid.getMostSignificantBits());
        source.writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(final String text) {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Writes a fixed four-byte int length with no size limit, unlike Minecraft, which writes a
        // VarInt length and rejects overlong strings.
        source.writeInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf */
    public String m_130277_() {
        final byte[] bytes = new byte[source.readInt()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeLong(final long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }
}
