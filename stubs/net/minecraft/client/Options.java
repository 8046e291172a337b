// Stand-in for Minecraft's Options: the sound sliders.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    /** getSoundSourceVolume: 1 until the slider is moved. */
    public float m_92147_(final SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }

    /** Moves a slider, as the player does in the sound settings. */
    public void setSoundSourceVolume(final SoundSource source, final float volume) {
        volumes.put(source, volume);
    }
}
