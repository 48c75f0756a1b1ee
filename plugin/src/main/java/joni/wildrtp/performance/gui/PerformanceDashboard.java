/*
 * Shows the /wild performance figures in a 54-slot chest view and handles clicks on it. open
 * merges the cache's CacheStats into one metrics Summary. With measuring off it shows only the
 * toggle dye and a notice; with measuring on it fills slots 2 to 6 with totals, one compass per
 * profile, and a reset barrier. Clicks are recognised by the private Holder type. Toggle and reset
 * change the PerformanceMetrics state and then rebuild the view through the scheduler.
 */
package joni.wildrtp.performance.gui;

import static joni.wildrtp.performance.PerformanceReportFormatter.hitRate;
import static joni.wildrtp.performance.PerformanceReportFormatter.milliseconds;

import java.util.ArrayList;
import java.util.List;

import joni.wildrtp.WildRTP;
import joni.wildrtp.cache.LocationCacheService;
import joni.wildrtp.performance.PerformanceMetrics;
import joni.wildrtp.utils.config.Lang;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The in-game view of /wild performance: the summary, what the console report leaves out, one item
 * per profile, and buttons to switch measuring on or off and to reset it.
 */
public final class PerformanceDashboard implements Listener {
    /**
     * 54 slots are six rows. Profiles fill slots 18 through 44, which is 27 items at most. The
     * toggle sits at 48 and the reset at 50 in the bottom row.
     */
    private static final int SIZE = 54, FIRST_PROFILE = 18, LAST_PROFILE = 44, TOGGLE = 48, RESET = 50;

    private final WildRTP plugin;
    private final PerformanceMetrics metrics;
    private final LocationCacheService cache;
    private final Lang lang;

    /** Marks our inventories, so clicks in them can be told apart from any other. */
    private static final class Holder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    public PerformanceDashboard(WildRTP plugin, PerformanceMetrics metrics, LocationCacheService cache, Lang lang) {
        this.plugin = plugin;
        this.metrics = metrics;
        this.cache = cache;
        this.lang = lang;
    }

    public void open(Player player) {
        Holder holder = new Holder();
        Inventory inventory = Bukkit.createInventory(holder, SIZE, "WildRTP performance");
        // The holder has to exist before the inventory is created, so it is linked back afterwards
        // for getInventory.
        holder.inventory = inventory;
        LocationCacheService.CacheStats stats = cache.snapshot();
        // Cache figures go into the metrics snapshot so a single Summary carries both sets of
        // numbers.
        PerformanceMetrics.Summary s = metrics.snapshot(stats.pools(), stats.locations(), stats.targets(),
                stats.activeRefills(), stats.heldChunks());
        inventory.setItem(TOGGLE, s.enabled()
                ? item(Material.LIME_DYE, "&aMeasuring on", "&7Click to switch measuring off")
                : item(Material.GRAY_DYE, "&7Measuring off", "&7Click to switch measuring on"));
        // When disabled, only the toggle and the notice at slot 13 are shown, so there is no reset
        // button to click.
        if (!s.enabled()) {
            inventory.setItem(13, item(Material.BOOK, "&eMeasuring is disabled",
                    "&7Switch it on with the dye below", "&7or in config.yml (performance.enabled)"));
            player.openInventory(inventory);
            return;
        }
        inventory.setItem(2, item(Material.PAPER, "&6Requests", "&7Requests: &f" + s.requests(),
                "&7Successful: &a" + s.successes(), "&7Failed: &c" + s.failures(),
                "&7Cancelled: &e" + s.cancellations()));
        inventory.setItem(3, item(Material.CLOCK, "&6Time", "&7Average: &f" + milliseconds(s.averageMs()) + " ms",
                "&7p50: &f" + s.p50Ms() + " ms", "&7p95: &f" + s.p95Ms() + " ms"));
        inventory.setItem(4, item(Material.CHEST, "&6Cache", "&7Hits: &f" + s.cacheHits(),
                "&7Misses: &f" + s.cacheMisses(), "&7Hit rate: &f" + hitRate(s.cacheHits(), s.cacheMisses()), "&7Stale: &f" + s.staleEntries()));
        inventory.setItem(5, item(Material.HOPPER, "&6Refills", "&7Fallback searches: &f" + s.fallbackSearches(),
                "&7Refill entries: &f" + s.refillEntries(), "&7Refill failures: &f" + s.refillFailures(),
                "&7Cache load avg: &f" + milliseconds(s.cacheLoadAverageMs()) + " ms",
                "&7Validation avg: &f" + milliseconds(s.cacheValidationAverageMs()) + " ms"));
        inventory.setItem(6, item(Material.ENDER_PEARL, "&6Pools", "&7Pools: &f" + s.pools(),
                "&7Entries: &f" + s.cachedLocations() + " / " + s.targetLocations(),
                "&7Active refills: &f" + s.activeRefills(), "&7Held chunks: &f" + s.heldChunks()));
        int slot = FIRST_PROFILE;
        for (PerformanceMetrics.ProfileSummary profile : s.profiles()) {
            // Profiles after the 27th are not shown.
            if (slot > LAST_PROFILE) break;
            inventory.setItem(slot++, item(Material.COMPASS, "&b" + profile.name(),
                    "&7Requests: &f" + profile.requests(), "&7Hits: &f" + profile.cacheHits(),
                    "&7Misses: &f" + profile.cacheMisses(),
                    "&7Average: &f" + milliseconds(profile.averageMs()) + " ms",
                    "&7p50: &f" + profile.p50Ms() + " ms", "&7p95: &f" + profile.p95Ms() + " ms"));
        }
        inventory.setItem(RESET, item(Material.BARRIER, "&cReset", "&7Click to drop every figure so far"));
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder)) return;
        // Every click in the dashboard is cancelled before the permission check, so no player can
        // take items from it.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || !player.hasPermission("wildrtp.performance")) return;
        // Raw slots 0 to 53 are the dashboard itself. Clicks in the player's own inventory give
        // higher numbers and fall through to the return below.
        int slot = event.getRawSlot();
        if (slot == TOGGLE) {
            metrics.setEnabled(!metrics.isEnabled());
        } else if (slot == RESET && metrics.isEnabled()) {
            // setEnabled builds a fresh state, which drops every figure collected so far.
            metrics.setEnabled(metrics.isEnabled());
        } else {
            return;
        }
        // Opened again through the scheduler rather than inside the click handler.
        plugin.getScheduler().runAtEntity(player, () -> open(player), null);
    }

    /**
     * The display name and each lore line pass through lang.text before being set.
     */
    private ItemStack item(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(lang.text(name));
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(lang.text(line));
        meta.setLore(lines);
        item.setItemMeta(meta);
        return item;
    }
}
