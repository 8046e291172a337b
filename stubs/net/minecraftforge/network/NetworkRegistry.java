// Stand-in for Forge's NetworkRegistry: makes named channels.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(final ResourceLocation name, final Supplier<String> networkProtocolVersion,
                                                 final Predicate<String> clientAcceptedVersions,
                                                 final Predicate<String> serverAcceptedVersions) {
        // Forge checks versions only at connection handshake; this stub throws at creation
        // instead.
        if (!clientAcceptedVersions.test(networkProtocolVersion.get()) || !serverAcceptedVersions.test(networkProtocolVersion.get())) {
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version");
        }
        return new SimpleChannel(name);
    }
}
