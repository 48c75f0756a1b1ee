/*
 * Holds a process-wide debug switch and only passes log and log(level) calls to the plugin logger
 * while it is on; logToSender writes to the sender whatever the switch says. init sets the switch
 * from the debug key of config.yml in the data folder, and ConfigManager.reload sets it again.
 * LOGGER is taken from the plugin instance when the class loads, so that instance must already
 * exist.
 */
package joni.wildrtp.utils;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import joni.wildrtp.WildRTP;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public class Debug {
    private static final Logger LOGGER = WildRTP.getInstance().getLogger();
    private static boolean enabled = false;

    public static void log(String msg) {
        if (enabled)
            LOGGER.info("[DEBUG] " + msg);
    }

    public static void log(Level level, String msg) {
        if (enabled)
            LOGGER.log(level, msg);
    }

    public static void setEnabled(boolean enabled) {
        Debug.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void init() {
        File file = new File(WildRTP.getInstance().getDataFolder(), "config.yml");
        if (!file.exists())
            return;

        // A load error is swallowed and a missing file returns early, so in both cases the switch
        // keeps its previous value.
        try {
            setEnabled(YamlConfiguration.loadConfiguration(file).getBoolean("debug", false));
        } catch (Exception ex) {
        }
    }

    public static void logToSender(CommandSender sender, String msg) {
        sender.sendMessage(ChatColor.GOLD + "[DEBUG] " + ChatColor.WHITE + msg);
    }
}
