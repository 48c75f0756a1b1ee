/*
 * Checks the economy charge for /wild using console commands that set and print a player's
 * balance. The setup uses a fixed fee of 10 plus 0.5 per block, a zero radius around 300 400 so
 * that every search targets that one column, two tries, a one-second move timer and one claim
 * hook.
 */
package joni.wildrtp;

import static joni.wildrtp.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class PaymentTest {
    @TempDir
    Path dir;
    StandInServer s;

    @BeforeEach
    void start() throws Exception {
        s = ServerHarness.start(dir, "hooks: {towny: true}\nglobal: {min: 0, max: 0, max-tries: 2, center: {x: 300, z: 400},"
                + " movetimer: {enabled: true, time: 1}, vault: {fixed-amount: 10, distance-amount: 0.5}}\n");
        run(s, "join Alex", "money Alex 1000");
    }

    @AfterEach
    void stop() {
        s.stop();
    }

    // Job: /wild takes the fixed 10, then 0.5 a block for the 500 blocks from spawn to 300 400
    @Test
    void chargedWild() throws Exception {
        int m = s.output().size();
        s.execute("Alex /wild");
        assertNotNull(await(s, m, "teleported to world 300 \\d+ 400", 10));
        // substring(24) strips "[economy] Alex balance: " and keeps the amounts: 1000 − 10 = 990,
        // then 990 − 0.5 × 500 = 740, since 300 400 lies 500 blocks from 0 0.
        assertEquals("[990.00, 740.00]", s.output().subList(m, s.output().size()).stream()
                .filter(l -> l.startsWith("[economy]")).map(l -> l.substring(24)).toList().toString());
    }

    // Too little money refuses untouched; a moved timer and a failed search refund; no economy fails
    @Test
    void refusalsAndRefunds() throws Exception {
        // With 5 against a fee of at least 10, the request is refused before any move timer
        // starts, so there is no "Do not" warning and the balance stays at 5.
        String o = run(s, "money Alex 5", "Alex /wild", "money Alex").toString();
        assertTrue(o.contains("cannot afford") && o.endsWith("Alex balance: 5.00]") && !o.contains("Do not"), o);
        // The balance drops to 40 when the timer starts and is back at 50 once the move cancels
        // it.
        o = run(s, "money Alex 50", "Alex /wild", "move Alex 9 68 9").toString();
        assertTrue(o.contains("balance: 40.00") && o.endsWith("Alex balance: 50.00]"), o);
        int m = s.output().size();
        // A claim over the 290..310 square holding the only target leaves both tries nothing; the
        // 40.00 line after the mark shows the fee was taken, and the final 50.00 shows it came
        // back.
        run(s, "claim Towny world 290 390 310 410", "Alex /wild");
        assertNotNull(await(s, m, "No safe location", 10));
        assertEquals("[[economy] Alex balance: 50.00]", run(s, "money Alex").toString());
        assertTrue(s.output().subList(m, s.output().size()).contains("[economy] Alex balance: 40.00"));
        // Unregistering the economy plug-in's services makes the charge itself fail, so the
        // request must stop with no timer and no balance change.
        s.sync(() -> {
            Bukkit.getServicesManager().unregisterAll(Bukkit.getPluginManager().getPlugin("Vault"));
            return null;
        });
        o = run(s, "Alex /wild", "money Alex").toString();
        assertTrue(o.contains("payment failed") && o.endsWith("Alex balance: 50.00]") && !o.contains("Do not"), o);
    }
}
