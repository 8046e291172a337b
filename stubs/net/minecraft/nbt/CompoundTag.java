// Stand-in for Minecraft's CompoundTag: named values in a map.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    /** getBoolean */
    public boolean m_128471_(final String key) {
        return Boolean.TRUE.equals(values.get(key));
    }

    /** putInt */
    public void m_128405_(final String key, final int value) {
        values.put(key, value);
    }

    /** putBoolean */
    public void m_128379_(final String key, final boolean value) {
        values.put(key, value);
    }
}
