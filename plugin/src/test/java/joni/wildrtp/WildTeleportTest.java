/*
 * Checks the search and teleport paths: a real /wild landing, RandomPointShape's bounds and spread
 * on their own, the safe-location search with hand-built profiles, move timer and cooldown rules,
 * and the teleport service's API hooks. find() waits up to ten seconds on the asynchronous search
 * and unwraps its location, or returns null when none was found.
 */
package joni.wildrtp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import joni.wildrtp.api.TpOptions;
import joni.wildrtp.services.TeleportService;
import joni.wildrtp.utils.location.*;
import joni.wildrtp.utils.random.RandomPointShape;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class WildTeleportTest {
    @TempDir
    Path dir;
    StandInServer s;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    // /wild lands within max of the centre on solid ground with air at feet and head.
    @Test
    void wildLandsSafely() throws Exception {
        s = ServerHarness.start(dir, "global: {max: 300, center: {x: 2000, z: 0}}");
        ServerHarness.run(s, "join Alex", "Alex /wild");
        assertNotNull(ServerHarness.await(s, 0, "\\[Alex\\] teleported to world ", 10));
        Location l = s.player("Alex").getLocation();
        World w = s.world("world");
        int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();
        // 301 allows for the block centre over the max of 300; the block below must be solid, and
        // the feet and head blocks must be air.
        assertTrue(Math.hypot(l.getX() - 2000, l.getZ()) <= 301 && w.getBlockAt(x, y - 1, z).getType().isSolid()
                && w.getBlockAt(x, y, z).getType().isAir() && w.getBlockAt(x, y + 1, z).getType().isAir());
    }

    // CIRCLE and SQUARE points stay between min and max, uniform by area.
    @Test
    void shapeBounds() {
        // A fixed seed keeps the 4000 rounds repeatable.
        Random r = new Random(1);
        int inner = 0;
        for (int i = 0; i < 4000; i++) {
            // For the ring from 100 to 250 around 7 -3, each circle point's distance and each
            // square point's larger axis offset must stay inside it.
            int[] c = RandomPointShape.CIRCLE.randomPoint(7, -3, 100, 250, r), q = RandomPointShape.SQUARE.randomPoint(7, -3, 100, 250, r);
            double d = Math.hypot(c[0] - 7, c[1] + 3), m = Math.max(Math.abs(q[0] - 7), Math.abs(q[1] + 3));
            assertTrue(d >= 100 && d <= 250 && m >= 100 && m <= 250, d + " " + m);
            // Uniform by area over 0..100, radius 50 encloses a quarter of the area for both
            // shapes, so 4000 points per shape give about 1000 inner points each, 2000 together,
            // within ±200.
            int[] p = RandomPointShape.CIRCLE.randomPoint(0, 0, 0, 100, r), o = RandomPointShape.SQUARE.randomPoint(0, 0, 0, 100, r);
            if (Math.hypot(p[0], p[1]) <= 50) inner++;
            if (Math.max(Math.abs(o[0]), Math.abs(o[1])) <= 50) inner++;
        }
        assertEquals(2000, inner, 200);
    }

    // AUTO is BOTTOM_UP under the nether roof, HIGHEST_BLOCK on it; blacklisted ground and the border refuse.
    @Test
    void searchRules() throws Exception {
        s = ServerHarness.start(dir, null);
        World n = s.world("world_nether"), w = s.world("world");
        // With the default strategy the nether search lands below the roof at 127; forcing
        // HIGHEST_BLOCK puts the landing above it.
        assertTrue(find(new RtpProfile.Builder(n, RandomPointShape.CIRCLE, 0, 500, 0, 0, 20).build()).getY() < 127);
        assertTrue(find(new RtpProfile.Builder(n, RandomPointShape.SQUARE, 0, 500, 0, 0, 20)
                .setStrategy(RtpStrategy.HIGHEST_BLOCK).build()).getY() > 127);
        // The same builder is reused, so the blacklist added below comes on top of these settings.
        RtpProfile.Builder origin = new RtpProfile.Builder(w, RandomPointShape.CIRCLE, 0, 40, 100, 100, 20);
        assertNotNull(find(origin.build()));
        // With grass blacklisted, this area offers no acceptable ground, and the search returns
        // null.
        assertNull(find(origin.setBlockBlacklist(Set.of(Material.GRASS_BLOCK)).build()));
        // A 60-wide border leaves the area searched around 200 0 outside it, so that search
        // returns null.
        s.sync(() -> { w.getWorldBorder().setSize(60); return null; });
        assertNull(find(new RtpProfile.Builder(w, RandomPointShape.CIRCLE, 0, 40, 200, 0, 20).build()));
    }

    private Location find(RtpProfile profile) throws Exception {
        SafeLocation l = GetSafeRTP.getSafeRtpLocationAsync(profile, WildRTP.getInstance()).get(10, SECONDS);
        return l == null ? null : l.location();
    }

    // A move cancels the move timer; the cooldown refuses with the seconds left; both bypasses skip.
    // A teleport into another world keeps the cooldown when the player is back in the first one.
    @Test
    void moveTimerAndCooldown() throws Exception {
        s = ServerHarness.start(dir, "global: {cooldown: {enabled: true, time: 60}, movetimer: {enabled: true, time: 1}}\n"
                + "custom: {world: {tp-in-other-world: world_nether}}");
        // Moving during the one-second timer cancels the teleport, and waiting out the rest prints
        // nothing more.
        assertLinesMatch(List.of(".*teleported in 1 seconds.*", ".*Teleport cancelled because you moved."),
                ServerHarness.run(s, "join Alex", "Alex /wild", "move Alex 5 68 5", "wait 1.5"));
        int m = s.output().size();
        ServerHarness.run(s, "Alex /wild");
        assertNotNull(ServerHarness.await(s, m, "Teleported to", 10));
        // The cooldown set by the teleport into the nether still refuses in the overworld after
        // the death; with both bypass permissions, the next /wild goes straight to searching.
        assertLinesMatch(List.of(".*Please wait (59|60) seconds.*", ">> >>", ".*Please wait (59|60) seconds.*", ".*Searching.*"),
                ServerHarness.run(s, "Alex /wild", "die Alex", "Alex /wild", "perm Alex wildrtp.cooldown.bypass",
                        "perm Alex wildrtp.movetimer.bypass", "Alex /wild"));
    }

    // A beforeTeleport denial leaves the player in place; shutdown ends a pending attempt; both complete false.
    @Test
    void apiDenialAndShutdown() throws Exception {
        s = ServerHarness.start(dir, "global: {movetimer: {time: 30}}");
        ServerHarness.run(s, "join Alex");
        Player p = s.player("Alex");
        Location start = p.getLocation();
        TeleportService t = WildRTP.getInstance().getTeleportService();
        // The request is built on the server thread from the player, their world, the config
        // document and the logger.
        SafeLocationRequest r = s.sync(() -> new SafeLocationRequest(p, p.getWorld(),
                WildRTP.getInstance().getConfigManager().getConfigDocument(), WildRTP.getInstance().getLogger()));
        // A beforeTeleport check that completes with false must end the future with false and
        // leave the player where they started.
        CompletableFuture<Boolean> denied = s.sync(() -> t.teleportStandard(p, r, new TpOptions.Builder().build(),
                () -> CompletableFuture.completedFuture(false)));
        assertFalse(denied.get(10, SECONDS));
        assertEquals(0, p.getLocation().distance(start));
        // The 30-second move timer keeps this attempt pending until shutdown() completes it with
        // false.
        CompletableFuture<Boolean> pending = s.sync(() -> t.teleportStandard(p, r,
                new TpOptions.Builder().useMovetimer(true).build(), null));
        assertFalse(pending.isDone());
        s.sync(() -> { t.shutdown(); return null; });
        assertFalse(pending.get(10, SECONDS));
    }
}
