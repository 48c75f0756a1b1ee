// Stand-in for WorldGuard 7 (no registry serves it here): the regions at a point, only their count.
package com.sk89q.worldguard.protection;

public class ApplicableRegionSet {

    private final int size;

    public ApplicableRegionSet(int size) {
        this.size = size;
    }

    public int size() {
        return size;
    }
}
