package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for a repeating task on the server's main thread; the console host calls tick once a
 * tick, twenty times a second.
 */
public abstract class BukkitRunnable implements Runnable {

    private static final List<BukkitRunnable> TASKS = new CopyOnWriteArrayList<>();

    private long wait;
    private long period;
    private volatile boolean cancelled;

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        this.wait = delay;
        this.period = period;
        // No already-scheduled check; Bukkit throws IllegalStateException on rescheduling.
        TASKS.add(this);
    }

    public void cancel() {
        cancelled = true;
        TASKS.remove(this);
    }

    public static void tick() {
        for (BukkitRunnable task : TASKS) {
            if (--task.wait <= 0 && !task.cancelled) {
                task.wait = task.period;
                task.run();
            }
        }
    }
}
