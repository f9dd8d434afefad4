package com.evvirex.mdg;

import com.evvirex.common.model.sysconfig.configuration.ConfigurationMappedObject;
import com.evvirex.epm.core.ContextCache;
import com.evvirex.epm.core.ContextCacheMonitor;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Monitored device cache.
 */
public class MonitoredDeviceContextCache extends ContextCache<DeviceContext, String> {

    private static Logger LOG = LoggerFactory.getLogger(MonitoredDeviceContextCache.class);

    // Cache configuration
    private CacheConfiguration cacheConfiguration;

    // Eviction event bus
    private EventBus eventBus;

    @Required
    public void setCacheConfiguration(CacheConfiguration cacheConfiguration) {
        this.cacheConfiguration = cacheConfiguration;
    }

    /**
     * The monitor is not kept. It is started against this cache as soon as it is injected.
     */
    @Required
    public void setCacheMonitor(ContextCacheMonitor cacheMonitor) {
        cacheMonitor.start(this);
    }

    public CacheConfiguration getCacheConfiguration() {
        return cacheConfiguration;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void removeByContext(DeviceContext deviceContext) {
        // The context is removed under both its account and device id key and its endpoint id, so
        // no entry remains reachable by either key.
        super.removeByContextKey(DeviceContext.contextKey(deviceContext.getAccountId(), deviceContext.getDeviceId()));
        super.removeByEndPointId(deviceContext.getEpID());

        // a device context have been removed from cache.
        // need to notify all that this context is no longer monitored.
        eventBus.post(new DeviceContextEvictedFromCacheEvent(deviceContext.getDeviceId()));
    }

    @GRObjectMapped
    public static class CacheConfiguration extends ConfigurationMappedObject {

        /**
         * The root path for the configuration fields, which are given relative to it.
         */
        public CacheConfiguration() {
            super("/evvirex");
        }

        @GRField("mobile/dc/data_collector_cache/monitorIntervalSeconds")
        private int monitorIntervalSeconds;

        public int getMonitorIntervalSeconds() {
            return monitorIntervalSeconds;
        }

    }
}
