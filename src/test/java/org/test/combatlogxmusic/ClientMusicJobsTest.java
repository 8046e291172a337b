/*
 * Drives a TestHost with text commands and checks the client's sound listing: fade-in on a start,
 * two overlapping copies on a second start, silence at music volume zero, fade-out after a stop,
 * the /combatmusic volume command, and an immediate stop on leaving. Every test gets a fresh
 * temporary folder with no song folders, so combat plays the built-in sakamoto track.
 */
package org.test.combatlogxmusic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's jobs: Alex is the client's own player in every test.
 */
class ClientMusicJobsTest {
    /**
     * Prefix of one line in the sounds listing; each assertion appends the volume it expects.
     */
    private static final String SAKAMOTO = "[sound] playing combatlogxmusic:sakamoto volume ";

    @TempDir
    Path dir;

    @Test
    void startFadesInAndASecondStartCrossfadesButSliderAtZeroPlaysNothing() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            assertTrue(host.run("join Alex", "join Bob", "hit Alex Bob").contains("[sound] play combatlogxmusic:sakamoto"));
            // Thirty ticks into the fade-in the volume is 0.500, and after sixty it is 1.000.
            assertEquals(SAKAMOTO + "0.500\n", host.run("tick 30", "sounds"));
            assertEquals(SAKAMOTO + "1.000\n", host.run("tick 30", "sounds"));

            host.run("/clxm force Alex sakamoto");
            // After 20 ticks two copies sound, at 0.500 and 0.333; after 40 ticks one copy is left
            // at 0.667, which is 40 of the 60 fade-in ticks.
            assertEquals(SAKAMOTO + "0.500\n" + SAKAMOTO + "0.333\n", host.run("tick 20", "sounds"));
            assertEquals(SAKAMOTO + "0.667\n", host.run("tick 20", "sounds"));

            final String muted = host.run("musicvolume 0", "/clxm force Alex sakamoto", "tick", "sounds");
            assertFalse(muted.contains("[sound] play") || muted.contains("-> server"), muted);
            assertTrue(muted.contains("[sound] none playing"));
        }
    }

    @Test
    void stopFadesOutOverHundredTicksWithoutFinishedReport() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("join Alex", "join Bob", "hit Alex Bob", "tick 240");
            assertTrue(host.run("tick 5").contains("server -> Alex: StopMusicS2CPacket"));
            // The stop arrives 240 to 245 ticks after the hit; 50 ticks later the volume is
            // halved, and after 101 ticks nothing plays.
            assertEquals(SAKAMOTO + "0.500\n", host.run("tick 50", "sounds"));
            final String out = host.run("tick 50", "tick", "sounds");
            assertEquals("[sound] none playing\n", out);
        }
    }

    @Test
    void volumeCommandScalesMusicAndRejectsOutOfRange() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("join Alex", "join Bob", "hit Alex Bob", "tick 60");
            final String out = host.run("client /combatmusic volume 0.25", "tick", "sounds");
            assertTrue(out.contains("[cmd] [CLXM] Combat music volume set to 25.0%"), out);
            // A setting of 0.25 scales the fully faded-in track to 0.250.
            assertTrue(out.contains(SAKAMOTO + "0.250"));
            assertTrue(host.run("client /combatmusic volume 2").contains("[cmd error] Double must not be more than 1.0, found 2.0"));
            host.run("client /combatmusic volume 1");
        }
    }

    @Test
    void leavingTheServerStopsAllMusicAtOnceWithoutReport() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("join Alex", "join Bob", "hit Alex Bob", "tick 60", "/clxm force Alex sakamoto", "tick");
            final String out = host.run("leave Alex", "tick", "sounds");
            assertFalse(out.contains("-> server"), out);
            assertTrue(out.contains("[sound] none playing"));
        }
    }
}
