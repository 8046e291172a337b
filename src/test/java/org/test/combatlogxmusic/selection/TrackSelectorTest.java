/*
 * Checks that TrackSelector skips excluded sound ids, falls back to its built-in list and then to
 * null, and that in a duel a song found in both player pools is picked about twice as often as a
 * song found in only one.
 */
package org.test.combatlogxmusic.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;

class TrackSelectorTest {
    private final TrackSelector selector = new TrackSelector(List.of("mod:builtin"));

    private static MusicPool pool(final String name, final String... soundIds) {
        return new MusicPool(name, Arrays.stream(soundIds).map(id -> new WeightedTrack(id, 1)).toList());
    }

    @Test
    void excludedTracksAreSkippedThenBuiltInThenNothing() {
        final MusicPool technique = pool("technique:7", "mod:a", "mod:b");
        final MusicPool player = pool("player:p", "mod:b");
        // Only mod:b is left; the expected source names the technique pool even though the player
        // pool also holds it.
        assertEquals(new MusicTrack("mod:b", "technique:7"), selector.chooseTrackForPlayer(technique, player, Set.of("mod:a")));
        assertEquals(new MusicTrack("mod:builtin", "builtin"),
            selector.chooseTrackForPlayer(technique, player, Set.of("mod:a", "mod:b")));
        assertNull(selector.chooseTrackForPlayer(technique, player, Set.of("mod:a", "mod:b", "mod:builtin")));
    }

    @Test
    void songInBothDuelistsFoldersWeighsDouble() {
        final MusicPool first = pool("player:1", "mod:shared", "mod:mine");
        final MusicPool second = pool("player:2", "mod:shared");
        // Passed for both technique slots, so only the two player pools can supply tracks.
        final MusicPool none = pool("technique:none");
        int shared = 0;
        for (int i = 0; i < 3000; i++) {
            final MusicTrack track = selector.chooseTrackForDuel(none, none, first, second, Set.of());
            if (track.soundId().equals("mod:shared")) {
                shared++;
                assertEquals("player:1", track.source());
            }
        }
        // Two thirds expected; a plain pick without merged weights gives one half.
        assertTrue(shared > 1800 && shared < 2200, "shared picked " + shared + " of 3000");
    }
}
