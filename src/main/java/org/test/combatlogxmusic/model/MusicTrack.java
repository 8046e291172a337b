package org.test.combatlogxmusic.model;

/**
 * A track chosen for playback. source is "builtin" or the name of the pool it was picked from.
 */
public record MusicTrack(String soundId, String source) {
}
