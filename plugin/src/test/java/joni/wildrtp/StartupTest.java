/*
 * Starts a server on a temporary folder and checks the plug-in's life cycle and its config
 * migrations. The first test enables the plug-in with default files, then disables it, and
 * requires no SEVERE or WARNING output. The second writes one old config per case, starts a server
 * on that case's folder, and reads the migrated document key by key.
 */
package joni.wildrtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class StartupTest {
    @TempDir
    Path dir;

    // The server loads the plug-in by plugin.yml, enables it (files written) and disables it cleanly.
    @Test
    void startsAndStops() throws Exception {
        StandInServer s = ServerHarness.start(dir, null);
        // The instance is kept so that it can still be checked after stop().
        WildRTP p = WildRTP.getInstance();
        try {
            assertTrue(p.isEnabled());
            for (String f : new String[] {"config.yml", "lang/en.yml", "lang/de.yml", "lang/ru.yml"})
                assertTrue(Files.exists(dir.resolve("plugins/WildRTP/" + f)), f);
        } finally {
            s.stop();
        }
        assertFalse(p.isEnabled());
        // Any console line starting with [SEVERE] or [WARNING] during the whole run fails the
        // test.
        assertTrue(s.output().stream().noneMatch(l -> l.matches("\\[(SEVERE|WARNING)].*")), s.output()::toString);
    }

    // Each migration of ConfigManager: V2 teleport section, version 14, version 15 hook sections.
    @Test
    void migratesOldConfigs() throws Exception {
        // Each case pairs an old config with the space-separated key=value pairs expected after
        // migration.
        String[][] cases = {
            {"config-version: 2\nteleport: {min: 100, max: 2500, center: {x: 50, player: true}}\nauto: {ondeath: true}\n"
                + "whitelist-enabled: true\nwhitelist: [world]\ncooldown: {enabled: true, time: 30}\ntitles: {start: {fadeIn: '1'}}",
                "global.min=100 global.max=2500 global.center.x=50 global.center.player=true auto-rtp.ondeath.enabled=true"
                + " list=whitelist global.cooldown.time=30 global.titles.start.fadeIn=1.0"},
            {"config-version: 14\nauto-rtp: {ondeath: true}",
                "auto-rtp.ondeath.enabled=true hooks.lands=false"},
            {"config-version: 15\nhooks: {worldguard: {enabled: true}, towny: {}, lands: true}",
                "hooks.worldguard=true hooks.towny=false hooks.lands=true hooks.residence=false"}};
        for (String[] c : cases) {
            // Naming the folder after the input's length gives each of the three cases its own
            // folder.
            Path folder = dir.resolve("" + c[0].length()), data = Files.createDirectories(folder.resolve("plugins/WildRTP"));
            Files.writeString(data.resolve("config.yml"), c[0]);
            StandInServer s = StandInServer.start(folder.toFile(), new File("target/classes"));
            try {
                var doc = WildRTP.getInstance().getConfigManager().getConfigDocument();
                // Every case also expects config-version to end at 16.
                for (String kv : (c[1] + " config-version=16").split(" "))
                    assertEquals(kv, kv.split("=")[0] + "=" + doc.get(kv.split("=")[0]));
                // Only the version-2 case, the one with a teleport section, leaves a
                // config.yml.old backup.
                assertEquals(c[0].contains("teleport"), Files.exists(data.resolve("config.yml.old")));
            } finally {
                s.stop();
            }
        }
    }
}
