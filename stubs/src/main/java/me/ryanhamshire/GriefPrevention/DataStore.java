// Stand-in for GriefPrevention (no registry serves it here): claim lookup answering from standin.Claims.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

import standin.Claims;

public class DataStore {

    /** Null outside every claim; the height flag and cached claim are ignored here. */
    public Claim getClaimAt(Location location, boolean ignoreHeight, Claim cachedClaim) {
        return Claims.contains("GriefPrevention", location) ? new Claim() : null;
    }
}
