// Stand-in for Minecraft's WeighedSoundEvents: found for a sound id the client's resources declare.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
