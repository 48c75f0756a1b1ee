package joni.wildrtp.utils.location;

import org.bukkit.Location;

/**
 * A location found safe to stand on (the player's feet position).
 */
public record SafeLocation(Location location) {
}
