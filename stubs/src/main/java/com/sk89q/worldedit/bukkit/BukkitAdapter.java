// Stand-in for WorldEdit (no registry serves it here): converts a Bukkit location.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {

    public static Location adapt(org.bukkit.Location location) {
        return new Location(location);
    }
}
