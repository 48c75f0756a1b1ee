/*
 * Checks the claim hooks using the server's claim command, which makes one claim per protection
 * plug-in listed in P. The first test switches on all seven hooks and queries the hook manager
 * directly; the second uses real /wild teleports and a reload to show that a hook refuses only
 * once it is switched on.
 */
package joni.wildrtp;

import static joni.wildrtp.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ProtectionHookTest {
    /**
     * These are the names the claim command takes; lowercased, they are the config keys under
     * hooks.
     */
    static final String[] P = {"WorldGuard", "ProtectionStones", "Towny", "Residence", "GriefDefender", "GriefPrevention", "Lands"};

    // Job: each of the seven hooks, switched on, refuses a spot in its own plug-in's claim and allows one outside
    @Test
    void everyHookRefusesItsClaims(@TempDir Path dir) throws Exception {
        // Joining with ": true, " gives each name but the last its value, and the trailing ":
        // true" completes the last one.
        StandInServer s = start(dir, ("hooks: {" + String.join(": true, ", P) + ": true}\n").toLowerCase());
        try {
            for (int i = 0; i < 7; i++) {
                // Claim i covers x from 100·i to 100·i+9 and z from 0 to 9; for example, i = 2
                // gives 200..209.
                s.execute("claim " + P[i] + " world " + i * 100 + " 0 " + (i * 100 + 9) + " 9");
            }
            for (int i = 0; i < 8; i++) {
                // Point (100·i+5, 5) lies in claim i and is refused for i < 7; i = 7 is past the
                // last claim and allowed, and z = 15 is outside every claim.
                assertEquals(i == 7, allowed(s, i * 100 + 5, 5), "" + i);
                assertTrue(allowed(s, i * 100 + 5, 15));
            }
        } finally {
            s.stop();
        }
    }

    static boolean allowed(StandInServer s, int x, int z) {
        Location l = new Location(s.world("world"), x, 65, z);
        // Queries the hook manager on the server thread and returns its answer to the test thread.
        return s.sync(() -> WildRTP.getInstance().getHookManager().isLocationAllowed(l));
    }

    // A switched-off hook lets /wild land in its claims; switched on by reload, nothing is left ("error")
    @Test
    void switchedOffHookAllows(@TempDir Path dir) throws Exception {
        StandInServer s = start(dir, null);
        try {
            // Every plug-in claims the whole ±2000 square, yet with no hooks configured /wild
            // still lands.
            for (String p : P) s.execute("claim " + p + " world -2000 -2000 2000 2000");
            int m = s.output().size();
            run(s, "join Alex", "Alex /wild");
            assertNotNull(await(s, m, "teleported", 10));
            // The rewritten config switches on one hook, which is enough to refuse every point in
            // the square.
            Files.writeString(dir.resolve("plugins/WildRTP/config.yml"), "config-version: 1\nhooks: {residence: true}\n");
            m = s.output().size();
            run(s, "/wild reload", "Alex /wild");
            assertNotNull(await(s, m, "No safe location", 10));
        } finally {
            s.stop();
        }
    }
}
