/*
 * Refuses locations that belong to a Residence, once the shared base has found the hook switched
 * on and the plugin enabled.
 */
package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import com.bekvon.bukkit.residence.api.ResidenceApi;

import org.bukkit.Location;

public class ResidenceHook extends ProtectionHook {

    public ResidenceHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "Residence");
    }

    @Override
    protected boolean isProtected(Location location) {
        // Any residence found at the location marks it as protected.
        return ResidenceApi.getResidenceManager().getByLoc(location) != null;
    }
}
