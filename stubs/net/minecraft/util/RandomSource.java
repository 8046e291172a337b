// Stand-in for Minecraft's RandomSource: the sound stand-ins draw nothing from it.
package net.minecraft.util;

public final class RandomSource {
    /** create */
    public static RandomSource m_216327_() {
        return new RandomSource();
    }
}
