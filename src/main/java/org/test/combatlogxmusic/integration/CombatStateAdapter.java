/*
 * Contract for checking and clearing a server player's combat state, and for resetting whatever an
 * implementation holds.
 */
package org.test.combatlogxmusic.integration;

import net.minecraft.server.level.ServerPlayer;

public interface CombatStateAdapter {
    boolean isPlayerInCombat(ServerPlayer player);

    boolean clearCombatState(ServerPlayer player);

    void reset();
}
