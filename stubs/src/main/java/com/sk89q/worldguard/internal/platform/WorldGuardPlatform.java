// Stand-in for WorldGuard 7 (no registry serves it here): the platform, only its region container.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public class WorldGuardPlatform {

    public RegionContainer getRegionContainer() {
        return new RegionContainer();
    }
}
