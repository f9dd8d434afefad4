/* Stand-in for the platform's Scheduler: runs EvvirexTasks on a shared ScheduledExecutorService, logging their failures (written from its callers). */
package com.evvirex.system.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The methods are static, so every instance (it is also a bean) schedules on the same pool.
 */
public class Scheduler {

    private static final int POOL_SIZE = 10;

    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(POOL_SIZE, new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Scheduler-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ScheduledEvvirexTask schedule(EvvirexTask task, long delay, TimeUnit unit) {
        ScheduledEvvirexTask scheduled = new ScheduledEvvirexTask(task);
        scheduled.setFuture(EXECUTOR.schedule(runnable(scheduled), delay, unit));
        return scheduled;
    }

    public static ScheduledEvvirexTask scheduleWithFixedDelay(EvvirexTask task, long initialDelay, long delay, TimeUnit unit) {
        ScheduledEvvirexTask scheduled = new ScheduledEvvirexTask(task);
        scheduled.setFuture(EXECUTOR.scheduleWithFixedDelay(runnable(scheduled), initialDelay, delay, unit));
        return scheduled;
    }

    public static ScheduledEvvirexTask scheduleAtFixedRate(EvvirexTask task, long initialDelay, long period, TimeUnit unit) {
        ScheduledEvvirexTask scheduled = new ScheduledEvvirexTask(task);
        scheduled.setFuture(EXECUTOR.scheduleAtFixedRate(runnable(scheduled), initialDelay, period, unit));
        return scheduled;
    }

    /**
     * Takes the task off the queue, so it does not run again; a run in progress goes on. Returns
     * false if the task was not queued.
     */
    public static boolean removeTask(ScheduledEvvirexTask task) {
        ScheduledFuture<?> future = task.getFuture();
        return future instanceof Runnable && EXECUTOR.remove((Runnable) future);
    }

    private static Runnable runnable(final ScheduledEvvirexTask scheduled) {
        return new Runnable() {
            @Override
            public void run() {
                scheduled.runOnce();
            }
        };
    }
}
