package joni.wildrtp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the stand-in server with the plug-in as built in target/classes, after writing the given
 * config.yml keys (an old config-version, so the bundled defaults fill in the rest).
 */
public final class ServerHarness {

    public static StandInServer start(Path folder, String configKeys) throws IOException {
        Path data = Files.createDirectories(folder.resolve("plugins/WildRTP"));
        if (configKeys != null) {
            Files.writeString(data.resolve("config.yml"), "config-version: 1\n" + configKeys);
        }
        return StandInServer.start(folder.toFile(), new File("target/classes"));
    }

    /** Runs the console lines and returns what they printed. */
    public static List<String> run(StandInServer server, String... lines) {
        int mark = server.output().size();
        for (String line : lines) {
            server.execute(line);
        }
        return List.copyOf(server.output().subList(mark, server.output().size()));
    }

    /** Waits until a line printed after mark matches the regex, and returns it (null on time-out). */
    public static String await(StandInServer server, int mark, String regex, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(regex);
        do {
            List<String> out = server.output();
            for (String line : List.copyOf(out.subList(Math.min(mark, out.size()), out.size()))) {
                if (pattern.matcher(line).find()) return line;
            }
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        return null;
    }
}
