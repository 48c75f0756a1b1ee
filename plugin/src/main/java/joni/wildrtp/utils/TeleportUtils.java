package joni.wildrtp.utils;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import joni.wildrtp.WildRTP;
import joni.wildrtp.compatibility.ServerPlatform;
import joni.wildrtp.utils.location.SafeLocation;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Shared teleport helpers.
 */
public final class TeleportUtils {
    private static final Logger LOGGER = Logger.getLogger(TeleportUtils.class.getName());

    /**
     * Teleports the player to the given safe location and, if requested and the
     * teleport succeeded, sets it as the player's bed spawn.
     *
     * @param player            player being teleported
     * @param safeLocation      target safe location
     * @param setSpawnpoint     whether the location should become the player's bed spawn
     * @return whether the teleport succeeded
     */
    public static CompletableFuture<Boolean> teleportAndSetSpawn(Player player, SafeLocation safeLocation, boolean setSpawnpoint) {
        Location location = safeLocation.location();
        // The spawn update runs only after the teleport future completes with true and
        // setSpawnpoint is set.
        return afterTeleport(teleport(player, location), setSpawnpoint, () -> {
            WildRTP core = WildRTP.getInstance();
            // Scheduling is skipped while the plugin is disabled or the server is stopping,
            // because Bukkit rejects tasks from a disabled plugin.
            if (!core.isEnabled() || Bukkit.isStopping()) {
                return;
            }
            // Runs on the player's own scheduler; with a null retired callback, nothing happens if
            // the task is retired.
            core.getScheduler().runAtEntity(player, () -> {
                try {
                    // The player may have left between the teleport and this task.
                    if (player.isOnline()) {
                        // Passing true sets the spawn even though there is no bed at the location.
                        player.setBedSpawnLocation(location, true);
                    }
                } catch (RuntimeException exception) {
                    LOGGER.log(Level.WARNING, "Teleport completed, but the spawn point could not be updated.", exception);
                }
            }, null);
        });
    }

    /**
     * Keeps the teleport result. A failure to schedule the spawn update is only logged and still
     * yields true. If the teleport future completes exceptionally, this lambda is skipped and the
     * exception propagates.
     */
    static CompletableFuture<Boolean> afterTeleport(CompletableFuture<Boolean> teleport, boolean setSpawnpoint, Runnable updateSpawn) {
        return teleport.thenApply(success -> {
            if (success && setSpawnpoint) {
                try {
                    updateSpawn.run();
                } catch (RuntimeException exception) {
                    LOGGER.log(Level.WARNING, "Teleport completed, but the spawn point update could not be scheduled.", exception);
                }
                return true;
            }
            return success;
        });
    }

    /**
     * Teleports the player in a thread-safe manner
     *
     * @param p         player
     * @param location  location
     * @return a Future
     */
    public static CompletableFuture<Boolean> teleport(Player p, Location location) {
        // On Paper, teleportAsync handles chunk loading without blocking the caller.
        if (ServerPlatform.CURRENT.isPaper()) {
            return p.teleportAsync(location);
        }

        CompletableFuture<Boolean> future = new CompletableFuture<>();

        // Elsewhere the teleport runs on the player's scheduler. The future completes false if the
        // player is offline or the task is retired.
        WildRTP.getInstance().getScheduler().runAtEntity(p,
                () -> {
                    if (!p.isOnline()) {
                        // Player is offline
                        future.complete(false);
                        return;
                    }
                    future.complete(p.teleport(location));
                },
                () -> future.complete(false)
        );

        return future;
    }
}
