/*
 * Refuses locations that fall inside any WorldGuard region, once the shared base has found the
 * hook switched on and the plugin enabled.
 */
package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;

import org.bukkit.Location;

public class WorldGuardHook extends ProtectionHook {

    public WorldGuardHook(Logger logger, ConfigManager configManager) {
        super(logger, configManager, "WorldGuard");
    }

    @Override
    protected boolean isProtected(Location location) {
        // BukkitAdapter converts the Bukkit location to WorldEdit's type; one or more applicable
        // regions, whatever their flags, make the location protected.
        return WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery()
                .getApplicableRegions(BukkitAdapter.adapt(location)).size() > 0;
    }
}
