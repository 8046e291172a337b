/*
 * Plays server-chosen combat music on the client with fade-in, fade-out and crossfade, and reports
 * outcomes back to the server. Start packets go to handleTrackStart, which validates the sound id,
 * moves any current track into the single crossfade slot and plays a new ChannelMusicSound. Stop
 * packets fade whichever slot matches the channel id. onClientTick clears finished slots and sends
 * a finished packet only for tracks that ended on their own. All state is static and the public
 * entry points synchronize on the class; each sound rereads the shared volume multiplier every
 * tick, and SoundSeekAccess reflectively seeks a new sound to the server's start offset.
 */
package org.test.combatlogxmusic.client;

import com.mojang.blaze3d.audio.Channel;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.test.combatlogxmusic.Combatlogxmusic;
import org.test.combatlogxmusic.network.CombatMusicNetwork;
import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;

public final class ClientMusicPlayback {
    /**
     * Bounds for the user multiplier. The lower bound keeps it above zero, so beginFadeOut can
     * divide by it.
     */
    public static final float MIN_VOLUME_MULTIPLIER = 0.001F;
    public static final float MAX_VOLUME_MULTIPLIER = 1.0F;

    /**
     * These convert through msToTicks at 50 ms per tick: 3000 ms is 60 ticks, 5000 ms is 100 and
     * 2000 ms is 40.
     */
    private static final long FADE_IN_MS = 3000L;
    private static final long FADE_OUT_MS = 5000L;
    private static final long CROSSFADE_MS = 2000L;

    /**
     * The track now playing; its channel and track ids go back to the server in the finished
     * packet.
     */
    private static UUID activeChannelId;
    private static UUID activeTrackId;
    private static ChannelMusicSound activeSound;

    /**
     * The previous track while it fades out. Only one is kept, and no track id is stored because a
     * fading track never sends a finished packet.
     */
    private static UUID fadingChannelId;
    private static ChannelMusicSound fadingSound;
    private static float volumeMultiplier = 1.0F;

    private ClientMusicPlayback() {
    }

    public static synchronized void handleTrackStart(MusicTrackStartS2CPacket packet) {
        ResourceLocation soundId = ResourceLocation.m_135820_(packet.soundId());
        if (soundId == null) {
            Combatlogxmusic.LOGGER.warn("Invalid sound id from server: {}", packet.soundId());
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                    Component.m_237113_("[CLXM] Invalid sound id: " + packet.soundId()),
                    false
                );
            }
            reportTrackUnavailable(packet);
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Without a sound manager nothing can play, and this returns without telling the server.
        if (minecraft.m_91106_() == null) {
            return;
        }

        // When the MUSIC source volume is zero or below, both slots are stopped and the start is
        // dropped without a report to the server.
        if (minecraft.f_91066_.m_92147_(SoundSource.MUSIC) <= 0.0F) {
            reset();
            return;
        }

        WeighedSoundEvents soundEvents = minecraft.m_91106_().m_120384_(soundId);
        if (soundEvents == null) {
            Combatlogxmusic.LOGGER.warn("Sound id {} is not present in client sound registry/resources", soundId);
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(
                    Component.m_237113_("[CLXM] Sound id not found on client: " + soundId),
                    false
                );
            }
            reportTrackUnavailable(packet);
            return;
        }

        // This must run before the new sound is assigned; otherwise the new track itself would be
        // moved into the fading slot.
        moveActiveToCrossfade();

        ChannelMusicSound next = new ChannelMusicSound(soundId, msToTicks(FADE_IN_MS), packet.startOffsetTicks());
        activeSound = next;
        activeChannelId = packet.channelId();
        activeTrackId = packet.trackId();

        minecraft.m_91106_().m_120367_(next);
    }

    private static void reportTrackUnavailable(MusicTrackStartS2CPacket packet) {
        CombatMusicNetwork.sendToServer(
            new MusicTrackUnavailableC2SPacket(packet.channelId(), packet.trackId(), packet.soundId())
        );
    }

    public static synchronized void handleStop(StopMusicS2CPacket packet) {
        // A channel id can match the active slot, the fading slot or both, and each match fades
        // over 100 ticks. beginFadeOut marks the stop as manual, so no finished packet follows.
        if (packet.channelId().equals(activeChannelId) && activeSound != null) {
            activeSound.beginFadeOut(msToTicks(FADE_OUT_MS));
        }

        if (packet.channelId().equals(fadingChannelId) && fadingSound != null) {
            fadingSound.beginFadeOut(msToTicks(FADE_OUT_MS));
        }
    }

    public static synchronized void onClientTick() {
        if (activeSound != null && isPlaybackFinished(activeSound)) {
            UUID finishedChannel = activeChannelId;
            UUID finishedTrack = activeTrackId;
            // This is read before the fields are cleared. A fade-out or immediate stop suppresses
            // the finished packet, so only natural ends are reported.
            boolean manual = activeSound.wasManualStop();

            activeSound = null;
            activeChannelId = null;
            activeTrackId = null;

            if (!manual && finishedChannel != null && finishedTrack != null) {
                CombatMusicNetwork.sendToServer(new MusicTrackFinishedC2SPacket(finishedChannel, finishedTrack));
            }
        }

        if (fadingSound != null && isPlaybackFinished(fadingSound)) {
            fadingSound = null;
            fadingChannelId = null;
        }
    }

    public static synchronized float getVolumeMultiplier() {
        return volumeMultiplier;
    }

    public static synchronized void setVolumeMultiplier(float multiplier) {
        // Clamps into [0.001, 1.0]: 1.5 becomes 1.0 and 0 becomes 0.001. Playing sounds pick up
        // the change on their next tick.
        volumeMultiplier = Math.max(MIN_VOLUME_MULTIPLIER, Math.min(MAX_VOLUME_MULTIPLIER, multiplier));
    }

    private static boolean isPlaybackFinished(ChannelMusicSound sound) {
        if (sound.m_7801_()) {
            return true;
        }
        // A freshly queued sound may not be registered with the sound manager yet, so it is not
        // treated as finished before its first tick.
        if (!sound.hasTicked()) {
            return false;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        SoundManager soundManager = minecraft.m_91106_();
        // Once it has ticked, a sound the manager no longer reports counts as done; with no
        // manager it is kept.
        return soundManager != null && !soundManager.m_120403_(sound);
    }

    public static synchronized void reset() {
        if (activeSound != null) {
            // stopImmediate flags the stop as manual, and the ids below are cleared either way.
            activeSound.stopImmediate();
            activeSound = null;
        }
        if (fadingSound != null) {
            fadingSound.stopImmediate();
            fadingSound = null;
        }
        activeChannelId = null;
        activeTrackId = null;
        fadingChannelId = null;
    }

    private static void moveActiveToCrossfade() {
        if (activeSound == null) {
            return;
        }
        // There is only one fading slot, so a track still crossfading is cut off when a third
        // track arrives.
        if (fadingSound != null) {
            fadingSound.stopImmediate();
        }
        fadingSound = activeSound;
        fadingChannelId = activeChannelId;
        fadingSound.beginFadeOut(msToTicks(CROSSFADE_MS));

        activeSound = null;
        activeChannelId = null;
        activeTrackId = null;
    }

    private static int msToTicks(long ms) {
        // Uses 50 ms per tick, rounded, with a floor of 1: 20 ms rounds 0.4 to 0 and becomes 1,
        // while 3000 ms gives 60.
        return Math.max(1, (int) Math.round(ms / 50.0));
    }

    /**
     * A music-source sound whose stored volume is recomputed each tick as a base level (fade
     * progress from 0 to 1) times the shared multiplier.
     */
    private static final class ChannelMusicSound extends AbstractTickableSoundInstance {
        /**
         * The seek is retried for at most 40 ticks (2 seconds) while the engine has not yet opened
         * a channel for the sound.
         */
        private static final int SEEK_MAX_ATTEMPT_TICKS = 40;

        private final int fadeInTicks;
        private final float startOffsetSeconds;
        private int ageTicks;
        private boolean seekCompleted;

        private boolean fadingOut;
        private int fadeOutTicks;
        private int fadeOutAge;
        /**
         * The multiplier-free base level at which the fade-out starts.
         */
        private float fadeOutStartVolume = 1.0F;
        /**
         * Set by any fade-out or immediate stop; onClientTick reads it to decide whether to report
         * a natural finish.
         */
        private boolean manualStop;

        private ChannelMusicSound(ResourceLocation soundId, int fadeInTicks, long startOffsetTicks) {
            super(SoundEvent.m_262824_(soundId), SoundSource.MUSIC, RandomSource.m_216327_());
            this.fadeInTicks = Math.max(0, fadeInTicks);
            // With a fade-in the sound starts silent; with fadeInTicks 0 it starts at full base
            // level.
            this.setScaledVolume(this.fadeInTicks > 0 ? 0.0F : 1.0F);
            this.f_119574_ = 1.0F;
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119582_ = true;
            // With no attenuation, the music level does not depend on where the listener stands.
            this.f_119580_ = SoundInstance.Attenuation.NONE;
            // Converts ticks to seconds at 20 per second: an offset of 200 ticks seeks to 10.0 s,
            // and negative offsets become 0.
            this.startOffsetSeconds = Math.max(0.0F, startOffsetTicks / 20.0F);
            // The seek counts as done from the start when there is no offset or the reflective
            // fields were not found.
            this.seekCompleted = this.startOffsetSeconds <= 0.0F || !SoundSeekAccess.SUPPORTED;
        }

        @Override
        public void m_7788_() {
            this.ageTicks++;

            // The seek runs before the fade logic, so a sound that is already fading out still
            // gets positioned.
            if (!this.seekCompleted) {
                if (this.ageTicks > SEEK_MAX_ATTEMPT_TICKS) {
                    this.seekCompleted = true;
                } else if (SoundSeekAccess.applyStartOffset(this, this.startOffsetSeconds)) {
                    this.seekCompleted = true;
                }
            }

            if (this.fadingOut) {
                this.fadeOutAge++;
                if (this.fadeOutTicks <= 0) {
                    this.setScaledVolume(0.0F);
                    this.m_119609_();
                    return;
                }
                // Fades linearly from the captured base: starting at 0.6 over 40 ticks, age 20
                // gives progress 0.5 and base 0.3, which setScaledVolume then multiplies.
                float progress = Math.min(1.0F, (float) this.fadeOutAge / this.fadeOutTicks);
                this.setScaledVolume(Math.max(0.0F, lerp(this.fadeOutStartVolume, 0.0F, progress)));
                if (progress >= 1.0F) {
                    this.m_119609_();
                }
                return;
            }

            // Fades in linearly: at age 30 of 60 the base is 0.5, so with multiplier 0.4 the
            // stored volume is 0.2. After 60 ticks the base stays at 1.0.
            if (this.fadeInTicks > 0 && this.ageTicks <= this.fadeInTicks) {
                float progress = Math.min(1.0F, (float) this.ageTicks / this.fadeInTicks);
                this.setScaledVolume(Math.max(0.0F, Math.min(1.0F, progress)));
            } else {
                this.setScaledVolume(1.0F);
            }
        }

        @Override
        public boolean m_7784_() {
            // The fade-in begins at volume 0, so the sound must be allowed to start silent.
            return true;
        }

        private void beginFadeOut(int ticks) {
            // A sound that is already stopped is left alone, and its manual flag is not set.
            if (this.m_7801_()) {
                return;
            }
            this.manualStop = true;
            this.fadingOut = true;
            this.fadeOutTicks = Math.max(1, ticks);
            this.fadeOutAge = 0;
            float multiplier = Math.max(ClientMusicPlayback.MIN_VOLUME_MULTIPLIER, ClientMusicPlayback.getVolumeMultiplier());
            // Divides the stored volume by the multiplier to recover the base level, so a fade
            // begun mid fade-in starts where the sound currently is: stored 0.3 with multiplier
            // 0.5 gives base 0.6.
            this.fadeOutStartVolume = this.f_119573_ / multiplier;
        }

        private void stopImmediate() {
            this.manualStop = true;
            this.m_119609_();
        }

        private boolean wasManualStop() {
            return this.manualStop;
        }

        private boolean hasTicked() {
            return this.ageTicks > 0;
        }

        private static float lerp(float from, float to, float t) {
            return from + (to - from) * t;
        }

        private void setScaledVolume(float baseVolume) {
            float multiplier = ClientMusicPlayback.getVolumeMultiplier();
            // The product is clamped to [0, 1].
            this.f_119573_ = Math.max(0.0F, Math.min(1.0F, baseVolume * multiplier));
        }
    }

    // Reflective access to the sound engine internals, used to seek the OpenAL source of a playing sound.
    private static final class SoundSeekAccess {
        private static final Field SOUND_MANAGER_SOUND_ENGINE_FIELD = findField(SoundManager.class, "f_120349_");
        private static final Field SOUND_ENGINE_INSTANCE_TO_CHANNEL_FIELD = findField(SoundEngine.class, "f_120226_");
        private static final Field CHANNEL_SOURCE_FIELD = findField(Channel.class, "f_83642_");
        /**
         * True only if all three fields were found; otherwise no seek is tried and the sound plays
         * from its beginning.
         */
        private static final boolean SUPPORTED = SOUND_MANAGER_SOUND_ENGINE_FIELD != null
            && SOUND_ENGINE_INSTANCE_TO_CHANNEL_FIELD != null
            && CHANNEL_SOURCE_FIELD != null;

        private static boolean applyStartOffset(ChannelMusicSound sound, float seconds) {
            if (!SUPPORTED) {
                // Returning true ends the retry loop in the tick method.
                return true;
            }

            SoundManager soundManager = Minecraft.m_91087_().m_91106_();
            if (soundManager == null) {
                return false;
            }

            // The manager does not report this sound yet, and returning false makes the tick
            // method retry on the next tick.
            if (!soundManager.m_120403_(sound)) {
                return false;
            }

            SoundEngine soundEngine = getSoundEngine(soundManager);
            if (soundEngine == null) {
                return false;
            }

            ChannelAccess.ChannelHandle channelHandle = getChannelHandle(soundEngine, sound);
            // A missing handle, or one its own check rejects, also defers the seek to the next
            // tick.
            if (channelHandle == null || channelHandle.m_120151_()) {
                return false;
            }

            float offsetSeconds = Math.max(0.0F, seconds);
            // The offset is passed to the handle's callback rather than applied here. True is
            // returned once it is handed over, even if the source id later proves unreadable.
            channelHandle.m_120154_(channel -> {
                Integer source = getSource(channel);
                if (source == null) {
                    return;
                }

                // Clears any pending OpenAL error first, then discards any error the seek raises,
                // such as an offset past the track length, so neither surfaces in later error
                // checks.
                AL10.alGetError();
                AL10.alSourcef(source, AL11.AL_SEC_OFFSET, offsetSeconds);
                AL10.alGetError();
            });
            return true;
        }

        private static SoundEngine getSoundEngine(SoundManager soundManager) {
            try {
                return (SoundEngine) SOUND_MANAGER_SOUND_ENGINE_FIELD.get(soundManager);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        private static ChannelAccess.ChannelHandle getChannelHandle(SoundEngine soundEngine, SoundInstance sound) {
            try {
                Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel =
                    (Map<SoundInstance, ChannelAccess.ChannelHandle>) SOUND_ENGINE_INSTANCE_TO_CHANNEL_FIELD.get(soundEngine);
                return instanceToChannel.get(sound);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        private static Integer getSource(Channel channel) {
            try {
                return CHANNEL_SOURCE_FIELD.getInt(channel);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        /**
         * Looks up fields by their runtime names; a missing field yields null, which turns
         * SUPPORTED off.
         */
        private static Field findField(Class<?> owner, String fieldName) {
            try {
                Field field = owner.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                return null;
            }
        }
    }
}
