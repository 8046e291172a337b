/*
 * Reads and clears another mod's combat state on a player by reaching its classes through
 * reflection, and only when a mod with id "combatlog" is loaded. Both player methods go through
 * initReflection, which looks up the classes once and caches the outcome. reset drops that cache
 * so the next call looks them up again. The state lives in a CompoundTag returned by the player's
 * getPersistentData. Clearing writes to that tag and then, if it was found, also calls the mod's
 * endCombat. Failures are logged at debug or warn level and reported as false rather than thrown.
 */
package org.test.combatlogxmusic.integration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.test.combatlogxmusic.Combatlogxmusic;

public final class ReflectionCombatStateAdapter implements CombatStateAdapter {
    /**
     * Set by initReflection and checked against each player before the getter is invoked on it.
     */
    private Class<?> combatDataInterfaceClass;
    private Method combatDataGetterMethod;
    /**
     * Stays null when TagData.endCombat cannot be resolved, and clearing then relies on the tag
     * writes alone.
     */
    private Method endCombatMethod;
    private boolean reflectionReady;
    /**
     * After the first attempt, initReflection just returns reflectionReady, so a failed lookup is
     * not retried until reset.
     */
    private boolean reflectionAttempted;

    @Override
    public boolean isPlayerInCombat(ServerPlayer player) {
        if (!ModList.get().isLoaded("combatlog")) {
            return false;
        }

        if (!initReflection()) {
            return false;
        }

        try {
            if (!combatDataInterfaceClass.isInstance(player)) {
                return false;
            }

            Object dataTag = combatDataGetterMethod.invoke(player);
            // A null or non-CompoundTag result counts as not in combat.
            if (!(dataTag instanceof CompoundTag tag)) {
                return false;
            }

            return tag.m_128471_("inCombat");
        } catch (Exception e) {
            Combatlogxmusic.LOGGER.debug("Could not read combat state from player {}: {}",
                    player.m_7755_().getString(),
                    e.getMessage());
            return false;
        }
    }

    @Override
    public boolean clearCombatState(ServerPlayer player) {
        if (!ModList.get().isLoaded("combatlog")) {
            return false;
        }

        if (!initReflection()) {
            return false;
        }

        if (!combatDataInterfaceClass.isInstance(player)) {
            return false;
        }

        try {
            Object dataTag = combatDataGetterMethod.invoke(player);
            if (!(dataTag instanceof CompoundTag tag)) {
                return false;
            }

            // The timer and the flag are both written, so the tag shows no combat even if
            // endCombat below is missing or fails.
            tag.m_128405_("combatTime", 0);
            tag.m_128379_("inCombat", false);

            if (endCombatMethod != null) {
                try {
                    // The null receiver means endCombat must be static; the player is passed as
                    // its interface-typed argument.
                    endCombatMethod.invoke(null, player);
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                    // Direct NBT cleanup is already done above.
                }
            }

            // True means the tag writes succeeded, whether or not endCombat ran.
            return true;
        } catch (Exception e) {
            Combatlogxmusic.LOGGER.debug("Could not clear combat state for player {}: {}",
                    player.m_7755_().getString(),
                    e.getMessage());
            return false;
        }
    }

    @Override
    public void reset() {
        combatDataInterfaceClass = null;
        combatDataGetterMethod = null;
        endCombatMethod = null;
        reflectionReady = false;
        reflectionAttempted = false;
    }

    private boolean initReflection() {
        if (reflectionAttempted) {
            return reflectionReady;
        }

        // Set before the lookup so that a failure is remembered too.
        reflectionAttempted = true;
        try {
            combatDataInterfaceClass = Class.forName("me.toastymop.combatlog.util.IEntityDataSaver");
            combatDataGetterMethod = combatDataInterfaceClass.getMethod("getPersistentData");

            endCombatMethod = null;
            try {
                Class<?> tagDataClass = Class.forName("me.toastymop.combatlog.util.TagData");
                // The parameter type is the interface, so this lookup needs
                // combatDataInterfaceClass to be resolved first.
                endCombatMethod = tagDataClass.getMethod("endCombat", combatDataInterfaceClass);
            } catch (Exception ignored) {
                Combatlogxmusic.LOGGER.debug(
                        "Could not resolve CombatLog TagData.endCombat, will clear state by NBT write only."
                );
            }

            // Readiness depends only on the interface and its getter, so a missing endCombat does
            // not block use.
            reflectionReady = true;
        } catch (Exception e) {
            reflectionReady = false;
            Combatlogxmusic.LOGGER.warn(
                    "CombatLog was detected but combat data reflection failed: {}",
                    e.getMessage()
            );
        }

        return reflectionReady;
    }
}
