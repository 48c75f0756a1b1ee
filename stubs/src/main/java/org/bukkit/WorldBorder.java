// Stand-in for the Bukkit API: a square border around a centre.
package org.bukkit;

/**
 * No setCenter here, so the centre stays at (0, 0).
 */
public class WorldBorder {
    private final World world;
    private volatile double centerX;
    private volatile double centerZ;
    private volatile double size = 60000000;

    public WorldBorder(World world) {
        this.world = world;
    }

    public void setSize(double newSize) { size = newSize; }

    public boolean isInside(Location l) {
        double r = size / 2;
        return l.getWorld() == world && l.getX() >= centerX - r && l.getX() < centerX + r
                && l.getZ() >= centerZ - r && l.getZ() < centerZ + r;
    }
}
