/*
 * Refuses locations that lie in a GriefPrevention claim, once the shared base has found the hook
 * switched on and the plugin enabled.
 */
package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;

public class GriefPreventionHook extends ProtectionHook {

    public GriefPreventionHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "GriefPrevention");
    }

    @Override
    protected boolean isProtected(Location location) {
        // The true argument ignores the claim's height, and null passes no cached claim; any claim
        // found protects the location.
        return GriefPrevention.instance.dataStore.getClaimAt(location, true, null) != null;
    }
}
