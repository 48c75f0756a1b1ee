package joni.wildrtp.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import joni.wildrtp.WildRTP;

/**
 * Reads the newest version as plain text (its first line) from the config's "update-url".
 */
public final class UpdateChecker {

    private UpdateChecker() {
    }

    /**
     * Fetches off the main thread and hands the newest version, or null when it cannot be read,
     * to the callback on the main thread.
     */
    public static void checkAsync(WildRTP plugin, Consumer<String> callback) {
        String url = plugin.getConfigManager().getConfigDocument().getString("update-url", "");
        plugin.getScheduler().runAsync(() -> {
            String latest = fetchLatestVersion(url);
            plugin.getScheduler().runGlobal(() -> callback.accept(latest));
        });
    }

    /** An empty URL or any failure gives null. */
    public static String fetchLatestVersion(String url) {
        if (url == null || url.isBlank()) return null;
        try {
            URLConnection connection = new URL(url.trim()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line = reader.readLine();
                return line == null || line.isBlank() ? null : line.trim();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Compares dotted numbers part by part; missing parts count as 0 and only the leading digits
     * of a part count, so "1.10" is newer than "1.9" and "2.0-SNAPSHOT" equals "2".
     */
    public static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(part(a, i), part(b, i));
            if (diff != 0) return diff > 0;
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].trim().replaceFirst("^(\\d{0,9}).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
