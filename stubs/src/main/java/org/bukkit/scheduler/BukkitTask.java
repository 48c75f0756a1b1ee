// Stand-in for the Bukkit API: a scheduled task.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int id;
    final Plugin owner;
    final Runnable task;
    final long period;
    /** The tick it runs at; -1 for an async task. */
    long due;
    volatile Future<?> future;
    private volatile boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable task, long due, long period) {
        this.id = id;
        this.owner = owner;
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public boolean isCancelled() { return cancelled; }

    public void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }
}
