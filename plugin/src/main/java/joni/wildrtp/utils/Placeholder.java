/*
 * Exposes per-player and per-world RTP values to PlaceholderAPI under the wildrtp identifier.
 * onRequest compares the requested key with fixed names first and then with prefixes. For prefix
 * keys, the rest of the key is the world name, and the value is read from the live config document
 * through getConfigValue, which prefers a custom.<world> entry over global. Cooldown keys also ask
 * the CooldownManager for remaining seconds, and the move-timer key asks the MoveTimerManager.
 * persist returning true keeps the expansion registered when PlaceholderAPI reloads.
 */
package joni.wildrtp.utils;

import joni.wildrtp.WildRTP;
import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.services.CooldownManager;
import joni.wildrtp.services.MoveTimerManager;
import joni.wildrtp.utils.config.ConfigManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class Placeholder extends PlaceholderExpansion {

    private final ConfigManager configManager;
    private final MoveTimerManager moveTimerManager;
    private final CooldownManager cooldownManager;

    public Placeholder(ConfigManager configManager, MoveTimerManager moveTimerManager, CooldownManager cooldownManager) {
        this.configManager = configManager;
        this.moveTimerManager = moveTimerManager;
        this.cooldownManager = cooldownManager;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "wildrtp";
    }

    @Override
    public @NotNull String getAuthor() {
        return WildRTP.getAuthor();
    }

    @Override
    public @NotNull String getVersion() {
        return WildRTP.getInstance().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {

        // Fixed keys are matched ignoring case, but prefix keys are matched with startsWith, which
        // is case-sensitive. player_cooldown_time is tested before the player_cooldown_ prefix;
        // otherwise it would be read as a world named time.
        if (params.equalsIgnoreCase("player_is_cooldown")) {
            Player player = offlinePlayer.getPlayer();
            // An offline player has no current world to look up, so the answer is false rather
            // than a cooldown check.
            if (player == null) return "false";
            int cooldownTime = getCooldownTimeForWorld(player);
            // Remaining seconds are measured against the cooldown length configured for the world
            // the player stands in; any value above zero means the cooldown is still running.
            return String.valueOf(cooldownManager.getRemainingSeconds(player, cooldownTime) > 0);
        }

        if (params.equalsIgnoreCase("player_is_movetimer")) {
            // Only the UUID is needed, so this key also answers for offline players.
            return String.valueOf(moveTimerManager.isTiming(offlinePlayer.getUniqueId()));
        }

        if (params.equalsIgnoreCase("player_cooldown_time")) {
            Player player = offlinePlayer.getPlayer();
            if (player == null) return "0";
            int cooldownTime = getCooldownTimeForWorld(player);
            long remaining = cooldownManager.getRemainingSeconds(player, cooldownTime);
            return String.valueOf(remaining);
        }

        // For player_cooldown_world_nether the world is world_nether, and the cooldown is checked
        // for that world instead of the player's current one.
        if (params.startsWith("player_cooldown_")) {
            String worldName = params.substring("player_cooldown_".length());
            Player player = offlinePlayer.getPlayer();
            if (player == null) return "0";
            // The configured time must parse as an int; the string default 0 covers a missing key
            // in both the custom and global sections.
            int cooldownTime = Integer.parseInt(getConfigValue(configManager.getConfigDocument(), worldName, ".cooldown.time", "0"));
            long remaining = cooldownManager.getRemainingSeconds(player, cooldownTime, worldName);
            return String.valueOf(remaining);
        }

        // The world_ keys need no player and return the configured value as the raw string, or 0
        // when it is absent.
        if (params.startsWith("world_max_")) {
            String worldName = params.substring("world_max_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".max", "0");
        }

        if (params.startsWith("world_min_")) {
            String worldName = params.substring("world_min_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".min", "0");
        }

        if (params.startsWith("world_center_x_")) {
            String worldName = params.substring("world_center_x_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".center.x", "0");
        }

        if (params.startsWith("world_center_z_")) {
            String worldName = params.substring("world_center_z_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".center.z", "0");
        }

        if (params.startsWith("world_shape_")) {
            String worldName = params.substring("world_shape_".length());
            // The value is upper-cased, so circle in the config reads as CIRCLE; a missing shape
            // gives CIRCLE.
            String shape = getConfigValue(configManager.getConfigDocument(), worldName, ".shape", "CIRCLE");
            return shape.toUpperCase();
        }

        if (params.startsWith("world_tp_in_other_world_")) {
            String worldName = params.substring("world_tp_in_other_world_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".tp-in-other-world", "false");
        }

        if (params.startsWith("world_cooldown_time_")) {
            String worldName = params.substring("world_cooldown_time_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".cooldown.time", "0");
        }

        if (params.startsWith("world_movetimer_time_")) {
            String worldName = params.substring("world_movetimer_time_".length());
            return getConfigValue(configManager.getConfigDocument(), worldName, ".movetimer.time", "0");
        }

        // Returning null tells PlaceholderAPI that the key is unknown.
        return null;
    }

    /**
     * Uses custom.<world> when that section exists and global otherwise. If the custom section
     * lacks the node, global is tried, and def is returned only when neither has it. For example,
     * with custom.world_nether.max set but no custom.world_nether.min, max reads the custom value
     * and min reads global.min.
     */
    private String getConfigValue(YamlDocument config, String worldName, String node, String def) {
        String prefix;
        if (config.contains("custom." + worldName)) {
            prefix = "custom." + worldName;
        } else {
            prefix = "global";
        }
        String fullPath = prefix + node;
        if (!config.contains(fullPath) && prefix.startsWith("custom")) {
            fullPath = "global" + node;
        }
        return config.getString(fullPath, def);
    }

    /**
     * The world comes from the player's current location, so the result changes as the player
     * moves between worlds.
     */
    private int getCooldownTimeForWorld(Player player) {
        return Integer.parseInt(getConfigValue(configManager.getConfigDocument(), player.getWorld().getName(), ".cooldown.time", "0"));
    }
}
