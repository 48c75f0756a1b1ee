// Stand-in for ProtectionStones (no registry serves it here): region lookup answering from standin.Claims.
package dev.espi.protectionstones;

import org.bukkit.Location;

import standin.Claims;

public class PSRegion {

    private PSRegion() {
    }

    /** Null outside every region. */
    public static PSRegion fromLocation(Location location) {
        return Claims.contains("ProtectionStones", location) ? new PSRegion() : null;
    }
}
