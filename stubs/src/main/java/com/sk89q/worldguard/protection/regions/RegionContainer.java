// Stand-in for WorldGuard 7 (no registry serves it here): the region container, only createQuery().
package com.sk89q.worldguard.protection.regions;

public class RegionContainer {

    public RegionQuery createQuery() {
        return new RegionQuery();
    }
}
