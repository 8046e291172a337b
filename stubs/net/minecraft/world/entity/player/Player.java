// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(final MinecraftServer server, final String name, final UUID uuid) {
        super(server, name, uuid);
    }
}
