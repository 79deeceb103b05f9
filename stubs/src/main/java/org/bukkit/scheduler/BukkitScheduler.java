// Stand-in for Bukkit's scheduler: one server thread of 20 ticks a second, and worker threads.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    public void runTask(JavaPlugin plugin, Runnable task) { main.execute(logged(task)); }

    /** Runs the task on the server thread every period ticks after delay ticks. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        ScheduledFuture<?> timer = main.scheduleAtFixedRate(logged(task), delay * TICK_MILLIS,
                Math.max(1, period) * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> timer.cancel(false);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { async.execute(logged(task)); }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) { return main.submit(task); }

    /** Lets the running tasks finish, then stops the threads. */
    public void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
        main.shutdown();
        main.awaitTermination(10, TimeUnit.SECONDS);
    }

    // A failing task is logged, and a timer goes on, as on a server.
    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Fehler in einer Aufgabe", e);
            }
        };
    }
}
