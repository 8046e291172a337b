// Stand-in for Minecraft's DamageSource: who caused the damage and what dealt it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity causingEntity;
    private final Entity directEntity;

    public DamageSource(final Entity causingEntity, final Entity directEntity) {
        this.causingEntity = causingEntity;
        this.directEntity = directEntity;
    }

    /** getEntity */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** getDirectEntity */
    public Entity m_7640_() {
        return directEntity;
    }
}
