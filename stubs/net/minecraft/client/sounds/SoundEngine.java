// Stand-in for Minecraft's SoundEngine: the stand-in SoundManager keeps the playing sounds itself.
package net.minecraft.client.sounds;

public class SoundEngine {
}
