package joni.wildrtp.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Remembers when each player last teleported in each world.
 */
public class CooldownManager {

    /** Player -> world name -> time of the last teleport (ms). */
    private final Map<UUID, Map<String, Long>> lastTeleports = new ConcurrentHashMap<>();

    /** Records now as the last teleport in the player's current world. */
    public void setCooldown(Player player) {
        lastTeleports.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
                .put(player.getWorld().getName(), System.currentTimeMillis());
    }

    /** Seconds left of a cooldown of the given length in the player's current world. */
    public long getRemainingSeconds(Player player, int cooldownSeconds) {
        return getRemainingSeconds(player, cooldownSeconds, player.getWorld().getName());
    }

    /** Seconds left, rounded up to whole seconds and never below 0. */
    public long getRemainingSeconds(Player player, int cooldownSeconds, String world) {
        Long last = lastTeleports.getOrDefault(player.getUniqueId(), Map.of()).get(world);
        if (last == null) {
            return 0;
        }
        long remainingMs = last + cooldownSeconds * 1000L - System.currentTimeMillis();
        return remainingMs <= 0 ? 0 : (remainingMs + 999) / 1000;
    }
}
