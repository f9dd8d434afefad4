/* Stand-in for the platform's ScheduledEvvirexTask: the handle of a scheduled EvvirexTask, with its health (written from its callers). */
package com.evvirex.system.scheduler;

import com.evvirex.system.time.TimeManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ScheduledEvvirexTask {

    private static final Logger LOG = Logger.getLogger(Scheduler.class);

    public enum Status {
        HEALTHY,
        /** The current run is over its time limit, or the last run failed. */
        UNHEALTHY
    }

    private final EvvirexTask task;
    private volatile ScheduledFuture<?> future;
    private volatile long runStartedAt;
    private volatile boolean lastRunFailed;

    ScheduledEvvirexTask(EvvirexTask task) {
        this.task = task;
    }

    void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    ScheduledFuture<?> getFuture() {
        return future;
    }

    /**
     * Runs the task once. A failure is logged and does not stop later runs.
     */
    void runOnce() {
        runStartedAt = TimeManager.currentTimeMillis();
        LOG.log(task.getLevel(), "task " + task + " started");
        try {
            task.run_internal();
            lastRunFailed = false;
        } catch (Throwable t) {
            lastRunFailed = true;
            LOG.error("task " + task + " failed", t);
        } finally {
            long took = TimeManager.currentTimeMillis() - runStartedAt;
            runStartedAt = 0;
            LOG.log(task.getLevel(), "task " + task + " ended after " + took + " ms");
            long timeout = task.getTimeout(TimeUnit.MILLISECONDS);
            if (timeout > 0 && took > timeout) {
                LOG.warn("task " + task + " took " + took + " ms, over its limit of " + timeout + " ms");
            }
        }
    }

    public Status getStatus() {
        long started = runStartedAt;
        long timeout = task.getTimeout(TimeUnit.MILLISECONDS);
        boolean overdue = started != 0 && timeout > 0 && TimeManager.currentTimeMillis() - started > timeout;
        return overdue || lastRunFailed ? Status.UNHEALTHY : Status.HEALTHY;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public String toString() {
        return "scheduled " + task;
    }
}
