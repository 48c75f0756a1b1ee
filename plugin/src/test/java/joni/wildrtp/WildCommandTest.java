/*
 * Covers /wild and /rtp from the console and from a joined player: help and tab completion,
 * reload, named destinations, update checks, automatic teleports and the destination registry's
 * rules. Each test starts its own server in the temporary folder, and stop() shuts it down only if
 * one was started. The helpers wait for a line after an output mark, read the distance from 0 0
 * out of a "Teleported to" line, and rewrite config.yml with regex replacements before a reload.
 */
package joni.wildrtp;

import static joni.wildrtp.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;

import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.utils.config.RtpDestinationRegistry;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class WildCommandTest {
    @TempDir
    Path dir;
    StandInServer s;

    @AfterEach
    void stop() {
        if (s != null) s.stop();
    }

    // Help, info, unknown words show the help, tab completion by permission.
    @Test
    void helpInfoTab() throws Exception {
        s = start(dir, null);
        // An unknown word falls back to the help; tab completion offers reload only after the
        // player is given wildrtp.reload.
        assertLinesMatch(List.of("[Alex] [WildRTP] WildRTP commands:", ">> >>", ".* WildRTP v1.* by joni",
                "[Console] [WildRTP] WildRTP commands:", ">> >>", "[tab] help, info, far", "[tab] reload"),
                run(s, "join Alex", "Alex /wild help", "/wild info", "/rtp nowhere", "tab Alex /wild ",
                        "perm Alex wildrtp.reload", "tab Alex /rtp r"));
    }

    // Reload (permission): prefix, commands.rtp off, metrics on, no pools at once.
    @Test
    void reload() throws Exception {
        s = start(dir, "global: {cache: {enabled: true, size: 1}}");
        run(s, "join Alex", "Alex /wild");
        see(0, "Teleported to");
        // Sets a new prefix, turns /rtp off and turns measurement on in the file; none of this
        // applies until the console reload.
        edit("prefix: .*", "prefix: '[X] '", "rtp:\n    enabled: true", "rtp:\n    enabled: false",
                "performance:\n  enabled: false", "performance:\n  enabled: true");
        int m = s.output().size();
        // The player is refused reload; after the console reload the new prefix shows, and "/wild
        // far" prints the help instead of teleporting.
        assertLinesMatch(List.of(".*not have permission.*", "[Console] [X] Configuration reloaded.",
                "[Alex] [X] WildRTP commands:", ">> >>"),
                run(s, "Alex /wild reload", "/wild reload", "Alex /wild far", "/wild performance"));
        // The cache held a pool before, so this line checks that reload left none.
        see(m, "\\[X] Pools: 0 \\|");
    }

    // /rtp NAME by the destination's profile, /wild NAME by its own section.
    // /wild in a world whose profile is missing answers with the error message.
    @Test
    void destination() throws Exception {
        s = start(dir, "commands: {rtp: {destinations: {Near: {max: 40}}}}\ncustom: {world: {use-profile: nope}}");
        // The world's use-profile names a missing profile, so /wild logs the error and tells the
        // player no location was found.
        assertLinesMatch(List.of(".*profile 'nope' does not exist.", "[Alex] [WildRTP] No safe location was found. Please try again."),
                run(s, "join Alex", "Alex /wild"));
        run(s, "Alex /rtp far");
        // The far destination must land more than 1999 blocks from 0 0.
        assertTrue(distance(0) > 1999);
        int m = s.output().size();
        run(s, "Alex /wild NEAR");
        // Destination names are matched ignoring case, so NEAR reaches Near and lands within 42
        // blocks of 0 0, its max being 40.
        assertTrue(distance(m) < 42);
    }

    // /wild updates and the join notice (newer, same, older, unreadable version).
    @Test
    void updates() throws Exception {
        Path v = Files.writeString(dir.resolve("v.txt"), "9.0");
        // The update URL points to a local file, so each write to v.txt changes the version that
        // is offered.
        s = start(dir, "update-url: '" + v.toUri() + "'");
        run(s, "/wild updates", "join Alex", "perm Alex wildrtp.updates");
        // 9.0 is newer than the running version, so the console is told now and the player is told
        // on the next join after getting wildrtp.updates.
        see(0, "Console.*9.0 is av.* have 1");
        run(s, "quit Alex", "join Alex");
        see(0, "\\[Alex] .*9.0 is av");
        // 1.0 and 0.9.9 both count as the latest, and deleting the file makes the check fail.
        Files.writeString(v, "1.0");
        run(s, "Alex /wild updates");
        see(0, "\\[Alex] .*the latest");
        Files.writeString(v, "0.9.9");
        int m = s.output().size();
        run(s, "/wild updates");
        see(m, "Console.*the latest");
        Files.delete(v);
        run(s, "/wild updates");
        see(0, "Could not check");
    }

    // Auto-RTP on first join (not rejoin), death, every join; no cooldown, move timer or charge.
    @Test
    void autoRtp() throws Exception {
        // All three triggers are set alongside a cooldown, a move timer and a fee of 5; the
        // automatic teleports must use none of them.
        s = start(dir, "auto-rtp: {onfirstjoin: true, ondeath: {enabled: true}}\nglobal: {cooldown: {enabled: true},"
                + " movetimer: {enabled: true}, vault: {fixed-amount: 5}}");
        // Money is set before the first join, so a charge would show up as a balance of 5.
        run(s, "money Alex 10", "join Alex");
        distance(0);
        int m = s.output().size();
        run(s, "quit Alex", "join Alex", "die Alex");
        distance(m);
        edit("onjoin: false", "onjoin: true");
        m = s.output().size();
        run(s, "/wild reload", "quit Alex", "join Alex");
        distance(m);
        String out = s.output().toString();
        // Exactly three teleports are expected: the first join, the death, and the join after the
        // reload; the rejoin before the death must not teleport.
        assertEquals(3, out.split("Teleported to").length - 1);
        assertFalse(out.matches(".*(Do not move|balance: 5|Please wait|already).*"));
    }

    // A reserved name or a missing profile drops a destination.
    @Test
    void registryRules() throws Exception {
        // Reload is refused as a reserved name and a uses the missing profile x, so only B (stored
        // in lowercase) and c remain.
        var r = RtpDestinationRegistry.load(YamlDocument.create(new ByteArrayInputStream(("commands: {rtp: {"
                + "destinations: {Reload: {}, a: {use-profile: x}, B: {use-profile: p}, c: {}}}}\nprofiles: {p: {}}")
                .getBytes())), Logger.getLogger("t"));
        assertEquals(Set.of("b", "c"), r.names());
    }

    private String see(int mark, String regex) throws Exception {
        return Objects.requireNonNull(await(s, mark, regex, 10), regex);
    }

    private double distance(int mark) throws Exception {
        // Strips everything up to "to " and the final dot, leaving "x y z"; for example,
        // "Teleported to 30 70 40." gives a distance of 50.
        String[] w = see(mark, "Teleported to").replaceAll(".*to |\\.$", "").split(" ");
        return Math.hypot(Double.parseDouble(w[0]), Double.parseDouble(w[2]));
    }

    private void edit(String... pairs) throws Exception {
        Path c = dir.resolve("plugins/WildRTP/config.yml");
        String t = Files.readString(c);
        // Each pair is a regex and its replacement, applied in turn to the whole file text.
        for (int i = 0; i < pairs.length; i += 2) t = t.replaceAll(pairs[i], pairs[i + 1]);
        Files.writeString(c, t);
    }
}
