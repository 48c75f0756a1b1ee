package joni.wildrtp.utils.hooks;

import java.util.Locale;
import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Shared part of the land-protection hooks. A hook refuses a location only while its config switch
 * hooks.<lowercase name> is on and its plugin is enabled; both are read on every check, so a reload
 * applies at once.
 */
abstract class ProtectionHook {

    private final ConfigManager configManager;
    private final String pluginName;

    protected ProtectionHook(Logger logger, ConfigManager configManager, String pluginName) {
        this.configManager = configManager;
        this.pluginName = pluginName;
        if (isActive()) {
            logger.info(pluginName + " hook enabled.");
        }
    }

    private boolean isActive() {
        return configManager.getConfigDocument().getBoolean("hooks." + pluginName.toLowerCase(Locale.ROOT), false)
                && Bukkit.getPluginManager().isPluginEnabled(pluginName);
    }

    public boolean isLocationAllowed(Location location) {
        return !isActive() || !isProtected(location);
    }

    /**
     * Asks the plugin's own API. Reached only after the plugin was found enabled, so its classes
     * are never loaded when it is missing.
     */
    protected abstract boolean isProtected(Location location);
}
