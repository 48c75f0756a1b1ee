/*
 * Decides whether a candidate spot is fit to teleport onto. The spot must be a solid,
 * non-blacklisted ground block with two air blocks above it, and its ground Y must lie within the
 * profile's bounds. `isSafeInSnapshot` tests this cheaply on a chunk snapshot. `isSafeLive`
 * re-tests against the live world and adds world, border, biome and protection-hook checks.
 */
package joni.wildrtp.utils.location;

import joni.wildrtp.WildRTP;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;

public final class LocationSafetyValidator {

    /**
     * `groundY` is the block stood on, while `chunkX` and `chunkZ` are coordinates inside the
     * snapshot's chunk. Biome and hooks are not checked here.
     */
    public static boolean isSafeInSnapshot(ChunkSnapshot snapshot, int chunkX, int groundY, int chunkZ, RtpProfile profile) {
        if (profile.isYInvalid(groundY)) return false;
        Material ground = snapshot.getBlockData(chunkX, groundY, chunkZ).getMaterial();
        return ground.isSolid() && !profile.blockBlacklist().contains(ground)
                && snapshot.getBlockData(chunkX, groundY + 1, chunkZ).getMaterial().isAir()
                && snapshot.getBlockData(chunkX, groundY + 2, chunkZ).getMaterial().isAir();
    }

    public static boolean isSafeLive(Location location, RtpProfile profile) {
        if (location.getWorld() == null || !location.getWorld().getUID().equals(profile.world().getUID())) return false;
        // The location is the feet position, so the Y bound applies to the block below. For
        // example, y=64 tests ground at 63 and air at 64 and 65.
        if (!location.getWorld().getWorldBorder().isInside(location) || profile.isYInvalid(location.getBlockY() - 1)) return false;

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Keeps the y-1 and y+1 reads inside the world's build height.
        if (y - 1 < location.getWorld().getMinHeight() || y + 1 >= location.getWorld().getMaxHeight()) return false;

        Material ground = location.getWorld().getBlockAt(x, y - 1, z).getType();
        if (!ground.isSolid() || profile.blockBlacklist().contains(ground)) return false;
        if (!location.getWorld().getBlockAt(x, y, z).getType().isAir() || !location.getWorld().getBlockAt(x, y + 1, z).getType().isAir()) return false;
        if (profile.biomeBlacklist().contains(location.getWorld().getBiome(x, y, z))) return false;

        // When no hook manager exists, protection hooks are skipped and the spot passes.
        return WildRTP.getInstance().getHookManager() == null || WildRTP.getInstance().getHookManager().isLocationAllowed(location);
    }
}
