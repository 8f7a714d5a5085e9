// Stand-in für die Paper-API: eine geplante Aufgabe.
package org.bukkit.scheduler;

/**
 * No task id or owner here, unlike Bukkit's BukkitTask.
 */
public class BukkitTask {

    final Runnable task;
    final long dueTick;
    private boolean cancelled;

    BukkitTask(Runnable task, long dueTick) {
        this.task    = task;
        this.dueTick = dueTick;
    }

    public void cancel()          { cancelled = true; }
    public boolean isCancelled()  { return cancelled; }
}
