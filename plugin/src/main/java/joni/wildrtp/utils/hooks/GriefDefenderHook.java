/*
 * Refuses locations inside any GriefDefender claim, once the shared base has found the hook
 * switched on and the plugin enabled.
 */
package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import com.griefdefender.api.GriefDefender;

import org.bukkit.Location;

public class GriefDefenderHook extends ProtectionHook {

    public GriefDefenderHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "GriefDefender");
    }

    @Override
    protected boolean isProtected(Location location) {
        // Only the wilderness claim counts as free; any other claim protects the location.
        return !GriefDefender.getCore().getClaimAt(location).isWilderness();
    }
}
