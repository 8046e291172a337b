// Stand-in for Minecraft's WeighedSoundEvents: a sound id the client's resources declare.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;

    public WeighedSoundEvents(final ResourceLocation location) {
        this.location = location;
    }
}
