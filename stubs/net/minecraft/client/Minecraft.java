// Stand-in for Minecraft's client: its player, options and sound manager.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    /** player: null while not in a world */
    public LocalPlayer f_91074_;
    /** options */
    public final Options f_91066_ = new Options();
    private final SoundManager soundManager;

    public Minecraft(final SoundManager soundManager) {
        this.soundManager = soundManager;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }
}
