package org.test.combatlogxmusic.catalog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import org.test.combatlogxmusic.Combatlogxmusic;
import org.test.combatlogxmusic.model.MusicPool;
import org.test.combatlogxmusic.model.MusicTrack;
import org.test.combatlogxmusic.model.WeightedTrack;

/**
 * Reads and caches the song folders under config/<modId>/: techniques/<technique>/ and
 * players/<player uuid>/, each holding .ogg files.
 */
public final class TrackCatalogService {
    private static final String OGG_SUFFIX = ".ogg";

    private final String modId;
    /**
     * Pools by folder name, in folder name order.
     */
    private final Map<String, MusicPool> techniquePools = new LinkedHashMap<>();
    private final Map<String, MusicPool> playerPools = new LinkedHashMap<>();
    /**
     * Techniques whose folder is known to exist or was already tried, so the disk is not touched
     * again.
     */
    private final Set<String> ensuredTechniqueFolders = new HashSet<>();
    private Path root;
    private boolean initialized;

    public TrackCatalogService(final String modId) {
        this.modId = modId;
    }

    /**
     * Creates and reads the song folders. Does nothing once initialized. I/O errors are logged
     * and the affected folder is skipped.
     */
    public void initialize(final MinecraftServer server) {
        if (initialized) {
            return;
        }

        // Set first so a failing disk is not retried, and warned about, every few ticks.
        initialized = true;
        root = new File(server.m_6237_(), "config/" + modId).toPath();
        loadPools(root.resolve("techniques"), "technique:", techniquePools);
        loadPools(root.resolve("players"), "player:", playerPools);
        ensuredTechniqueFolders.addAll(techniquePools.keySet());
    }

    /**
     * Forgets the cache and reads the folders again.
     */
    public void reload(final MinecraftServer server) {
        clear();
        initialize(server);
    }

    /**
     * Forgets everything, so the next initialize starts over.
     */
    public void clear() {
        techniquePools.clear();
        playerPools.clear();
        ensuredTechniqueFolders.clear();
        root = null;
        initialized = false;
    }

    /**
     * Creates techniques/<technique>/ when missing. Each technique is checked only once.
     */
    public void ensureTechniqueFolder(final String technique) {
        if (!initialized || !ensuredTechniqueFolders.add(technique)) {
            return;
        }

        try {
            Files.createDirectories(root.resolve("techniques").resolve(technique));
        } catch (IOException e) {
            Combatlogxmusic.LOGGER.warn("Could not create song folder for technique {}", technique, e);
        }
    }

    public MusicPool resolveTechniquePool(final String technique) {
        final MusicPool pool = techniquePools.get(technique);
        return pool != null ? pool : new MusicPool("technique:" + technique, List.of());
    }

    public MusicPool resolvePerPlayerPool(final String playerUuid) {
        final MusicPool pool = playerPools.get(playerUuid);
        return pool != null ? pool : new MusicPool("player:" + playerUuid, List.of());
    }

    /**
     * The first track, technique pools before player pools, whose sound id or the part after ':'
     * equals the query, ignoring case.
     */
    public MusicTrack findTrackByQuery(final String query) {
        final List<MusicPool> pools = new ArrayList<>(techniquePools.values());
        pools.addAll(playerPools.values());
        for (MusicPool pool : pools) {
            for (WeightedTrack track : pool.tracks()) {
                final String soundId = track.soundId();
                final String path = soundId.substring(soundId.indexOf(':') + 1);
                if (soundId.equalsIgnoreCase(query) || path.equalsIgnoreCase(query)) {
                    return new MusicTrack(soundId, pool.name());
                }
            }
        }
        return null;
    }

    /**
     * Creates dir and puts one pool per sub-folder into pools, named namePrefix + folder name.
     */
    private void loadPools(final Path dir, final String namePrefix, final Map<String, MusicPool> pools) {
        final List<Path> folders;
        try {
            Files.createDirectories(dir);
            folders = listSorted(dir, Files::isDirectory);
        } catch (IOException | UncheckedIOException e) {
            Combatlogxmusic.LOGGER.warn("Could not read song folder {}", dir, e);
            return;
        }

        for (Path folder : folders) {
            final String folderName = folder.getFileName().toString();
            try {
                final List<WeightedTrack> tracks = new ArrayList<>();
                for (Path file : listSorted(folder, Files::isRegularFile)) {
                    final String fileName = file.getFileName().toString();
                    if (fileName.endsWith(OGG_SUFFIX)) {
                        tracks.add(new WeightedTrack(toSoundId(fileName), 1));
                    }
                }
                pools.put(folderName, new MusicPool(namePrefix + folderName, List.copyOf(tracks)));
            } catch (IOException | UncheckedIOException e) {
                Combatlogxmusic.LOGGER.warn("Could not read song folder {}", folder, e);
            }
        }
    }

    private static List<Path> listSorted(final Path dir, final Predicate<Path> filter) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries
                .filter(filter)
                .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                .toList();
        }
    }

    /**
     * Example: "Duel One.ogg" becomes "<modId>:duel_one".
     */
    private String toSoundId(final String fileName) {
        final String baseName = fileName.substring(0, fileName.length() - OGG_SUFFIX.length());
        return modId + ":" + baseName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-./]", "_");
    }
}
