// Stand-in for Minecraft's AbstractSoundInstance: a sound's id and settings.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    /** relative */
    protected boolean f_119582_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(final SoundEvent sound, final SoundSource source, final RandomSource random) {
        this.location = sound.m_11660_();
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Override
    public float m_7769_() {
        // Returns the field alone; Minecraft multiplies it by the resolved sound's own sampled
        // volume.
        return f_119573_;
    }
}
