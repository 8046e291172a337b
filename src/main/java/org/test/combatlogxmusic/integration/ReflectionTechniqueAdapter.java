/*
 * Turns a server player into the technique string that names a song folder by reading a double
 * field from JujutsuCraft's player capability through reflection. resolveTechnique checks that the
 * mod is loaded, then asks initReflection, which looks up the capability and field on its first
 * call and caches whether that worked; later calls reuse the cached outcome. reset clears that
 * cache so the next call looks them up again.
 */
package org.test.combatlogxmusic.integration;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;

import org.test.combatlogxmusic.Combatlogxmusic;

/**
 * Reads JujutsuCraft's player technique number by reflection, so the mod is not needed to build or
 * run. The technique is that number as a whole number ("7"), or "none" when it cannot be read.
 */
public final class ReflectionTechniqueAdapter implements TechniqueAdapter {
    private static final String NO_TECHNIQUE = "none";

    private Capability<?> playerVariablesCapability;
    private Field techniqueField;
    private boolean reflectionReady;
    private boolean reflectionAttempted;

    @Override
    public String resolveTechnique(final ServerPlayer player) {
        // Checked on every call, so no lookup happens before JujutsuCraft is loaded.
        if (!ModList.get().isLoaded("jujutsucraft")) {
            return NO_TECHNIQUE;
        }

        if (!initReflection()) {
            return NO_TECHNIQUE;
        }

        try {
            // orElse(null) turns a player without the capability into the "none" case below
            // instead of an exception.
            final Object variables = player.getCapability(playerVariablesCapability).orElse(null);
            if (variables == null) {
                return NO_TECHNIQUE;
            }

            // The cast truncates toward zero, so a stored 7.0 or 7.9 gives "7" and -2.5 gives
            // "-2".
            return String.valueOf((long) techniqueField.getDouble(variables));
        } catch (Exception e) {
            Combatlogxmusic.LOGGER.debug("Could not read technique from player {}: {}",
                    player.m_7755_().getString(),
                    e.getMessage());
            return NO_TECHNIQUE;
        }
    }

    @Override
    public void reset() {
        playerVariablesCapability = null;
        techniqueField = null;
        reflectionReady = false;
        reflectionAttempted = false;
    }

    private boolean initReflection() {
        if (reflectionAttempted) {
            return reflectionReady;
        }

        // Set before the lookup so that a failed lookup is neither retried nor warned about again
        // until reset.
        reflectionAttempted = true;
        try {
            final Class<?> variablesClass = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables");
            playerVariablesCapability = (Capability<?>) variablesClass.getField("PLAYER_VARIABLES_CAPABILITY").get(null);
            techniqueField = Class.forName("net.mcreator.jujutsucraft.network.JujutsucraftModVariables$PlayerVariables")
                    .getField("PlayerCurseTechnique");
            // A null capability counts as failure, so resolveTechnique never queries the player
            // with a null capability.
            reflectionReady = playerVariablesCapability != null;
        } catch (Exception e) {
            reflectionReady = false;
            Combatlogxmusic.LOGGER.warn(
                    "JujutsuCraft was detected but technique reflection failed: {}",
                    e.getMessage()
            );
        }

        return reflectionReady;
    }
}
