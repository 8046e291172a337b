// Stand-in for Forge's ModList: which mods are loaded.
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(final String modId) {
        return loaded.contains(modId);
    }

    /** Forge's loader does this when it loads a mod. */
    public void markLoaded(final String modId) {
        loaded.add(modId);
    }
}
