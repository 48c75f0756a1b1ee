// Stand-in for WorldGuard 7 (no registry serves it here): a region query answering from standin.Claims.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

import standin.Claims;

public class RegionQuery {

    public ApplicableRegionSet getApplicableRegions(Location location) {
        return new ApplicableRegionSet(Claims.contains("WorldGuard", location.bukkitLocation) ? 1 : 0);
    }
}
