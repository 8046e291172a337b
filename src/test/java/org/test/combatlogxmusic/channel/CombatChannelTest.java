/*
 * Unit tests for CombatChannel's bounded track history and for ChannelPolicy's choice of which of
 * two channels is the merge target.
 */
package org.test.combatlogxmusic.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CombatChannelTest {
    @Test
    void historyKeepsFourNewestAndMovesRepeatsToTheEnd() {
        final CombatChannel channel = new CombatChannel(UUID.randomUUID(), 4);
        for (String id : List.of("a", "b", "c", "a", "d", "e")) {
            channel.rememberTrack(id);
        }
        // Trace with capacity 4: a,b,c; the repeat of a gives b,c,a; d fills it; e pushes out b,
        // leaving c,a,d,e.
        assertEquals(List.of("c", "a", "d", "e"), channel.recentTrackNames());
        assertEquals(Set.of("a", "c", "d", "e"), channel.excludedTracks());
    }

    @Test
    void mergeTargetIsTheOldestFightAndTheFirstOnATie() {
        final CombatChannel first = new CombatChannel(UUID.randomUUID(), 4);
        final CombatChannel second = new CombatChannel(UUID.randomUUID(), 4);
        final UUID early = UUID.randomUUID();
        second.participants().add(early);
        assertEquals(first, ChannelPolicy.chooseTargetByLongestCombat(first, second, Map.of()));
        // With an empty map the first argument is expected back; mapping second's participant
        // early to 3 makes second the expected target.
        assertEquals(second, ChannelPolicy.chooseTargetByLongestCombat(first, second, Map.of(early, 3L)));
    }
}
