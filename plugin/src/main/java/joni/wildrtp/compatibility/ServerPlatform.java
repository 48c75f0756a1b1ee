package joni.wildrtp.compatibility;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * The kind of server the plug-in runs on, detected once from the API that is present.
 */
public enum ServerPlatform {
    /** Has Paper's async API such as Entity#teleportAsync. */
    PAPER,
    /** Plain Bukkit or Spigot: everything runs on the main thread. */
    BUKKIT;

    public static final ServerPlatform CURRENT = detect();

    public boolean isPaper() {
        return this == PAPER;
    }

    private static ServerPlatform detect() {
        try {
            Entity.class.getMethod("teleportAsync", Location.class);
            return PAPER;
        } catch (NoSuchMethodException e) {
            return BUKKIT;
        }
    }
}
