package org.test.combatlogxmusic.model;

import java.util.List;

/**
 * The tracks of one song folder, named "technique:<folder>" or "player:<folder>".
 */
public record MusicPool(String name, List<WeightedTrack> tracks) {
}
