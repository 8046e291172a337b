// Stand-in for Minecraft's SoundInstance: one sound being played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** getLocation */
    ResourceLocation m_7904_();

    /** getVolume */
    float m_7769_();

    /** canStartSilent */
    default boolean m_7784_() {
        return false;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
