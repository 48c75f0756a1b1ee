/*
 * Handles the performance command: a sender without the permission gets the localized
 * no-permission message, a player gets the dashboard GUI, and any other sender gets a text report.
 * The constructor builds the dashboard and formatter from the shared metrics, cache and language
 * objects. register() must run so the dashboard is registered as an event listener with the
 * server. For the text report, cache figures are read first, the metric summary is built on an
 * async task, and the formatted lines are sent from a task on the global scheduler.
 */
package joni.wildrtp.performance;

import joni.wildrtp.WildRTP;
import joni.wildrtp.cache.LocationCacheService;
import joni.wildrtp.performance.gui.PerformanceDashboard;
import joni.wildrtp.utils.config.Lang;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PerformanceCommandService {
    private final WildRTP plugin;
    private final PerformanceMetrics metrics;
    private final LocationCacheService cache;
    private final Lang lang;
    private final PerformanceDashboard dashboard;
    private final PerformanceReportFormatter formatter;

    public PerformanceCommandService(WildRTP plugin, PerformanceMetrics metrics, LocationCacheService cache, Lang lang) {
        this.plugin = plugin;
        this.metrics = metrics;
        this.cache = cache;
        this.lang = lang;
        this.dashboard = new PerformanceDashboard(plugin, metrics, cache, lang);
        this.formatter = new PerformanceReportFormatter(lang);
    }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(dashboard, plugin);
    }

    /**
     * Every branch returns true, so the command framework treats the command as handled even when
     * permission is refused.
     */
    public boolean execute(CommandSender sender) {
        if (!sender.hasPermission("wildrtp.performance")) {
            sender.sendMessage(lang.get("no-permissions"));
            return true;
        }
        if (sender instanceof Player player) {
            dashboard.open(player);
            return true;
        }
        printConsole(sender);
        return true;
    }

    private void printConsole(CommandSender sender) {
        // The cache snapshot is taken on the calling thread before the async hop, and only its
        // plain values are handed into the async task.
        LocationCacheService.CacheStats cacheStats = cache.snapshot();
        plugin.getScheduler().runAsync(() -> {
            var summary = metrics.snapshot(cacheStats.pools(), cacheStats.locations(),
                    cacheStats.targets(), cacheStats.activeRefills(), cacheStats.heldChunks());
            // Sending is scheduled back onto the global scheduler instead of happening on the
            // async thread that built the summary.
            plugin.getScheduler().runGlobal(() -> formatter.format(summary).forEach(sender::sendMessage));
        });
    }
}
