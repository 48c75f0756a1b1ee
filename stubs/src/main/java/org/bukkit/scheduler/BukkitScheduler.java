// Stand-in for the Bukkit API: tasks on the main thread (20 ticks a second) or on a pool.
package org.bukkit.scheduler;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class BukkitScheduler {
    private final Set<BukkitTask> tasks = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return runTaskTimer(plugin, task, delay, -1); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTaskLaterAsynchronously(plugin, task, 0); }

    /** A null plug-in is the server itself. Main-thread tasks run from the next tick on. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new BukkitTask(ids.incrementAndGet(), plugin, task, tick + Math.max(1, delay), period));
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        BukkitTask t = add(new BukkitTask(ids.incrementAndGet(), plugin, task, -1, -1));
        t.future = pool.schedule(() -> run(t), delay * 50, TimeUnit.MILLISECONDS);
        return t;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }

    /** Stand-in only: one tick of the main thread runs the due tasks in order. */
    public void mainThreadHeartbeat() {
        long now = ++tick;
        tasks.stream().filter(t -> t.due >= 0 && t.due <= now).sorted(Comparator.comparingLong((BukkitTask t) -> t.due)
                .thenComparingInt(t -> t.id)).toList().forEach(t -> {
                    t.due = now + t.period;
                    run(t);
                });
    }

    /** Stand-in only: cancels everything and stops the pool. */
    public void shutdown() throws InterruptedException {
        tasks.forEach(BukkitTask::cancel);
        pool.shutdown();
        pool.awaitTermination(2, TimeUnit.SECONDS);
        pool.shutdownNow();
    }

    private void run(BukkitTask t) {
        if (t.period <= 0 || t.isCancelled()) {
            tasks.remove(t);
        }
        if (t.isCancelled()) {
            return;
        }
        try {
            t.task.run();
        } catch (Throwable e) {
            StandInServer.severe("Task #" + t.id + " for " + (t.owner == null ? "the server" : t.owner.getName()) + " generated an exception", e);
        }
    }

    private BukkitTask add(BukkitTask t) {
        if (t.owner != null && !t.owner.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        tasks.add(t);
        return t;
    }
}
