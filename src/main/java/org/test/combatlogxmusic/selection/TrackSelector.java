package org.test.combatlogxmusic.selection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;

/**
 * Picks a weighted random track from pools, falling back to the built-in tracks.
 */
public final class TrackSelector {
    private static final String BUILTIN_SOURCE = "builtin";

    private final List<String> builtinFallbackTracks;

    public TrackSelector(final List<String> builtinFallbackTracks) {
        this.builtinFallbackTracks = List.copyOf(builtinFallbackTracks);
    }

    public MusicTrack chooseTrackForPlayer(
        final MusicPool techniquePool,
        final MusicPool perPlayerPool,
        final Set<String> excluded
    ) {
        return chooseTrack(excluded, techniquePool, perPlayerPool);
    }

    /**
     * A song found in both duelists' pools has its weights added, so it is more likely.
     */
    public MusicTrack chooseTrackForDuel(
        final MusicPool firstTechnique,
        final MusicPool secondTechnique,
        final MusicPool firstPerPlayer,
        final MusicPool secondPerPlayer,
        final Set<String> excluded
    ) {
        return chooseTrack(excluded, firstTechnique, secondTechnique, firstPerPlayer, secondPerPlayer);
    }

    /**
     * The built-in id equal to the query, or whose part after the first ':' is, ignoring case.
     */
    public MusicTrack findBuiltInTrackByQuery(final String query) {
        for (String soundId : builtinFallbackTracks) {
            final String path = soundId.substring(soundId.indexOf(':') + 1);
            if (soundId.equalsIgnoreCase(query) || path.equalsIgnoreCase(query)) {
                return new MusicTrack(soundId, BUILTIN_SOURCE);
            }
        }
        return null;
    }

    /**
     * Merges the pools' tracks by sound id in pool order, summing weights, skips excluded ids
     * and picks one by weight. The source is the first pool that held
     * the id. With nothing left, a random non-excluded built-in track is returned, and
     * null when there is none.
     */
    private MusicTrack chooseTrack(final Set<String> excluded, final MusicPool... pools) {
        final Map<String, Long> weights = new LinkedHashMap<>();
        final Map<String, String> sources = new LinkedHashMap<>();
        long totalWeight = 0L;
        for (MusicPool pool : pools) {
            for (WeightedTrack track : pool.tracks()) {
                if (excluded.contains(track.soundId())) {
                    continue;
                }

                weights.merge(track.soundId(), (long) track.weight(), Long::sum);
                sources.putIfAbsent(track.soundId(), pool.name());
                totalWeight += track.weight();
            }
        }

        if (totalWeight > 0L) {
            // Example: weights a=1, b=2 give a roll in [0, 3): 0 picks a, 1 and 2 pick b.
            long roll = ThreadLocalRandom.current().nextLong(totalWeight);
            for (Map.Entry<String, Long> entry : weights.entrySet()) {
                roll -= entry.getValue();
                if (roll < 0L) {
                    return new MusicTrack(entry.getKey(), sources.get(entry.getKey()));
                }
            }
        }

        final List<String> builtins = new ArrayList<>();
        for (String soundId : builtinFallbackTracks) {
            if (!excluded.contains(soundId)) {
                builtins.add(soundId);
            }
        }
        if (builtins.isEmpty()) {
            return null;
        }

        return new MusicTrack(builtins.get(ThreadLocalRandom.current().nextInt(builtins.size())), BUILTIN_SOURCE);
    }
}
