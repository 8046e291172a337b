// Stand-in for CombatLog's IEntityDataSaver: the tag where CombatLog keeps a player's combat state.
package me.toastymop.combatlog.util;

import net.minecraft.nbt.CompoundTag;

public interface IEntityDataSaver {
    CompoundTag getPersistentData();
}
