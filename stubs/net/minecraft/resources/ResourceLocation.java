// Stand-in for Minecraft's ResourceLocation: a checked namespace:path id.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(final String namespace, final String path) {
        if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+")) {
            // Throws IllegalArgumentException here, unlike Minecraft, which throws its own
            // ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** tryParse: null when a character is not allowed; no namespace means minecraft. */
    public static ResourceLocation m_135820_(final String id) {
        final int colon = id.indexOf(':');
        // An empty namespace, as in ":stone", gives null here, unlike Minecraft, which reads it as
        // minecraft:stone.
        final String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        final String path = id.substring(colon + 1);
        return valid(namespace, "[a-z0-9_.-]+") && valid(path, "[a-z0-9_./-]+") ? new ResourceLocation(namespace, path) : null;
    }

    private static boolean valid(final String text, final String pattern) {
        return text != null && text.matches(pattern);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
