/*
 * Owns the per-connection vCenter contexts for this machine and keeps them in step with
 * configuration calls and event-bus requests. startMonitors and updateConnectionsConfiguration
 * add, reconfigure or destroy contexts, updateConfiguration pushes new settings to every context,
 * and the subscribed handlers stop, restart or connect an existing context by name. A scheduled
 * task periodically asks each context to check its monitoring tasks; it is scheduled when a
 * connections update leaves at least one context, and it is cancelled when none remain or on
 * shutdown. All reads and changes of the context map happen under one lock, which also keeps the
 * health check from overlapping configuration changes.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.common.model.sysconfig.configuration.VCenterConfig;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.platforminvoker.PlatformEnvironmentProperties;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.ScheduledEvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.vdi.vcenter.config.DCConfiguration;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one context per connection name. Subclasses supply the contexts through createVCenter. Map
 * access goes through the lock.
 */
public abstract class VCenterManager {

    private static final Logger LOG = LoggerFactory.getLogger(VCenterManager.class);

    /**
     * Keyed by connection name; as a plain HashMap it relies on the lock, because it is reached
     * from event-bus handlers, the scheduler thread and configuration callers.
     */
    private Map<String, VCenterContext> vCenterMonitors = new HashMap<>();
    private EventBus eventBus;
    private DCConfiguration dcConfiguration;
    /**
     * Guards the map and the health-check task field; every acquireLock is paired with releaseLock
     * in a finally block.
     */
    private Lock lock = new ReentrantLock();
    private Scheduler scheduler;
    /**
     * Null while no health check is scheduled; the null check in startContextHealthCheckTask keeps
     * it from being scheduled twice.
     */
    private ScheduledEvvirexTask vCenterContextHealthCheckTask;

    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
        // Registering makes the @Subscribe handlers receive BasicVCenterContextRequest and
        // CreateConnectionRequest posts; without this call no request reaches this manager.
        this.eventBus.register(this);
    }

    /**
     * Caller must hold the lock; returns null for an unknown name.
     */
    private VCenterContext getContextByName(String contextName) {
        return vCenterMonitors.get(contextName);
    }

    @Subscribe
    public void handleBasicVCenterContextRequest(BasicVCenterContextRequest request) {
        LOG.info("Enter handleBasicVCenterContextRequest():: {}", request);

        acquireLock();

        try {
            VCenterContext vCenterContext = getContextByName(request.getContextName());
            if (vCenterContext == null) {
                LOG.info("not handling vcenter context request {} since context does not exist", request);
                // Returning inside try still runs the finally that releases the lock; only the
                // exit log is skipped.
                return;
            }

            // Only Stop and Restart act; any other request type leaves the context untouched.
            switch (request.getRequestType()) {
                case Stop:
                    handleStopVCenterContextRequest(vCenterContext);
                    break;
                case Restart:
                    handleRestartVCenterContextRequest(vCenterContext);
                    break;
            }
        } finally {
            releaseLock();
        }

        LOG.info("Exit handleBasicVCenterContextRequest()::");
    }

    private void handleRestartVCenterContextRequest(VCenterContext context) {
        LOG.info("Enter handleRestartVCenterContextRequest():: {}", context);

        context.restart();

        LOG.info("Exit handleRestartVCenterContextRequest()::");
    }

    private void handleStopVCenterContextRequest(VCenterContext context) {
        LOG.info("Enter handleStopVCenterContextRequest():: {}", context);

        context.stop();

        LOG.info("Exit handleStopVCenterContextRequest()::");
    }


    @Subscribe
    public void handleCreateConnectionRequest(CreateConnectionRequest request) {
        LOG.info("Enter handleCreateConnectionRequest():: [{}]", request.getContextName());

        acquireLock();
        try {
            VCenterContext vCenterContext = getContextByName(request.getContextName());
            // Requests for names not in the map are ignored, so a connection is opened only on a
            // context that configuration already created.
            if (vCenterContext != null) {
                vCenterContext.connect(request.getConnectionConfiguration());
            } else {
                LOG.info("not handling CreateConnectionRequest for context {} since context does not exist", request.getContextName());
            }
        } finally {
            releaseLock();
        }
        LOG.info("Exit handleCreateConnectionRequest()::");
    }


    public void updateConfiguration(DCConfiguration dcConfiguration) {
        LOG.info("Enter updateConfiguration():: {}", dcConfiguration);

        // The stored configuration is what startVCenterContext hands to contexts created later;
        // existing contexts receive it through updateMonitorsConfiguration.
        this.dcConfiguration = dcConfiguration;
        updateMonitorsConfiguration(dcConfiguration);

        LOG.info("Exit updateConfiguration()::");
    }

    private void cancelContextHealthCheckTask() {
        try {
            if (vCenterContextHealthCheckTask != null) {
                LOG.info("canceling vCenterContextHealthCheckTask");
                // The task is removed from the scheduler, cancelled with interruption allowed,
                // then cleared so that a later startContextHealthCheckTask can schedule a fresh
                // one.
                boolean removedTask = Scheduler.removeTask(vCenterContextHealthCheckTask);
                LOG.info("vCenterContextHealthCheckTask removed from scheduler[{}]", removedTask);
                boolean cancel = vCenterContextHealthCheckTask.cancel(true);
                LOG.info("vCenterContextHealthCheckTask cancel [{}]", cancel);
                vCenterContextHealthCheckTask = null;
            } else {
                LOG.info("vCenterContextHealthCheckTask was not created, no need to cancel");
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so shutdown still releases the lock and
            // finishes.
            LOG.error("error in closing vCenterContextHealthCheckTask task", e);
        }

    }

    public void startMonitors(VCenterConfig vCenterConfig, DCConfiguration dcConfiguration) {
        LOG.info("Enter startMonitors():: {} , {}", vCenterConfig, dcConfiguration);

        // Must be stored before updateConnectionsConfiguration runs, because contexts started
        // there are given this configuration.
        this.dcConfiguration = dcConfiguration;

        updateConnectionsConfiguration(vCenterConfig);

        LOG.info("Exit startMonitors()::");
    }

    private void startVCenterContext(VCenterConfig.VCenterConnection connectionConfiguration) {
        LOG.info("Enter startVCenterMonitor():: {}", connectionConfiguration);

        try {
            VCenterContext vCenter = createVCenter();

            // The context is put in the map before start, so one whose start throws stays in the
            // map, still receives configuration updates and health checks, and is stopped on
            // shutdown; the error is only logged, so the remaining connections still start.
            vCenterMonitors.put(connectionConfiguration.getName(), vCenter);

            vCenter.start(connectionConfiguration, dcConfiguration);
        } catch (Exception e){
            LOG.error("Can't start VCenter Context", e);
        }

        LOG.info("Exit startVCenterMonitor()::");
    }

    private void updateMonitorsConfiguration(DCConfiguration dcConfiguration) {
        LOG.info("Enter updateMonitorsConfiguration()::");

        acquireLock();
        try {
            for (VCenterContext vCenterMonitor : vCenterMonitors.values()) {
                vCenterMonitor.updateConfiguration(dcConfiguration);
            }
        } finally {
            releaseLock();
        }

        LOG.info("Exit updateMonitorsConfiguration()::");
    }

    public void shutdown() {
        LOG.info("Enter shutdown()::");


        acquireLock();
        try {
            for (VCenterContext vCenterMonitor : vCenterMonitors.values()) {
                vCenterMonitor.stop();
            }
            // Clearing after stopping means a later connections update creates fresh contexts, and
            // the health check is cancelled because no contexts remain.
            vCenterMonitors.clear();
            cancelContextHealthCheckTask();
        } finally {
            releaseLock();
        }

        LOG.info("Exit shutdown()::");
    }

    /**
     * Called under the lock once for each newly enabled connection name; each returned context is
     * stored under that name and started with that connection.
     */
    public abstract VCenterContext createVCenter();

    public void updateConnectionsConfiguration(VCenterConfig vCenterConfig) {
        LOG.info("Enter updateConnectionsConfiguration():: {}", vCenterConfig);

        acquireLock();
        try {
            // Removal runs first, so contexts for deleted or disabled connections are destroyed
            // before the enabled list is applied.
            stopDisabledVCenterContext(vCenterConfig);

            // Only connections enabled for this machine's id are applied; an enabled connection
            // whose name is already in the map is updated in place, and any other gets a new
            // context.
            List<VCenterConfig.VCenterConnection> connectionConfigurations = vCenterConfig.getEnabledConnectionsByMachineId(PlatformEnvironmentProperties.getInstance().getMachineId());
            LOG.info("number of enabled connection for epm {}", connectionConfigurations.size());

            for (VCenterConfig.VCenterConnection connectionConfiguration : connectionConfigurations) {
                VCenterContext vCenterContext = vCenterMonitors.get(connectionConfiguration.getName());

                if (vCenterContext != null) {
                    //existing connection was modified
                    vCenterContext.updateConnectionConfiguration(connectionConfiguration);
                } else {
                    //new connection was added
                    startVCenterContext(connectionConfiguration);
                }
            }

            // Runs once the map has its final contents, e.g. if every connection was disabled the
            // map is now empty and the task is cancelled.
            updateContextHealthCheckTask();
        } finally {
            releaseLock();
        }
        LOG.info("Exit updateConnectionsConfiguration()::");
    }

    private void updateContextHealthCheckTask() {
        if (vCenterMonitors.isEmpty()) {
            cancelContextHealthCheckTask();
        } else {
            startContextHealthCheckTask();
        }
    }

    private void startContextHealthCheckTask() {
        LOG.info("Enter startContextHelthCheckTask()::");

        if (vCenterContextHealthCheckTask == null) {

            // Fixed delay: the first run starts 60 seconds after scheduling and each later run
            // starts 120 seconds after the previous one ends, so runs do not overlap.
            vCenterContextHealthCheckTask = Scheduler.scheduleWithFixedDelay(new EvvirexTask(KpiModule.EPM, "vCenterContextHealthCheckTask") {
                @Override
                protected long getTimeout(TimeUnit unit) {
                    return 0;
                }

                @Override
                public void run_internal() {
                    try {
                        // Exceptions are caught and logged here so a failing check does not
                        // propagate out of run_internal.
                        checkVCenterContextHealth();
                    } catch (Exception e) {
                        LOG.error("error in checkVCenterContexHealth", e);
                    }
                }
            }, 60, 120, TimeUnit.SECONDS);
        } else {
            LOG.info("vCenterContextHealthCheckTask is already started");
        }

        LOG.info("Exit startContextHelthCheckTask()::");
    }

    private void checkVCenterContextHealth() {
        LOG.info("Enter checkVCenterContextHealth()::");

        // Takes the same lock as configuration changes, so contexts cannot be added or removed
        // mid-check, and a check waits for any configuration update in progress.
        acquireLock();
        try {
            for (VCenterContext vCenterContext : vCenterMonitors.values()) {
                LOG.info("Checking context [{}] monitoring tasks health", vCenterContext.getContextDescription());
                vCenterContext.checkMonitoringTasksHealth();
            }
        } finally {
            releaseLock();
        }
        LOG.info("Exit checkVCenterContextHealth()::");
    }

    private void releaseLock() {
        LOG.info("releaseLock [{}]", lock);
        lock.unlock();
    }

    private void acquireLock() {
        LOG.info("acquireLock [{}]", lock);
        lock.lock();
    }

    
    private void stopDisabledVCenterContext(VCenterConfig vCenterConfig) {
        LOG.info("Enter stopDisabledVCenterContext()::");

        int machineId = PlatformEnvironmentProperties.getInstance().getMachineId();
        // An explicit iterator lets entries be dropped with iterator.remove during the walk
        // without a ConcurrentModificationException.
        Iterator<Map.Entry<String, VCenterContext>> iterator = vCenterMonitors.entrySet().iterator();
        LOG.info("Validating [{}] VCenter Connections", vCenterMonitors.size());

        while (iterator.hasNext()) {
            Map.Entry<String, VCenterContext> contextEntry = iterator.next();

            LOG.info("Checking if Connection [{}] should be removed from EPM", contextEntry.getValue());
            VCenterConfig.VCenterConnection connectionByName = vCenterConfig.getConnectionByNameAndMachineId(contextEntry.getKey(), machineId);

            // Example: the map holds A and B, and for this machine the config has A enabled and B
            // disabled or absent; B is destroyed and removed, while A stays and is later updated
            // in place.
            boolean shouldRemoveConnection = (connectionByName == null || !connectionByName.isEnabled());
            if (shouldRemoveConnection) {
                LOG.info("Removing connection [{}] from EPM", contextEntry.getKey());
                // Removed contexts are destroyed, whereas shutdown only calls stop on its
                // contexts.
                contextEntry.getValue().destroy();
                iterator.remove();
            } else {
                LOG.info("Connection [{}] should stay on EPM", contextEntry.getKey());
            }
        }

        LOG.info("Exit stopDisabledVCenterContext()::");
    }
}
