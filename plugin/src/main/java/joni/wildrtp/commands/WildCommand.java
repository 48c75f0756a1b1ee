/*
 * Handles /wild and its tab completion. With no argument, a player passes three checks in order
 * (player, wildrtp.use permission, world allowed by the config's list) before a standard RTP in
 * their own world. Otherwise the first argument, lower-cased, chooses help, info, reload, updates
 * or performance. Any other word is looked up as a configured RTP destination. Reload re-applies
 * the performance settings and empties the location cache after the config reloads, and the update
 * check answers later through a callback.
 */
package joni.wildrtp.commands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.logging.Level;

import joni.wildrtp.WildRTP;
import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.utils.UpdateChecker;
import joni.wildrtp.utils.config.ConfigManager;
import joni.wildrtp.utils.config.Lang;
import joni.wildrtp.utils.config.RtpConfigContext;
import joni.wildrtp.utils.config.RtpDestinationRegistry;
import joni.wildrtp.utils.location.SafeLocationRequest;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /wild (alias /rtp): without an argument an RTP in the player's world, else a management
 * subcommand or an RTP destination from commands.rtp.destinations.
 */
public class WildCommand implements CommandExecutor, TabCompleter {

    private final WildRTP plugin;

    public WildCommand(WildRTP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager configManager = plugin.getConfigManager();
        Lang lang = configManager.getLang();
        if (args.length == 0) {
            // The console gets players-only before any permission or world check is made.
            if (!(sender instanceof Player p)) {
                sender.sendMessage(lang.get("players-only"));
            } else if (!p.hasPermission("wildrtp.use")) {
                p.sendMessage(lang.get("no-permissions"));
            } else if (!isWorldAllowed(configManager.getConfigDocument(), p.getWorld())) {
                p.sendMessage(lang.get("world-disabled"));
            } else {
                try {
                    plugin.getTeleportService().teleportStandard(p, p.getWorld());
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("RTP in world '" + p.getWorld().getName() + "': " + ex.getMessage());
                    p.sendMessage(lang.get("error"));
                }
            }
            return true;
        }

        // Subcommands match case-insensitively; for example "RELOAD" runs reload. The default
        // branch passes the argument with its original case to the destination lookup.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> sender.sendMessage(lang.get("help"));
            case "info" -> sender.sendMessage(lang.get("info")
                    .replace("%version%", plugin.getVersion())
                    .replace("%author%", WildRTP.getAuthor()));
            case "reload" -> {
                if (allowed(sender, "wildrtp.reload", lang)) reload(sender, configManager, lang);
            }
            case "updates" -> {
                if (allowed(sender, "wildrtp.updates", lang)) checkUpdates(sender, lang);
            }
            case "performance" -> plugin.getPerformanceCommandService().execute(sender);
            default -> teleportToDestination(sender, args[0], configManager, lang);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> result = new ArrayList<>();
        // Only the first argument is completed; any later argument gets an empty list.
        if (args.length != 1) return result;
        // Help and info are always offered; reload, updates and performance only with the matching
        // wildrtp.<name> permission.
        List<String> options = new ArrayList<>(List.of("help", "info"));
        for (String sub : List.of("reload", "updates", "performance")) {
            if (sender.hasPermission("wildrtp." + sub)) options.add(sub);
        }
        RtpDestinationRegistry registry = plugin.getConfigManager().getRtpDestinationRegistry();
        if (registry.isEnabled()) {
            // Destination names are added in sorted order after the subcommands, and only while
            // the registry is enabled.
            options.addAll(registry.names().stream().sorted().toList());
        }
        String typed = args[0].toLowerCase(Locale.ROOT);
        for (String option : options) {
            // Prefix match against the lower-cased input. For example, "re" yields "reload" for a
            // sender holding wildrtp.reload.
            if (option.startsWith(typed)) result.add(option);
        }
        return result;
    }

    /** "whitelist": only the listed worlds; anything else: every world but the blacklisted ones. */
    private static boolean isWorldAllowed(YamlDocument config, World world) {
        // A missing "list" key counts as blacklist mode, and missing lists count as empty. So
        // whitelist mode with no list denies every world, and blacklist mode with no list allows
        // every world.
        if ("whitelist".equalsIgnoreCase(config.getString("list", "blacklist"))) {
            return config.getStringList("whitelist", List.of()).contains(world.getName());
        }
        return !config.getStringList("blacklist", List.of()).contains(world.getName());
    }

    private static boolean allowed(CommandSender sender, String permission, Lang lang) {
        // Sends the no-permissions message itself, so callers only need to skip the action on
        // false.
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(lang.get("no-permissions"));
        return false;
    }

    private void reload(CommandSender sender, ConfigManager configManager, Lang lang) {
        try {
            configManager.reload();
        } catch (IOException | RuntimeException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not reload the configuration", ex);
            sender.sendMessage(lang.get("error"));
            return;
        }
        plugin.getPerformanceMetrics().configure(configManager.getPerformanceSettings());
        // Clearing releases every pooled entry's chunk ticket, so locations found before the
        // reload are not handed out afterwards.
        plugin.getLocationCacheService().clear();
        sender.sendMessage(lang.get("reload"));
    }

    private void checkUpdates(CommandSender sender, Lang lang) {
        // The checking message goes out at once; one of the result messages follows when the
        // callback runs.
        sender.sendMessage(lang.get("updates.checking"));
        String current = plugin.getVersion();
        UpdateChecker.checkAsync(plugin, latest -> {
            // A null latest version is reported as a failed check.
            if (latest == null) {
                sender.sendMessage(lang.get("updates.failed"));
            } else if (UpdateChecker.isNewer(latest, current)) {
                sender.sendMessage(lang.get("updates.available")
                        .replace("%version%", latest).replace("%current%", current));
            } else {
                sender.sendMessage(lang.get("updates.latest"));
            }
        });
    }

    /** An unknown word, or any word while commands.rtp is disabled, shows the help. */
    private void teleportToDestination(CommandSender sender, String name, ConfigManager configManager, Lang lang) {
        RtpDestinationRegistry registry = configManager.getRtpDestinationRegistry();
        Optional<RtpDestinationRegistry.Destination> destination =
                registry.isEnabled() ? registry.find(name) : Optional.empty();
        if (destination.isEmpty()) {
            sender.sendMessage(lang.get("help"));
            return;
        }
        // The destination is resolved before the player check. So the console gets help for an
        // unknown word and players-only for a known one.
        if (!(sender instanceof Player p)) {
            sender.sendMessage(lang.get("players-only"));
            return;
        }
        if (!p.hasPermission("wildrtp.use")) {
            p.sendMessage(lang.get("no-permissions"));
            return;
        }
        YamlDocument config = configManager.getConfigDocument();
        SafeLocationRequest request;
        try {
            // The request is built from the player's current world together with the destination.
            // An IllegalArgumentException here is logged with the destination name and shown as
            // the generic error.
            request = new SafeLocationRequest(p,
                    RtpConfigContext.forDestination(p.getWorld(), destination.get(), config), config, plugin.getLogger());
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("RTP destination '" + name + "': " + ex.getMessage());
            p.sendMessage(lang.get("error"));
            return;
        }
        // Uses the overload that takes a prepared request, whereas the no-argument path passes
        // just the world.
        plugin.getTeleportService().teleportStandard(p, request);
    }
}
