// Stand-in host: a plain in-memory server behind the Paper API stand-in, so the WDCZ plug-in runs without Minecraft.
package standin.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

// Tasks by ticks: main-thread tasks run in tick(); async ones on a thread pool (delayed ones are started by tick()).
public class HostScheduler implements BukkitScheduler {
    private final HostServer server;
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final List<Task> pending = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Host async");
        t.setDaemon(true);
        return t;
    });
    private volatile long tick;

    HostScheduler(HostServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.getAndIncrement();
        final Plugin plugin;
        final Consumer<? super BukkitTask> body;
        final boolean async;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<? super BukkitTask> body, boolean async, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                body.accept(this);
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    private Task schedule(Plugin plugin, Consumer<? super BukkitTask> body, long delay, long period, boolean async) {
        // Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, body, async, period <= 0 ? -1 : period);
        if (async && delay <= 0) {
            start(t);
            if (t.period < 0) return t;
            delay = t.period;
        }
        t.next = tick + Math.max(1, delay);
        added.add(t);
        return t;
    }

    private void start(Task t) {
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                t.run();
            } finally {
                running.decrementAndGet();
            }
        });
    }

    // One tick on the main thread: due tasks in order (sync ones run here, async ones are started).
    void heartbeat(long now) {
        tick = now;
        for (Task t; (t = added.poll()) != null; ) pending.add(t);
        List<Task> due = new ArrayList<>();
        for (Task t : pending) if (!t.cancelled && t.next <= now) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.async) start(t);
            else t.run();
            if (t.period > 0) t.next = now + t.period;
            else t.cancelled = true;
        }
        pending.removeIf(t -> t.cancelled);
    }

    void cancelTasks(Plugin plugin) {
        for (Task t : added) if (t.plugin == plugin) t.cancel();
        for (Task t : pending) if (t.plugin == plugin) t.cancel();
    }

    boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (running.get() > 0) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    ExecutorService pool() {
        return pool;
    }

    void shutdown() {
        pool.shutdownNow();
    }

    private static Consumer<BukkitTask> of(Runnable r) {
        return t -> r.run();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, of(task), 0, -1, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, of(task), 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, of(task), delay, -1, false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, of(task), delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Math.max turns any negative period into 1, here and in the two timers below. A timer
        // given period -1 repeats every tick here, while Bukkit runs it once.
        return schedule(plugin, of(task), delay, Math.max(1, period), false);
    }

    @Override
    public void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period) {
        schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, of(task), delay, Math.max(1, period), true);
    }
}
