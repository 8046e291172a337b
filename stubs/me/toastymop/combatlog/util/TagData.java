// Stand-in for CombatLog's TagData: ends a player's combat.
package me.toastymop.combatlog.util;

public final class TagData {
    private TagData() {
    }

    public static void endCombat(final IEntityDataSaver player) {
        player.getPersistentData().m_128379_("inCombat", false);
        player.getPersistentData().m_128405_("combatTime", 0);
    }
}
