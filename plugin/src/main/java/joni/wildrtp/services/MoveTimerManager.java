package joni.wildrtp.services;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import joni.wildrtp.compatibility.PlatformScheduler;
import joni.wildrtp.utils.config.Lang;
import joni.wildrtp.utils.location.SafeLocationRequest;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Makes a player stand still for some seconds before a task runs. Moving to another block or
 * leaving cancels the wait.
 */
public class MoveTimerManager implements Listener {

    private final PlatformScheduler scheduler;
    private final Lang lang;
    private final Map<UUID, Timer> timers = new ConcurrentHashMap<>();

    /** One running wait. Each timer ends once: whoever removes it from the map ends it. */
    private static final class Timer {
        private final Runnable onCancel;
        private volatile BukkitTask task;

        private Timer(Runnable onCancel) {
            this.onCancel = onCancel;
        }
    }

    public MoveTimerManager(Plugin plugin, Lang lang) {
        this.scheduler = new PlatformScheduler(plugin);
        this.lang = lang;
    }

    /**
     * Tells the player to wait and runs task after the request's move timer seconds, unless the
     * wait is cancelled first, in which case onCancel runs. A running wait of the same player is
     * cancelled and replaced.
     */
    public void startTimer(Player player, SafeLocationRequest request, Runnable task, Runnable onCancel) {
        UUID id = player.getUniqueId();
        Timer timer = new Timer(onCancel);
        Timer old = timers.put(id, timer);
        if (old != null) {
            end(old);
        }
        int seconds = request.getMovetimerTime();
        player.sendMessage(lang.get("chat.movetimer").replace("%time%", String.valueOf(seconds)));
        timer.task = scheduler.runAtEntityLater(player, () -> {
            if (timers.remove(id, timer)) {
                task.run();
            }
        }, () -> {
            if (timers.remove(id, timer)) {
                onCancel.run();
            }
        }, Math.max(0, seconds) * 20L);
    }

    public boolean isTiming(UUID uuid) {
        return timers.containsKey(uuid);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!timers.containsKey(event.getPlayer().getUniqueId())) {
            return;
        }
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to != null && from.getWorld() == to.getWorld() && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY() && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        Timer timer = timers.remove(event.getPlayer().getUniqueId());
        if (timer != null) {
            event.getPlayer().sendMessage(lang.get("chat.movetimer-cancelled"));
            end(timer);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Timer timer = timers.remove(event.getPlayer().getUniqueId());
        if (timer != null) {
            end(timer);
        }
    }

    /** Stops a timer already removed from the map and runs its cancel task. */
    private static void end(Timer timer) {
        BukkitTask task = timer.task;
        if (task != null) {
            task.cancel();
        }
        timer.onCancel.run();
    }
}
