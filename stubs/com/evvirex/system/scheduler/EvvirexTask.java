/* Stand-in for the platform's EvvirexTask: a named unit of work that the Scheduler runs, with a time limit per run (written from its callers). */
package com.evvirex.system.scheduler;

import com.evvirex.system.kpi.KpiModule;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;

public abstract class EvvirexTask {

    private final KpiModule module;
    private final String name;
    private final Level level;

    public EvvirexTask(KpiModule module, String name) {
        this(module, name, Level.DEBUG);
    }

    /**
     * The start and end of each run are logged at the given level.
     */
    public EvvirexTask(KpiModule module, String name, Level level) {
        this.module = module;
        this.name = name;
        this.level = level;
    }

    public abstract void run_internal();

    /**
     * How long one run may take, in the given unit; 0 for no limit. A run that takes longer makes
     * its ScheduledEvvirexTask unhealthy.
     */
    protected abstract long getTimeout(TimeUnit unit);

    Level getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return module + ":" + name;
    }
}
