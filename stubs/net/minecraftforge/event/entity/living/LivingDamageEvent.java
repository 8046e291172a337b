// Stand-in for Forge's LivingDamageEvent: a living entity took damage.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Lacks the damage amount that Forge's event lets listeners change.
 */
public class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingDamageEvent(final LivingEntity entity, final DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }
}
