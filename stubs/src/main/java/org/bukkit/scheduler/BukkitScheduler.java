// Stand-in für die Paper-API: Aufgaben nach Ticks; die Zeit läuft nur, wenn der Server tick() ruft.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    /** Läuft frühestens im nächsten Tick */
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        BukkitTask t = new BukkitTask(task, currentTick + Math.max(1, delay));
        tasks.add(t);
        return t;
    }

    public void tick() {
        currentTick++;
        for (BukkitTask t : List.copyOf(tasks)) {
            if (t.dueTick > currentTick) continue;
            tasks.remove(t);
            if (!t.isCancelled()) t.task.run();
        }
    }
}
