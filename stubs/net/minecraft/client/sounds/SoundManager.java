// Stand-in for Minecraft's SoundManager: knows the declared sound ids and keeps the sounds playing, with no audio device.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

public class SoundManager {
    private final Set<ResourceLocation> declared;
    private final Consumer<String> played;
    private final List<SoundInstance> playing = new ArrayList<>();

    /** declared: the ids of the sounds.json files the client has; played hears each started sound's id. */
    public SoundManager(final Set<ResourceLocation> declared, final Consumer<String> played) {
        this.declared = declared;
        this.played = played;
    }

    /** getSoundEvent: null for an id no resource declares. */
    public WeighedSoundEvents m_120384_(final ResourceLocation location) {
        return declared.contains(location) ? new WeighedSoundEvents() : null;
    }

    /** play: a silent sound starts only when it may start silent. */
    public void m_120367_(final SoundInstance sound) {
        if (sound.m_7769_() <= 0.0F && !sound.m_7784_()) {
            return;
        }
        playing.add(sound);
        played.accept(sound.m_7904_().toString());
    }

    /** isActive */
    public boolean m_120403_(final SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Ticks the tickable sounds and drops those that stopped, as the game does each client tick. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) {
                    playing.remove(sound);
                }
            }
        }
    }

    /** The sounds still playing, oldest first. */
    public List<SoundInstance> playing() {
        return playing;
    }
}
