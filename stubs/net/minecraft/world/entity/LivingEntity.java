// Stand-in for Minecraft's LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class LivingEntity extends Entity {
    public LivingEntity(final MinecraftServer server, final String name, final UUID uuid) {
        super(server, name, uuid);
    }
}
