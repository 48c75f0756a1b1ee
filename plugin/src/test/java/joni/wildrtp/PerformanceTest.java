/*
 * Tests performance measurement twice: once on a running server with two players, console commands
 * and inventory clicks, and once on a PerformanceMetrics object fed fixed samples. The first test
 * walks a table of command and expected-line pairs, awaiting each line after the output mark taken
 * just before its command.
 */
package joni.wildrtp;

import static joni.wildrtp.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.*;

import joni.wildrtp.performance.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class PerformanceTest {
    // Console report after real teleports; dashboard (permission, figures, reset, toggle).
    @Test
    void reportAndDashboard(@TempDir Path dir) throws Exception {
        StandInServer s = start(dir, "performance: {enabled: true}");
        try {
            run(s, "join Alex", "join Bob", "Alex /wild", "Bob /wild");
            assertNotNull(await(s, 0, "Alex] .*Teleported", 10));
            assertNotNull(await(s, 0, "Bob] .*Teleported", 10));
            // Without the permission the dashboard is refused; with it the inventory opens, slot 2
            // shows the two teleports so far, and a click inside it is cancelled.
            assertLinesMatch(List.of(".*not have permission.*", ".*opened inventory: WildRTP performance",
                    ">> >>", ".*slot 2: PAPER .* Requests: 2 \\| Successful: 2 .*", ">> >>",
                    "[Alex] click cancelled"),
                    run(s, "Alex /wild performance", "perm Alex wildrtp.performance", "Alex /wild performance",
                            "click Alex 2"));
            // Slot 50 resets the figures to zero; slot 48 turns measuring off (gray dye, console
            // report disabled) and on again (lime dye).
            for (String[] step : new String[][] {{"/wild performance", "RTP: 2 requests \\| 2 successful \\| 0 f"},
                    {"click Alex 50", "Requests: 0 \\| Successful: 0"},
                    {"click Alex 48", "slot 48: GRAY_DYE"}, {"/wild performance", "measurement is disabled"},
                    {"click Alex 48", "slot 48: LIME_DYE"}}) {
                int m = s.output().size();
                run(s, step[0]);
                assertNotNull(await(s, m, step[1], 10), step[1]);
            }
        } finally {
            s.stop();
        }
    }

    // The profile cap folds names into "other"; counts and percentiles of known samples.
    @Test
    void metricsRules() {
        PerformanceMetrics pm = new PerformanceMetrics();
        // With 3 as the profile cap, only a and b keep their names; c, d and the null name are
        // folded into "other" with 3 requests.
        pm.configure(new PerformanceSettings(true, 50, 3));
        for (String p : new String[] {"a", "a", "a", "b", "b", "c", "d", null}) pm.recordAttempt(p);
        // Ten outcomes started 1.0 s down to 0.1 s ago, in 100 ms steps; the two oldest (i = 10
        // and 9) fail and eight succeed.
        for (int i = 10; i >= 1; i--)
            pm.recordOutcome("a", i > 8 ? PerformanceMetrics.Outcome.FAILURE : PerformanceMetrics.Outcome.SUCCESS,
                    System.nanoTime() - i * 100_000_000L);
        var r = pm.snapshot(0, 0, 0, 0, 0);
        assertEquals(List.of("a3", "b2", "other3"),
                r.profiles().stream().map(x -> x.name() + x.requests()).sorted().toList());
        // Dividing by 100 compares in 100 ms buckets over all ten durations, failures included:
        // p50 near 500, p95 near 1000, and the 550 ms average truncates to 5.
        assertEquals(List.of(8L, 8L, 2L, 5L, 10L, 5L), List.of(r.requests(), r.successes(), r.failures(),
                r.p50Ms() / 100, r.p95Ms() / 100, (long) r.averageMs() / 100));
    }
}
