package joni.wildrtp.compatibility;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks for the plug-in on the BukkitScheduler: entity and global tasks on the main thread,
 * the rest on the async pool.
 */
public class PlatformScheduler {

    private final Plugin plugin;

    public PlatformScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the task on the main thread while the entity is still valid; otherwise runs retired (if
     * not null) instead.
     */
    public void runAtEntity(Entity entity, Runnable task, Runnable retired) {
        Bukkit.getScheduler().runTask(plugin, () -> runIfValid(entity, task, retired));
    }

    /** As runAtEntity, after the given number of ticks. */
    public BukkitTask runAtEntityLater(Entity entity, Runnable task, Runnable retired, long ticks) {
        return Bukkit.getScheduler().runTaskLater(plugin, () -> runIfValid(entity, task, retired), ticks);
    }

    public void runGlobal(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    private static void runIfValid(Entity entity, Runnable task, Runnable retired) {
        if (entity.isValid()) {
            task.run();
        } else if (retired != null) {
            retired.run();
        }
    }
}
