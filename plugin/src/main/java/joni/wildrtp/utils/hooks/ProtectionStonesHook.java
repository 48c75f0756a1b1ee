/*
 * Refuses locations covered by a ProtectionStones region, once the shared base has found the hook
 * switched on and the plugin enabled.
 */
package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import dev.espi.protectionstones.PSRegion;

import org.bukkit.Location;

public class ProtectionStonesHook extends ProtectionHook {

    public ProtectionStonesHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "ProtectionStones");
    }

    @Override
    protected boolean isProtected(Location location) {
        // Any region returned for the location marks it as protected.
        return PSRegion.fromLocation(location) != null;
    }
}
