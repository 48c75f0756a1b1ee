// Stand-in for GriefDefender (no registry serves it here): claim lookup answering from standin.Claims.
package com.griefdefender.api;

import com.griefdefender.api.claim.Claim;

import org.bukkit.Location;

import standin.Claims;

public class Core {

    /** Outside every claim this is the wilderness claim. */
    public Claim getClaimAt(Location location) {
        return new Claim(!Claims.contains("GriefDefender", location));
    }
}
