// Stand-in for Towny (no registry serves it here): wilderness check answering from standin.Claims.
package com.palmergames.bukkit.towny;

import org.bukkit.Location;

import standin.Claims;

public final class TownyAPI {

    private static final TownyAPI INSTANCE = new TownyAPI();

    public static TownyAPI getInstance() {
        return INSTANCE;
    }

    public boolean isWilderness(Location location) {
        return !Claims.contains("Towny", location);
    }
}
