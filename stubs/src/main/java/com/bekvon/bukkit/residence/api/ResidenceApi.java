// Stand-in for Residence (no registry serves it here): the API entry point.
package com.bekvon.bukkit.residence.api;

public final class ResidenceApi {

    private static final ResidenceInterface MANAGER = new ResidenceInterface();

    public static ResidenceInterface getResidenceManager() {
        return MANAGER;
    }
}
