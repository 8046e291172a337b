/*
 * Drives a TestHost through joins, hits, ticks, chat lines and /clxm commands, then reads its
 * logged packets and command replies to check the server side: when a fight opens a shared
 * channel, when the music stops, how channels merge, how finished and unavailable reports are
 * answered, and what force, reload, debug and the mb all chat line do. starts and field pull start
 * packets for one player out of the output and read their values.
 */
package org.test.combatlogxmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.test.combatlogxmusic.TestHost.field;
import static org.test.combatlogxmusic.TestHost.song;
import static org.test.combatlogxmusic.TestHost.starts;
import static org.test.combatlogxmusic.TestHost.uuid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.test.combatlogxmusic.network.CombatMusicNetwork;
import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;

/**
 * The server's jobs, driven through the stand-in host as a user types them.
 */
class CombatMusicJobsTest {
    @TempDir
    Path dir;

    @Test
    void pvpHitStartsOneSharedTrackAndCountsArrowsAndWolvesForTheirOwner() throws Exception {
        // The empty suffix is a plain hit; arrow and wolf hits must count for Alex in the same
        // way, so each case gives both players one start with the same channel and track.
        for (String weapon : List.of("", " arrow", " wolf")) {
            try (TestHost host = new TestHost(dir)) {
                final String out = host.run("join Alex", "join Bob", "hit Alex Bob" + weapon);
                final String alex = starts(out, "Alex").get(0);
                final String bob = starts(out, "Bob").get(0);
                assertEquals(field(alex, "channelId"), field(bob, "channelId"), weapon);
                assertEquals(field(alex, "trackId"), field(bob, "trackId"), weapon);
                // With no song folders, the pick falls back to the built-in sakamoto track.
                assertEquals("combatlogxmusic:sakamoto", field(bob, "soundId"));
            }
        }
        try (TestHost host = new TestHost(dir)) {
            // A self-hit must send no packet at all within five ticks.
            assertFalse(host.run("join Alex", "hit Alex Alex", "tick 5").contains("[net]"));
        }
    }

    @Test
    void musicStopsAfterQuietWindowAndCombatLogTagGivesSoloChannel() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("join Alex", "join Bob", "join Cara", "hit Alex Bob");
            // The quiet window ends between 240 and 245 ticks after the hit, and both fighters get
            // a stop.
            assertFalse(host.run("tick 240").contains("StopMusic"));
            final String out = host.run("tick 5");
            assertTrue(out.contains("server -> Alex: StopMusicS2CPacket"));
            assertTrue(out.contains("server -> Bob: StopMusicS2CPacket"));

            // A combat tag with no hit still gives Cara a channel of her own, with one start and
            // only adapterCombat set.
            final String solo = host.run("combat Cara on", "tick 5", "/clxm debug");
            assertEquals(1, starts(solo, "Cara").size());
            assertTrue(solo.contains("Player Cara | inCombat=true | pvpLinks=false | adapterCombat=true"), solo);
        }
    }

    @Test
    void mergeKeepsLongerFightAndSyncsOnlyNewcomers() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            // Alex and Bob fight from tick 0 and Cara and Dan from tick 20, so when Cara hits Alex
            // at tick 25 the Alex and Bob channel has the older combat and survives.
            final String first = host.run("join Alex", "join Bob", "join Cara", "join Dan", "hit Alex Bob", "tick 20");
            host.run("hit Cara Dan", "tick 5");
            final String out = host.run("hit Cara Alex");
            // The survivors already hear the track, so only the newcomers get a start.
            assertTrue(starts(out, "Alex").isEmpty() && starts(out, "Bob").isEmpty(), out);
            for (String newcomer : List.of("Cara", "Dan")) {
                final String start = starts(out, newcomer).get(0);
                assertEquals(field(starts(first, "Alex").get(0), "channelId"), field(start, "channelId"));
                // The offset is the 25 ticks the surviving track has played, so the newcomers join
                // partway through the song.
                assertEquals("25", field(start, "startOffsetTicks"));
            }
            assertTrue(host.run("/clxm debug").contains("Channels: 1, players in channels: 4"));
        }
    }

    @Test
    void songEndAdvancesWholeChannelAvoidingRecentTracksAndIgnoresStaleReports() throws Exception {
        // Two songs in Alex's folder that the client also has, plus the built-in fallback, give
        // more than one candidate.
        song(dir, "players/" + uuid("Alex"), "one.ogg");
        song(dir, "players/" + uuid("Alex"), "two.ogg");
        TestHost.clientHas(dir, "one", "two");
        try (TestHost host = new TestHost(dir)) {
            String out = host.run("join Alex", "join Bob", "hit Alex Bob");
            final String firstStart = starts(out, "Alex").get(0);
            final List<String> played = new ArrayList<>(List.of(field(firstStart, "soundId")));
            for (int i = 0; i < 2; i++) {
                // Each song end on Alex's client moves the whole channel on: Alex reports it, and
                // both players get the same new track id.
                out = host.run("tick", "songend", "tick");
                assertTrue(out.contains("Alex -> server: MusicTrackFinishedC2SPacket"), out);
                assertEquals(field(starts(out, "Alex").get(0), "trackId"), field(starts(out, "Bob").get(0), "trackId"));
                played.add(field(starts(out, "Bob").get(0), "soundId"));
            }
            // All three plays differ, so the recent history kept each pick away from tracks
            // already heard.
            assertEquals(3, played.stream().distinct().count(), played.toString());

            // A finished report that names the first track id, which has already been replaced,
            // must be ignored, so Bob gets no new start.
            CombatMusicNetwork.sendToServer(new MusicTrackFinishedC2SPacket(
                UUID.fromString(field(firstStart, "channelId")), UUID.fromString(field(firstStart, "trackId"))));
            assertTrue(starts(host.run("tick 0"), "Bob").isEmpty());
        }
    }

    @Test
    void clientLackingTheSongGetsFallbackAloneButNotWhenFallbackIsMissing() throws Exception {
        // The name is lowercased and its space replaced, which gives duel_one; without clientHas,
        // Alex's client reports it unavailable.
        song(dir, "players/" + uuid("Alex"), "Duel One.ogg");
        try (TestHost host = new TestHost(dir)) {
            final String out = host.run("join Alex", "join Bob", "hit Alex Bob");
            final List<String> alex = starts(out, "Alex");
            assertEquals("combatlogxmusic:duel_one", field(starts(out, "Bob").get(0), "soundId"));
            assertTrue(out.contains("Alex -> server: MusicTrackUnavailableC2SPacket"));
            assertEquals(2, alex.size());
            // Only the reporting player is moved to the built-in track; Bob keeps duel_one and has
            // a single start.
            assertEquals("combatlogxmusic:sakamoto", field(alex.get(1), "soundId"));
            assertEquals(1, starts(out, "Bob").size());

            // A further report, this time for the fallback itself, gets no further start.
            CombatMusicNetwork.sendToServer(new MusicTrackUnavailableC2SPacket(UUID.fromString(field(alex.get(0), "channelId")),
                UUID.fromString(field(alex.get(0), "trackId")), "combatlogxmusic:sakamoto"));
            assertTrue(starts(host.run("tick 0"), "Alex").isEmpty());
        }
    }

    @Test
    void forceStartsSongForChannelAndRefusesBadRequests() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("join Alex", "join Bob", "join Cara", "hit Alex Bob");
            // The query matches regardless of case, and the forced track is shared by the whole
            // channel.
            final String out = host.run("/clxm force Alex SAKAMOTO");
            assertTrue(out.contains("[cmd] [CLXM] Forced combatlogxmusic:sakamoto"), out);
            assertEquals(field(starts(out, "Alex").get(0), "trackId"), field(starts(out, "Bob").get(0), "trackId"));

            // Refusals: a player out of combat, a query that matches no song, an unknown player,
            // and Alex running the command himself, which must also send no packet.
            assertTrue(host.run("/clxm force Cara sakamoto").contains("[cmd error] [CLXM] Player is not in combat"));
            assertTrue(host.run("/clxm force Alex nothing").contains("[cmd error] [CLXM] No song matched: nothing"));
            assertTrue(host.run("/clxm force Zed sakamoto").contains("[cmd error] No player was found"));
            final String denied = host.run("as Alex /clxm force Alex sakamoto");
            assertTrue(denied.contains("[cmd error]") && !denied.contains("[net]"), denied);
        }
    }

    @Test
    void reloadFindsSongsAddedAfterStart() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("join Alex", "join Bob", "hit Alex Bob");
            song(dir, "players/" + uuid("Alex"), "late.ogg");
            // Songs are read once when the catalog starts, so a file added later stays unknown
            // until /clxm reload.
            assertTrue(host.run("/clxm force Alex late").contains("No song matched"));
            final String out = host.run("/clxm reload", "/clxm force Alex late");
            assertTrue(out.contains("[cmd] [CLXM] Reloaded"));
            assertTrue(out.contains("[cmd] [CLXM] Forced combatlogxmusic:late"), out);
        }
    }

    @Test
    void debugShowsChannelsAndEachPlayersSources() throws Exception {
        // Bob's folder holds the only song, so the duel's weighted pick can only return mine.
        song(dir, "players/" + uuid("Bob"), "mine.ogg");
        try (TestHost host = new TestHost(dir)) {
            final String out = host.run("join Alex", "join Bob", "join Cara", "hit Alex Bob", "tick 5", "/clxm debug");
            assertTrue(out.contains("[CLXM] Channels: 1, players in channels: 2"), out);
            // Five ticks of combat show as 0s, and the track just picked is already in the recent
            // list.
            assertTrue(out.contains("| participants=2 | oldestCombat=0s | track=combatlogxmusic:mine | recent=[combatlogxmusic:mine]"), out);
            assertTrue(out.contains("[CLXM]   players=Alex, Bob"));
            assertTrue(out.contains("Player Bob | inCombat=true | pvpLinks=true | adapterCombat=false | fallbackCombat=true"));
            assertTrue(out.contains("technique=none | techniqueTracks=0 | playerTracks=1"));
            assertTrue(out.contains("[CLXM]   player sample: combatlogxmusic:mine"));
            // Cara never fought, so every combat source is false and she has no channel.
            assertTrue(out.contains("Player Cara | inCombat=false | pvpLinks=false | adapterCombat=false | fallbackCombat=false | channel=none"));
        }
    }

    @Test
    void mbAllUnlinksClearsOpponentsAndSenderOnlyWhenNotHitBack() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            // Bob never hits back, so mb all clears Bob's tag as well as Alex's own, and Alex's
            // music stops.
            host.run("join Alex", "join Bob", "join Cara", "combat Bob on", "hit Alex Bob");
            final String out = host.run("chat Alex mb all");
            assertTrue(out.contains("[chat] Alex: [CLXM] mb all unlinked 1 combat relation(s), cleared 2 tag(s)."), out);
            assertTrue(out.contains("server -> Alex: StopMusicS2CPacket"));
            assertTrue(host.run("/clxm debug").contains("Player Bob | inCombat=false"));

            host.run("hit Alex Cara", "hit Cara Alex");
            // Case and extra spaces in the chat line are ignored; because Cara hit back, one tag
            // is cleared and Alex stays in combat through fallbackCombat.
            final String hitBack = host.run("chat Alex   MB  All ", "/clxm debug");
            assertTrue(hitBack.contains("unlinked 1 combat relation(s), cleared 1 tag(s)."), hitBack);
            assertTrue(hitBack.contains("Player Alex | inCombat=true | pvpLinks=false | adapterCombat=false | fallbackCombat=true"));
            // With no links, mb all still clears the sender's own tag, which the reply reports as
            // Self clear=true.
            assertTrue(host.run("chat Bob mb all").contains("[chat] Bob: [CLXM] mb all found no tracked PvP links. Self clear=true."));
        }
    }

    @Test
    void leavingDropsPlayerFromChannelAndRelations() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            // Bob's two fights put Cara and Alex in his channel; after he leaves both remain, in
            // the order they joined.
            host.run("join Alex", "join Bob", "join Cara", "hit Bob Cara", "hit Alex Bob", "leave Bob");
            final String out = host.run("/clxm debug");
            assertTrue(out.contains("participants=2"), out);
            assertTrue(out.contains("players=Cara, Alex"));
            // Alex stays in combat, but his only PvP link, the one to Bob, is gone.
            assertTrue(out.contains("Player Alex | inCombat=true | pvpLinks=false"));
            host.run("leave Alex", "leave Cara");
            assertTrue(host.run("/clxm debug").contains("No active combat channels."));
        }
    }

    @Test
    void techniqueFoldersAreMadeAndTheirSongsPlayInThatPlayersFight() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            // By this point, folders exist for Alex's technique 7 and Bob's none.
            final String out = host.run("join Alex", "join Bob", "technique Alex 7", "tick 5", "/clxm debug");
            assertTrue(Files.isDirectory(dir.resolve("config/combatlogxmusic/techniques/7")));
            assertTrue(Files.isDirectory(dir.resolve("config/combatlogxmusic/techniques/none")));
            assertTrue(out.contains("Player Alex | ") && out.contains("technique=7 |"), out);
            assertTrue(out.contains("technique=none |"));

            song(dir, "techniques/7", "Domain.ogg");
            // The new song is seen only after reload, and Bob's fight with Alex draws on technique
            // 7's folder, the only one holding a song.
            final String fight = host.run("/clxm reload", "hit Bob Alex");
            assertEquals("combatlogxmusic:domain", field(starts(fight, "Bob").get(0), "soundId"));
        }
    }

    @Test
    void combatLogTagCountsAsCombatAndMbAllClearsIt() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            // A combat tag alone counts as combat, and mb all with no links clears it.
            host.run("join Alex", "combat Alex on");
            assertTrue(host.run("/clxm debug").contains("Player Alex | inCombat=true | pvpLinks=false | adapterCombat=true"));
            host.run("chat Alex mb all");
            assertTrue(host.run("/clxm debug").contains("Player Alex | inCombat=false | pvpLinks=false | adapterCombat=false"));
        }
    }
}
