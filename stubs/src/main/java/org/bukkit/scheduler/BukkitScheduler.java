// Stand-in for Bukkit's scheduler: tasks that fall due as the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        long due;

        Task(JavaPlugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        runTaskTimer(plugin, task, delay, 0);
    }

    /** Runs the task after the delay, then every period ticks; a period of 0 runs it once. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), period));
    }

    /** One tick passes: the tasks due run in the order they fall due; a disabled plug-in's are dropped. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>(tasks.stream().filter(t -> t.due <= currentTick).toList());
        due.sort(Comparator.comparingLong(t -> t.due));
        for (Task task : due) {
            if (task.plugin.isEnabled()) {
                task.runnable.run();
            }
            if (task.period > 0 && task.plugin.isEnabled()) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
        }
    }
}
