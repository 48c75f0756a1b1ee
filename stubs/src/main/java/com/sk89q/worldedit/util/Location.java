// Stand-in for WorldEdit (no registry serves it here): a location, here just wrapping the Bukkit one.
package com.sk89q.worldedit.util;

public class Location {

    /** Stand-in only: the wrapped Bukkit location. */
    public final org.bukkit.Location bukkitLocation;

    public Location(org.bukkit.Location bukkitLocation) {
        this.bukkitLocation = bukkitLocation;
    }
}
