// Stand-in for the Paper server API: runs the plug-in's timers as the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /** The first run comes after delay ticks, then one every period ticks until cancelled. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(1, period));
        tasks.add(t);
        return t;
    }

    /** One server tick: every task that is due runs. */
    public void tick() {
        currentTick++;
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask t : new ArrayList<>(tasks)) {
            if (t.isCancelled() || t.nextTick > currentTick) continue;
            t.nextTick += t.period;
            t.task.run();
        }
    }
}
