// Stand-in for Lands (no registry serves it here): the integration, answering from standin.Claims.
package me.angeschossen.lands.api;

import me.angeschossen.lands.api.land.Area;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

import standin.Claims;

public class LandsIntegration {

    public static LandsIntegration of(Plugin plugin) {
        return new LandsIntegration();
    }

    /** Null outside every claimed area. */
    public Area getArea(Location location) {
        return Claims.contains("Lands", location) ? new Area() : null;
    }
}
