/* Stand-in for the platform's HealthMonitor: watches the InterruptibleTasks that report to it (written from its callers). */
package com.evvirex.system.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Healthy while no task has failed and every running task has passed through its loop within
 * the last few minutes.
 */
public class HealthMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(HealthMonitor.class);
    private static final long STALL_LIMIT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private final Map<InterruptibleTask, Long> lastBeats = new ConcurrentHashMap<InterruptibleTask, Long>();
    private volatile String failure;

    public boolean isHealthy() {
        if (failure != null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<InterruptibleTask, Long> beat : lastBeats.entrySet()) {
            if (now - beat.getValue() > STALL_LIMIT_MILLIS) {
                LOG.warn("task {} has not completed a loop for {} ms", beat.getKey().getClass().getName(), now - beat.getValue());
                return false;
            }
        }
        return true;
    }

    void beat(InterruptibleTask task) {
        lastBeats.put(task, System.currentTimeMillis());
    }

    void ended(InterruptibleTask task) {
        lastBeats.remove(task);
    }

    void failed(InterruptibleTask task) {
        failure = task.getClass().getName();
        LOG.error("task {} failed, the process is no longer healthy", failure);
    }
}
