// Stand-in for Minecraft's Projectile: an arrow and who shot it.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    private final Entity owner;

    public Projectile(final Entity owner) {
        super(owner.m_20194_(), "Arrow", UUID.randomUUID());
        this.owner = owner;
    }

    /** getOwner */
    public Entity m_19749_() {
        return owner;
    }
}
