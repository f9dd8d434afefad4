/*
 * Keeps data collector contexts in a shared cache and decides how a new context is built when a
 * collector first shows up. Lookups and context creation take the read lock, while periodic
 * eviction and stats collection take the write lock, so those two shut out every other cache
 * access done here. In B2C mode a capping policy can refuse a connection, which yields a stopped
 * context that is never cached; in enterprise mode every new context is cached. Connect and
 * disconnect events from the event bus feed per-collector counters. The setters must all run
 * before init, because init uses the event bus, scheduler and cache configuration.
 */
package com.evvirex.mdg.dc;

import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.mdg.DeviceContext;
import com.evvirex.mdg.DeviceContextManager;
import com.evvirex.mdg.MobileStats;
import com.evvirex.mdg.MobileStatsType;
import com.evvirex.mdg.OperationalConfiguration;
import com.evvirex.mdg.datacapping.DataCollectorCappingPolicy;
import com.evvirex.mdg.dc.fsm.State;
import com.evvirex.mdg.dc.fsm.StateFactory;
import com.evvirex.mdg.dc.messages.DataCollectorResponseBuilder;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class MobileDataCollectorManager implements DataCollectorManager, IStatsReporter {

    private static Logger LOG = LoggerFactory.getLogger(MobileDataCollectorManager.class);

    private DeviceContextManager mobileDeviceContextManager;
    private StateFactory stateFactory;
    /**
     * Every lock call in this class is paired with an unlock in a finally block, so a failing
     * cache call cannot leave the lock held.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private DataCollectorContextCache dataCollectorContextCache;
    private DataCollectorResponseBuilder dataCollectorResponseBuilder;
    private OperationalConfiguration configuration;
    private DataCollectorCappingPolicy dataCollectorCappingPolicy;
    private Scheduler scheduler;
    private EventBus mdgEventBus;
    private MobileStats mobileStats;

    @Required
    public void setMobileStats(MobileStats mobileStats) {
        this.mobileStats = mobileStats;
    }

    @Required
    public void setMdgEventBus(EventBus mdgEventBus) {
        this.mdgEventBus = mdgEventBus;
    }

    @Required
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Required
    public void setConfiguration(OperationalConfiguration configuration) {
        this.configuration = configuration;
    }

    @Required
    public void setDataCollectorContextCache(DataCollectorContextCache dataCollectorContextCache) {
        this.dataCollectorContextCache = dataCollectorContextCache;
    }


    @Required
    public void setMobileDeviceContextManager(DeviceContextManager mobileDeviceContextManager) {
        this.mobileDeviceContextManager = mobileDeviceContextManager;
    }

    @Required
    public void setStateFactory(StateFactory stateFactory) {
        this.stateFactory = stateFactory;
    }

    @Required
    public void setDataCollectorResponseBuilder(DataCollectorResponseBuilder dataCollectorResponseBuilder) {
        this.dataCollectorResponseBuilder = dataCollectorResponseBuilder;
    }

    /**
     * The registry is not stored; the only effect is registering this object so report() is called
     * every 5 minutes and written to the MDG stats logger.
     */
    @Required
    public void setStatsReporterRegistry(StatsReporterRegistry reporterRegistry) {
        reporterRegistry.registerReporter(this, 5L, TimeUnit.MINUTES, MobileStats.MDG_STATS_LOGGER);
    }

    @Required
    public void setDataCollectorCappingPolicy(DataCollectorCappingPolicy dataCollectorCappingPolicy) {
        this.dataCollectorCappingPolicy = dataCollectorCappingPolicy;
    }

    /**
     * Registers the event handlers first, then starts eviction, which uses the interval read from
     * the cache configuration.
     */
    public void init()
    {
        // Guava dispatches by parameter type, so each of the two handlers gets only its
        // own event class.
        mdgEventBus.register(this);
        scheduleMonitoringTask();
    }

    @Subscribe
    public void onDataCollectorAddedEvent(DataCollectorAddedEvent event)
    {
        // Each connect event adds exactly one to the connect counter for that collector key.
        mobileStats.reportValue(event.getDataCollectorKey(), MobileStatsType.DATA_COLLECTOR_CONNECT, 1L);
    }

    @Subscribe
    public void onDataCollectorRemovedEvent(DataCollectorRemovedEvent event)
    {
        // A disconnect adds one disconnection and also records the request count and reporting
        // duration (in seconds) carried by the event.
        mobileStats.reportValue(event.getDataCollectorKey(), MobileStatsType.DATA_COLLECTOR_DISCONNECTION, 1L);
        mobileStats.reportValue(event.getDataCollectorKey(), MobileStatsType.DATA_COLLECTOR_SENT_REQ, event.getNumOfRequest());
        mobileStats.reportValue(event.getDataCollectorKey(), MobileStatsType.DATA_COLLECTOR_REPORTING_TIME, event.getReportDurationInSec());
    }

    private void scheduleMonitoringTask() {
        int monitoringIntervalInSeconds =  dataCollectorContextCache.getCacheConfiguration().getMonitoringIntervalInSeconds();
        LOG.info("init cache monitoring with interval of [{}] seconds", monitoringIntervalInSeconds);
        // The same interval is passed as both the initial delay and the repeat delay, so nothing
        // is evicted before one full interval has passed after init.
        scheduler.scheduleWithFixedDelay(new EvvirexTask(KpiModule.EPM, "DataCollectorCacheEvict", Level.INFO) {
            @Override
            public void run_internal() {
                // Eviction holds the write lock, so no lookup or creation can see the cache while
                // entries are being removed.
                writeLock();
                try {
                    dataCollectorContextCache.evict();
                } catch (Exception e) {
                    // The exception is logged and not rethrown from run_internal.
                    LOG.error("erorr in evicting cache", e);
                } finally {
                    writeUnlock();
                }
            }

            @Override
            protected long getTimeout(TimeUnit unit) {
                return 0;
            }
        }, monitoringIntervalInSeconds, monitoringIntervalInSeconds, TimeUnit.SECONDS);
    }

    @Override
    public List<DataCollectorContext> getDataCollectorContextsByDeviceId(String deviceId) {
        readLock();

        try {
            // The list comes back after the read lock is released, so callers use it without
            // holding the lock.
            return this.dataCollectorContextCache.getCollectorsForDevice(deviceId);
        } finally {
            readUnlock();
        }
    }

    @Override
    public List<DataCollectorContext> getDataCollectorContextsByDeviceId(int accountId, String deviceId) {
        List<DataCollectorContext> dataCollectorContexts = getDataCollectorContextsByDeviceId(deviceId);
        // Edits the list from the one-argument overload in place, outside the lock; for account 7
        // only contexts whose key account id is 7 remain.
        dataCollectorContexts.removeIf(dataCollectorContext -> dataCollectorContext.getKey().getAccountId() != accountId);
        return dataCollectorContexts;
    }

    private void readLock() {
        rwLock.readLock().lock();
    }

    @Override
    public StatsReport report() {

        DataCollectorContextCache.CacheStats cacheStats = getCacheStats();
        // With zero devices in the cache, null is returned in place of a report.
        if (cacheStats.getDeviceCount() == 0) {
            return null;
        }

        return cacheStats.getStatsReport();
    }

    private DataCollectorContextCache.CacheStats getCacheStats() {
        // Stats are gathered under the write lock, giving getCacheStats exclusive access to the
        // cache while it counts.
        writeLock();
        DataCollectorContextCache.CacheStats cacheStats = null;
        try {
            cacheStats = dataCollectorContextCache.getCacheStats();
        } finally {
            writeUnlock();
        }
        return cacheStats;
    }

    @Override
    public DataCollectorContext findDataCollectorContext(DataCollectorKey dataCollectorKey) {
        LOG.trace("Enter findDataCollectorContext():: {}", dataCollectorKey);

        readLock();

        try {
            // The result can be null; the request handler treats null as a signal to call
            // createDataCollectorContext.
            DataCollectorContext dataCollectorContext = this.dataCollectorContextCache.getDataCollectorContext(dataCollectorKey);
            LOG.trace("Exit findDataCollectorContext():: {}", dataCollectorContext);

            return dataCollectorContext;
        } finally {
            readUnlock();
        }

    }

    @Override
    public DataCollectorContext createDataCollectorContext(DataCollectorKey dataCollectorKey) {
        LOG.trace("Enter createDataCollectorContext():: {}", dataCollectorKey);

        DataCollectorContext collectorContext = null;
        // Creation shares the read lock with lookups, which keeps eviction out while a new context
        // is built and put into the cache.
        readLock();
        try {
            if (configuration.isB2CMode()) {
                collectorContext = createB2CDataCollectorContext(dataCollectorKey);
            } else {
                collectorContext = createEnterpriseDataCollectorContext(dataCollectorKey);
            }
        }finally {
            readUnlock();
        }
        LOG.trace("Exit createDataCollectorContext():: {}", collectorContext);
        return collectorContext;
    }

    private DataCollectorContext createB2CDataCollectorContext(DataCollectorKey dataCollectorKey) {
        LOG.trace("Enter createB2CDataCollectorContext():: dataCollectorKey [{}]", dataCollectorKey);

        // The capping policy alone decides acceptance; the rest of the method only builds the
        // context that matches this answer.
        boolean accept = dataCollectorCappingPolicy.canAcceptNewConnection(dataCollectorKey);
        if (LOG.isDebugEnabled()) {
            LOG.debug("new connection request accepted [{}] for [{}]", accept, dataCollectorKey);
        }

        DataCollectorContext dataCollectorContext = null;
        if (accept) {
            AgentConfigurationMode dataCollectorMode = AgentConfigurationMode.Active;
            DeviceContext deviceContext = mobileDeviceContextManager.getDeviceContextByDeviceId(dataCollectorKey.getAccountId(), dataCollectorKey.getDeviceId());
            // The key's account id is written onto the device context, replacing whatever account
            // id it held.
            deviceContext.setAccountId(dataCollectorKey.getAccountId());
            State initialState = stateFactory.getState(State.Type.AwaitingDeviceRegistration);
            dataCollectorContext = new DataCollectorContext(dataCollectorKey, deviceContext, dataCollectorMode, initialState, dataCollectorResponseBuilder);
            // Only accepted contexts are cached, so later requests with this key are found by
            // findDataCollectorContext.
            this.dataCollectorContextCache.putDataCollectorContext(dataCollectorKey, dataCollectorContext);

            // If the device has already registered, the collector is notified at once instead of
            // staying in AwaitingDeviceRegistration.
            if (deviceContext.getState().equals(DeviceContext.State.Registered)) {
                LOG.info("device context [{}] is registered , notifying dataCollector", deviceContext);
                dataCollectorContext.handleDeviceContextEndpointCreation(true);
            }
        } else {
            // rejected connections get a stopped, uncached context
            DeviceContext deviceContext = new DeviceContext(dataCollectorKey.getAccountId(), dataCollectorKey.getDeviceId());
            State initialState = stateFactory.getState(State.Type.Rejected);
            dataCollectorContext = new DataCollectorContext(dataCollectorKey, deviceContext, AgentConfigurationMode.Stopped, initialState, dataCollectorResponseBuilder);
            // Because this context is not cached, the next request with the same key finds nothing
            // and asks the capping policy again, adding another reject count if refused again.
            mobileStats.reportValue(dataCollectorKey, MobileStatsType.DATA_COLLECTOR_DATA_CAPPING_REJECT,  1L);
        }

        LOG.trace("Exit createDataCollectorContext():: {}", dataCollectorContext);
        return dataCollectorContext;

    }

    /**
     * Same steps as the accepted B2C path but with no capping check, and the context is built
     * without an explicit configuration mode.
     */
    private DataCollectorContext createEnterpriseDataCollectorContext(DataCollectorKey dataCollectorKey) {
        LOG.info("Enter createEnterpriseDataCollectorContext():: {}", dataCollectorKey);

        DeviceContext deviceContext = mobileDeviceContextManager.getDeviceContextByDeviceId(dataCollectorKey.getAccountId(), dataCollectorKey.getDeviceId());
        deviceContext.setAccountId(dataCollectorKey.getAccountId());
        State initialState = stateFactory.getState(State.Type.AwaitingDeviceRegistration);
        DataCollectorContext dataCollectorContext = new DataCollectorContext(dataCollectorKey, deviceContext, initialState, dataCollectorResponseBuilder);
        this.dataCollectorContextCache.putDataCollectorContext(dataCollectorKey, dataCollectorContext);

        if (deviceContext.getState().equals(DeviceContext.State.Registered)) {
            LOG.info("device context [{}] is registered , notifying dataCollector", deviceContext);
            dataCollectorContext.handleDeviceContextEndpointCreation(true);
        }

        LOG.trace("Exit createEnterpriseDataCollectorContext():: {}", dataCollectorContext);
        return dataCollectorContext;
    }

    private void writeUnlock() {
        rwLock.writeLock().unlock();
    }

    private void writeLock() {
        rwLock.writeLock().lock();
    }

    private void readUnlock() {
        rwLock.readLock().unlock();
    }
}
