/*
 * Drives the location cache through a running server: a joined player runs /wild, and the tests
 * read both the console output and the cache service's snapshot. The setup enables one claim hook,
 * performance measurement (so "/wild performance" prints hit and miss counts) and a cache of three
 * entries per pool. wild() issues a command and waits for a line; full() waits for the refill to
 * settle and checks the snapshot against the world's plugin chunk tickets.
 */
package joni.wildrtp;

import static joni.wildrtp.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import joni.wildrtp.cache.LocationCacheService.CacheStats;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class LocationCacheTest {
    @TempDir
    Path dir;
    StandInServer s;

    @BeforeEach
    void start() throws Exception {
        s = ServerHarness.start(dir, "hooks: {griefprevention: true}\nperformance: {enabled: true}\nglobal: {cache: {enabled: true, size: 3}}\n");
        s.execute("join Alex");
    }

    @AfterEach
    void stop() {
        s.stop();
    }

    void wild(String regex) throws Exception {
        int m = s.output().size();
        // An empty regex selects the console performance report, which is awaited by its "Cache: "
        // line instead of a teleport line.
        s.execute(regex.isEmpty() ? "/wild performance" : "Alex /wild");
        assertNotNull(await(s, m, regex.isEmpty() ? "Cache: " : regex, 10));
    }

    void full() throws Exception {
        var c = WildRTP.getInstance().getLocationCacheService();
        // Polls at most 200 times 50 ms, about 10 s, for 3 locations, 3 targets and no active
        // refills; on time-out the assertEquals below reports the mismatch.
        for (int i = 0; i < 200 && !c.snapshot().toString().contains("3, targets=3, activeRefills=0"); i++) Thread.sleep(50);
        int t = s.world("world").pluginChunkTicketCount();
        assertTrue(t > 1);
        // One pool, three locations, three targets, no refill in flight, and held chunks equal to
        // the tickets the world reports.
        assertEquals(new CacheStats(1, 3, 3, 0, t), c.snapshot());
    }

    // Job: the first /wild fills the pool (a ticket per entry); the next two are hits and it refills
    @Test
    void filledPoolServesHits() throws Exception {
        wild("teleported");
        full();
        // The first /wild was a miss that started the fill, so these two are hits: 2 hits and 1
        // miss.
        wild("teleported");
        wild("teleported");
        wild("");
        assertTrue(String.join("\n", s.output()).contains("Cache: 2 hits | 1 misses"));
        full();
    }

    // Entries in a claim turned on are stale, the empty pool falls back to a search that lands; reload frees tickets
    @Test
    void staleEntriesMissAndReload() throws Exception {
        // The first claim covers z -2000..-1 and the second z 0..2000, so with only the first hook
        // on, every landing has z >= 0.
        run(s, "claim GriefPrevention world -2000 -2000 2000 -1", "claim Lands world -2000 0 2000 2000");
        wild("world -?\\d+ \\d+ \\d+$");
        full();
        // Flips the hooks without a reload, so the three cached points, all at z >= 0, now sit in
        // an active claim.
        s.sync(() -> {
            var d = WildRTP.getInstance().getConfigManager().getConfigDocument();
            d.set("hooks.lands", true);
            d.set("hooks.griefprevention", false);
            return null;
        });
        // Every pooled entry is stale now, so this /wild falls back to a live search, which lands
        // at negative z.
        wild("world -?\\d+ \\d+ -\\d+$");
        wild("");
        assertTrue(String.join("\n", s.output()).contains("Cache: 0 hits | 2 misses | 0% hit rate | 3 stale"));
        run(s, "/wild reload");
        assertEquals(0, s.world("world").pluginChunkTicketCount());
        CacheStats c = WildRTP.getInstance().getLocationCacheService().snapshot();
        assertEquals(0, c.pools() + c.locations() + c.heldChunks());
    }
}
