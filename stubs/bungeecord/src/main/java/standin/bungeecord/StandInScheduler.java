/*
 * Starts each task from one timer thread onto a worker pool shared by every plug-in, where the
 * proxy runs a task on its owner plug-in's executor.
 */
package standin.bungeecord;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the proxy's scheduler: one timer thread starts each task when it is due, and the
 * task runs on a thread of its own, as on the proxy.
 */
final class StandInScheduler implements TaskScheduler {
    private static final ThreadFactory DAEMON = r -> {
        Thread thread = new Thread(r, "standin-task");
        thread.setDaemon(true);
        return thread;
    };

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(DAEMON);
    private final ExecutorService workers = Executors.newCachedThreadPool(DAEMON);
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    private final class Task implements ScheduledTask {
        private final int id;
        private final Plugin owner;
        private final Runnable task;
        private volatile Future<?> future;

        Task(int id, Plugin owner, Runnable task) {
            this.id = id;
            this.owner = owner;
            this.task = task;
        }

        @Override public int getId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public Runnable getTask() { return task; }
        @Override public void cancel() { StandInScheduler.this.cancel(this); }
    }

    @Override
    public void cancel(int id) {
        Task task = tasks.remove(id);
        if (task != null && task.future != null)
            task.future.cancel(false);
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int count = 0;
        for (Task task : tasks.values()) {
            if (task.owner == plugin) {
                cancel(task.id);
                count++;
            }
        }
        return count;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return schedule(owner, task, delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(ids.incrementAndGet(), owner, task);
        tasks.put(scheduled.id, scheduled);
        Runnable start = () -> workers.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                owner.getLogger().log(Level.SEVERE, "Task #" + scheduled.id + " threw", e);
            } finally {
                if (period <= 0)
                    tasks.remove(scheduled.id);
            }
        });
        // Repeating tasks run at a fixed rate, each run on a worker, so a long run can overlap the
        // next one; the proxy loops on one thread and sleeps the period after each run.
        scheduled.future = period > 0
                ? timer.scheduleAtFixedRate(start, delay, period, unit)
                : timer.schedule(start, delay, unit);
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        // The proxy returns its Unsafe handle here, but this stub throws.
        throw new UnsupportedOperationException("unsafe");
    }

    void shutdown() {
        timer.shutdownNow();
        workers.shutdownNow();
    }
}
