// Stand-in for Minecraft's Entity, with Forge's capability lookup.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();

    public Entity(final MinecraftServer server, final String name, final UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return server;
    }

    /** getName */
    public Component m_7755_() {
        // Always the name given at construction, unlike Minecraft, where an entity's name can come
        // from a custom name or its type.
        return Component.m_237113_(name);
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(final Capability<T> capability) {
        return LazyOptional.of((T) capabilities.get(capability));
    }

    /** What another mod attaches to the entity (Forge's AttachCapabilitiesEvent in the game). */
    public <T> void attachCapability(final Capability<T> capability, final T value) {
        capabilities.put(capability, value);
    }
}
