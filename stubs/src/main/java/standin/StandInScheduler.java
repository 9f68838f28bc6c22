// Stand-in for the server's scheduler: a main thread that ticks 20 times a second, and threads for async tasks.
package standin;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Scheduler async thread");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile Thread mainThread;
    private volatile long tick;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long due;

        private Task(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        private void run() {
            // Only RuntimeException is caught here, while Bukkit's scheduler catches any Throwable
            // a task throws and logs it.
            try {
                runnable.run();
            } catch (RuntimeException exception) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", exception);
            }
        }

        @Override public void cancel() { tasks.remove(this); }
    }

    StandInScheduler() {
        main.execute(() -> mainThread = Thread.currentThread());
        main.scheduleAtFixedRate(this::tick, 50, 50, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        tick++;
        for (Task task : tasks) {
            if (task.due > tick) continue;
            if (task.period > 0) task.due += task.period; else tasks.remove(task);
            if (task.sync) task.run(); else async.execute(task::run);
        }
    }

    /**
     * Nothing checks that the plug-in is enabled, unlike Bukkit, which throws
     * IllegalPluginAccessException when a disabled plug-in schedules a task.
     */
    private BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        Task task = new Task(plugin, runnable, sync, delay, period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 1, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    /** Runs the work on the main thread between ticks and waits for it. */
    <T> T sync(Callable<T> work) throws Exception {
        if (Thread.currentThread() == mainThread) return work.call();
        try {
            return main.submit(work).get();
        } catch (ExecutionException exception) {
            throw exception.getCause() instanceof Exception cause ? cause : exception;
        }
    }

    void waitTicks(long ticks) throws InterruptedException {
        long until = tick + ticks;
        while (tick < until) Thread.sleep(5);
    }

    void shutdown() throws InterruptedException {
        main.shutdown();
        main.awaitTermination(10, TimeUnit.SECONDS);
        async.shutdownNow();
    }
}
