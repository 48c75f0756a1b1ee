/*
 * Resolves the plug-in's placeholders through a console "papi" command and compares the joined
 * "[papi]" lines. World placeholders use the global max of 1234 unless a custom world section
 * overrides it, as the nether's 500 does here; player placeholders are read while idle, during the
 * one-second move timer and during the 30-second cooldown.
 */
package joni.wildrtp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PlaceholderTest {
    // World placeholders (custom, else global) and player ones during a move timer and cooldown.
    @Test
    void resolvesPlaceholders(@TempDir Path dir) throws Exception {
        StandInServer s = ServerHarness.start(dir, "global: {min: 10, max: 1234, cooldown: {enabled: true, time: 30},"
                + " movetimer: {enabled: true, time: 1}}\ncustom: {world_nether: {max: 500}}");
        try {
            String p = "papi Alex %wildrtp_player_is_movetimer% %wildrtp_player_is_cooldown% %wildrtp_player_cooldown_time%";
            // An unknown placeholder is printed unchanged; right after /wild the move timer runs
            // but no cooldown has started.
            assertEquals("[papi] 1234 500 10 %wildrtp_nope%[papi] false false 0[papi] true false 0",
                    papi(s, "join Alex", "papi Alex %wildrtp_world_max_world% %wildrtp_world_max_world_nether%"
                    + " %wildrtp_world_min_world_nether% %wildrtp_nope%", p, "Alex /wild", p));
            assertNotNull(ServerHarness.await(s, 0, "Teleported to", 10));
            String a = papi(s, p + " %wildrtp_player_cooldown_world_nether%");
            // Once the player is teleported, the cooldown applies in world only, with up to 30
            // seconds left, and reads 0 for the nether.
            assertTrue(a.matches("\\[papi] false true [1-3]?\\d 0"), a);
            String b = papi(s, "wait 1.5", p);
            // After 1.5 s, the last number (the seconds left) must be lower than the earlier
            // reading.
            assertTrue(Integer.parseInt(b.replaceAll(".* ", "")) < Integer.parseInt(a.split(" ")[3]), b);
        } finally {
            s.stop();
        }
    }

    private static String papi(StandInServer s, String... lines) {
        // Keeps only "[papi]" lines and joins them with no separator, which is why the expected
        // strings run together.
        return String.join("", ServerHarness.run(s, lines).stream().filter(l -> l.startsWith("[papi]")).toList());
    }
}
