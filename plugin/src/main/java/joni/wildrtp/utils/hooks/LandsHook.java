package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.WildRTP;
import joni.wildrtp.utils.config.ConfigManager;

import me.angeschossen.lands.api.LandsIntegration;

import org.bukkit.Location;

public class LandsHook extends ProtectionHook {

    /** Created on the first check, since Lands may only be asked once it is known to be enabled. */
    private LandsIntegration lands;

    public LandsHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "Lands");
    }

    @Override
    protected boolean isProtected(Location location) {
        if (lands == null) {
            lands = LandsIntegration.of(WildRTP.getInstance());
        }
        return lands.getArea(location) != null;
    }
}
