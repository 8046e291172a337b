package org.test.combatlogxmusic.model;

/**
 * A track in a pool; a higher weight makes it more likely to be picked.
 */
public record WeightedTrack(String soundId, int weight) {
}
