package org.test.combatlogxmusic.channel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.test.combatlogxmusic.model.MusicTrack;

/**
 * Players who hear the same track, the track they hear, and the sound ids played recently.
 */
public final class CombatChannel {
    private final UUID id;
    private final int recentHistorySize;
    private final Set<UUID> participants = new LinkedHashSet<>();
    /**
     * Oldest first. A repeated id is moved to the end.
     */
    private final LinkedHashSet<String> recentTracks = new LinkedHashSet<>();
    private MusicTrack currentTrack;
    private UUID currentTrackPlaybackId;
    /**
     * A negative start tick means unknown.
     */
    private long currentTrackStartTick = -1L;

    public CombatChannel(final UUID id, final int recentHistorySize) {
        this.id = id;
        this.recentHistorySize = recentHistorySize;
    }

    public UUID id() {
        return id;
    }

    /**
     * The channel's own set, in insertion order. Callers change it directly.
     */
    public Set<UUID> participants() {
        return participants;
    }

    public MusicTrack currentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(final MusicTrack currentTrack) {
        this.currentTrack = currentTrack;
    }

    public UUID currentTrackPlaybackId() {
        return currentTrackPlaybackId;
    }

    public void setCurrentTrackPlaybackId(final UUID currentTrackPlaybackId) {
        this.currentTrackPlaybackId = currentTrackPlaybackId;
    }

    public long currentTrackStartTick() {
        return currentTrackStartTick;
    }

    public void setCurrentTrackStartTick(final long currentTrackStartTick) {
        this.currentTrackStartTick = currentTrackStartTick;
    }

    /**
     * Adds the id as the newest entry and drops the oldest ones beyond recentHistorySize.
     */
    public void rememberTrack(final String soundId) {
        recentTracks.remove(soundId);
        recentTracks.add(soundId);
        final Iterator<String> oldestFirst = recentTracks.iterator();
        while (recentTracks.size() > recentHistorySize) {
            oldestFirst.next();
            oldestFirst.remove();
        }
    }

    /**
     * A copy of the recent history, for the selector to skip.
     */
    public Set<String> excludedTracks() {
        return new LinkedHashSet<>(recentTracks);
    }

    /**
     * The recent history, oldest first, as a new list.
     */
    public List<String> recentTrackNames() {
        return new ArrayList<>(recentTracks);
    }
}
