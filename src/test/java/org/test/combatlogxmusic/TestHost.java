/*
 * Runs console lines through a StandInHost whose output goes to an in-memory buffer, so each run
 * returns just what that batch printed. Static helpers prepare the server directory with empty
 * song files and a sounds.json that names given sounds. Other helpers read results back from the
 * log: a player's music start packet lines in order, or one name=value field of a packet line.
 */
package org.test.combatlogxmusic;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInHost;

/**
 * Drives the stand-in host with typed lines, as a user does, and returns what each batch printed.
 */
final class TestHost implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final StandInHost host;

    TestHost(final Path serverDirectory) throws Exception {
        host = new StandInHost(serverDirectory.toFile(), new PrintStream(printed, true, UTF_8));
    }

    String run(final String... lines) {
        // Cleared first so the result leaves out the output of earlier batches.
        printed.reset();
        for (String line : lines) {
            host.run(line);
        }
        return printed.toString(UTF_8);
    }

    @Override
    public void close() {
        host.run("stop");
    }

    static UUID uuid(final String name) {
        // Version 3 UUID of "OfflinePlayer:" plus the name, as Minecraft derives offline-mode ids,
        // so a name always maps to the same id.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
    }

    /** Puts an empty song file at config/combatlogxmusic/<folder>/<file>. */
    static void song(final Path serverDirectory, final String folder, final String file) throws IOException {
        final Path path = serverDirectory.resolve("config/combatlogxmusic").resolve(folder).resolve(file);
        Files.createDirectories(path.getParent());
        Files.write(path, new byte[0]);
    }

    /** A resource pack that gives the client these sounds of the mod. */
    static void clientHas(final Path serverDirectory, final String... names) throws IOException {
        final Path json = serverDirectory.resolve("resourcepacks/songs/assets/combatlogxmusic/sounds.json");
        Files.createDirectories(json.getParent());
        final StringBuilder sounds = new StringBuilder("{");
        for (String name : names) {
            // Length exceeds 1 once an entry follows the brace, so commas only separate entries:
            // names a and b give {"a":{},"b":{}}.
            sounds.append(sounds.length() > 1 ? "," : "").append('"').append(name).append("\":{}");
        }
        Files.writeString(json, sounds.append('}'));
    }

    /** The start packets sent to a player, in order. */
    static List<String> starts(final String output, final String player) {
        return output.lines().filter(line -> line.startsWith("[net] server -> " + player + ": MusicTrackStartS2CPacket")).toList();
    }

    static String field(final String packet, final String name) {
        final Matcher matcher = Pattern.compile(name + "=([^,\\]]+)").matcher(packet);
        // The value runs to the next comma or closing bracket: for "X[id=mod:a, v=1]" and "id"
        // this gives "mod:a", and null when the name is absent.
        return matcher.find() ? matcher.group(1) : null;
    }
}
