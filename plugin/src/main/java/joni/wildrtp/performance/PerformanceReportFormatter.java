/*
 * Turns a metrics Summary into colour-coded lines, each passed through Lang.of. When measurement
 * is disabled it returns only the heading and a notice. Otherwise it adds one line each for
 * request outcomes, timing, cache results and pool state.
 */
package joni.wildrtp.performance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import joni.wildrtp.utils.config.Lang;

public final class PerformanceReportFormatter {
    private final Lang lang;
    public PerformanceReportFormatter(Lang lang) { this.lang = lang; }

    public List<String> format(PerformanceMetrics.Summary summary) {
        List<String> lines = new ArrayList<>();
        lines.add(lang.of("&6WildRTP performance"));
        if (!summary.enabled()) {
            lines.add(lang.of("&ePerformance measurement is disabled in config.yml."));
            return lines;
        }

        String hitRate = hitRate(summary.cacheHits(), summary.cacheMisses());
        lines.add(lang.of("&7RTP: &f" + summary.requests() + " requests &7| &a" + summary.successes()
                + " successful &7| &c" + summary.failures() + " failed &7| &e" + summary.cancellations() + " cancelled"));
        // The average is printed with one decimal, while p50 and p95 are already whole
        // milliseconds.
        lines.add(lang.of("&7Time: &favg " + milliseconds(summary.averageMs()) + " ms &7| p50 "
                + summary.p50Ms() + " ms &7| p95 " + summary.p95Ms() + " ms"));
        lines.add(lang.of("&7Cache: &f" + summary.cacheHits() + " hits &7| " + summary.cacheMisses()
                + " misses &7| " + hitRate + " hit rate &7| " + summary.staleEntries() + " stale"));
        lines.add(lang.of("&7Pools: &f" + summary.pools() + " &7| " + summary.cachedLocations()
                + " / " + summary.targetLocations() + " entries &7| " + summary.activeRefills()
                + " refills &7| " + summary.heldChunks() + " held chunks"));
        return lines;
    }

    public static String hitRate(long hits, long misses) {
        // Zero lookups print "-" instead of dividing by zero; 2 hits and 1 miss give 66.67,
        // rounded to "67%".
        long cacheTotal = hits + misses;
        return cacheTotal == 0 ? "-" : Math.round(hits * 100.0 / cacheTotal) + "%";
    }

    public static String milliseconds(double value) {
        // Locale.ROOT keeps the dot as decimal separator whatever the server locale; 2.35 prints
        // as one decimal place.
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
