/* Stand-in for the platform's InterruptibleTask: a thread body that calls doOnce() until asked to stop (written from its callers). */
package com.evvirex.system.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each pass through the loop is reported to the HealthMonitor. An exception from doOnce() is
 * logged and the loop goes on; an Error ends it and calls notifyNextOfKeen().
 */
public abstract class InterruptibleTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(InterruptibleTask.class);

    private volatile boolean stopRequested;
    private volatile Thread runner;
    private long idleMillis;
    private HealthMonitor healthMonitor;

    /**
     * Sets the sleep of idle() and the monitor the loop reports to.
     */
    protected void init(int idleMillis, HealthMonitor healthMonitor) {
        this.idleMillis = idleMillis;
        this.healthMonitor = healthMonitor;
    }

    protected abstract void doOnce() throws InterruptedException;

    protected void idle() throws InterruptedException {
        idle(idleMillis);
    }

    protected void idle(long millis) throws InterruptedException {
        if (millis > 0) {
            Thread.sleep(millis);
        }
    }

    /**
     * Ends the loop after the current pass, waking the task if it is idle.
     */
    public void pleaseStop() {
        stopRequested = true;
        Thread thread = runner;
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    /**
     * Called when the loop ends with an error it cannot survive. By default the HealthMonitor is
     * told that the task failed.
     */
    protected void notifyNextOfKeen() {
        if (healthMonitor != null) {
            healthMonitor.failed(this);
        }
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        LOG.info("{} started", name());
        try {
            while (!stopRequested) {
                if (healthMonitor != null) {
                    healthMonitor.beat(this);
                }
                try {
                    doOnce();
                } catch (InterruptedException e) {
                    if (!stopRequested) {
                        LOG.warn("{} interrupted without a stop request", name());
                    }
                } catch (Exception e) {
                    LOG.error(name() + " failed a pass, going on", e);
                }
            }
            LOG.info("{} stopped", name());
        } catch (Error e) {
            LOG.error(name() + " ended by an error", e);
            notifyNextOfKeen();
            throw e;
        } finally {
            if (healthMonitor != null) {
                healthMonitor.ended(this);
            }
            runner = null;
        }
    }

    private String name() {
        return getClass().getName();
    }
}
