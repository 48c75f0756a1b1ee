// Stand-in for Residence (no registry serves it here): residence lookup answering from standin.Claims.
package com.bekvon.bukkit.residence.api;

import com.bekvon.bukkit.residence.protection.ClaimedResidence;

import org.bukkit.Location;

import standin.Claims;

public class ResidenceInterface {

    /** Null outside every residence. */
    public ClaimedResidence getByLoc(Location location) {
        return Claims.contains("Residence", location) ? new ClaimedResidence() : null;
    }
}
