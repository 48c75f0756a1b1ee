/*
 * Refuses Towny land that is not wilderness, once the shared base has found the hook switched on
 * and the plugin enabled.
 */
package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import com.palmergames.bukkit.towny.TownyAPI;

import org.bukkit.Location;

public class TownyHook extends ProtectionHook {

    public TownyHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "Towny");
    }

    @Override
    protected boolean isProtected(Location location) {
        // Any location Towny does not report as wilderness counts as protected.
        return !TownyAPI.getInstance().isWilderness(location);
    }
}
