// Stand-in for the Bukkit API: something with a place in a world.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.*;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    /** Paper. */
    CompletableFuture<Boolean> teleportAsync(Location location);
    boolean isValid();
}
