/*
 * Periodically scans the HTTP agent context cache and disconnects agents that have been quiet for
 * longer than the configured inactivity limit. start schedules validateCache on a one-thread
 * scheduled pool that is registered with the thread pool manager. Each pass takes the cache write
 * lock, sends a disconnect event into the state machine of each stale context, and then removes
 * that context from the cache. The scan interval and the inactivity limit both come from the
 * configuration object, which must be set before start is called.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.core.ContextCacheMonitor;
import com.evvirex.epm.httpagent.fsm.events.HttpAgentCommDisconnect;
import com.evvirex.system.threads.ThreadPoolsManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentContextCachePeriodicalMonitor implements ContextCacheMonitor<HttpAgentContextCache> {
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentContextCachePeriodicalMonitor.class);
    private ScheduledExecutorService executorService;
    private HttpAgentContextCache monitoredCache;
    private CachePeriodicalMonitorConfiguration cachePeriodicalMonitorConfiguration;

    public void setCachePeriodicalMonitorConfiguration(CachePeriodicalMonitorConfiguration cachePeriodicalMonitorConfiguration) {
        this.cachePeriodicalMonitorConfiguration = cachePeriodicalMonitorConfiguration;
    }

    @Override
    public void start(HttpAgentContextCache cache) {
        LOG.info("Enter start():: cache is monitored every {} seconds ", cachePeriodicalMonitorConfiguration.getMonitorIntervalForDisconnectAgents());
        monitoredCache =cache;
        // An interval of zero or below schedules nothing, so this monitor then never evicts stale
        // contexts.
        if (cachePeriodicalMonitorConfiguration.getMonitorIntervalForDisconnectAgents() > 0) {
            executorService = (ScheduledExecutorService) ThreadPoolsManager.getInstance().register(getClass(), Executors.newScheduledThreadPool(1));

            // With a fixed delay, each pass starts one interval after the previous pass ends, and
            // the first pass waits one full interval. A slow pass pushes later passes back rather
            // than overlapping them.
            executorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    validateCache();
                }
            }, cachePeriodicalMonitorConfiguration.getMonitorIntervalForDisconnectAgents(), cachePeriodicalMonitorConfiguration.getMonitorIntervalForDisconnectAgents(), TimeUnit.SECONDS);
        } else {
            LOG.warn("No cache monitoring will be done since monitoring interval is zero!!!! ");
        }
        LOG.trace("Exit start()::");
    }


    private void validateCache() {
        LOG.trace("Enter validateCache()::");
        // The write lock keeps other cache users out while contexts are disconnected and removed.
        monitoredCache.writeLock();
        try{
            List<HttpAgentContext> agentContexts =monitoredCache.getAllContexts();
            LOG.debug("Got {} http agent context in cache to validate",agentContexts.size());
            for (HttpAgentContext agentContext : agentContexts) {
                if (shouldDisconnectAgent(agentContext)) {
                    LOG.info("Agent did not report for the last for [{}] seconds , Invoking disconnect process , agentContext[{}]", cachePeriodicalMonitorConfiguration.getInactivityInSecondsTimeForDisconnect(), agentContext);
                    // The disconnect goes through the context's own lock and state machine before
                    // the context is removed from the cache.
                    agentContext.handle(new HttpAgentCommDisconnect());
                    monitoredCache.removeByContext(agentContext);
                }
            }
            LOG.debug("Number of  context in cache after validation {}",monitoredCache.size());
        }catch (Exception e){
            LOG.error("Error in validating cache",e);
        }finally{
            monitoredCache.writeUnlock();
        }
        LOG.trace("Exit validateCache()::");
    }

    private boolean shouldDisconnectAgent(HttpAgentContext agentContext) {
        // The comparison is strict. With a 300 s limit the cutoff is 300000 ms: an agent last seen
        // 300001 ms ago is disconnected, but one seen exactly 300000 ms ago is not.
        return (System.currentTimeMillis() -agentContext.getLastRequestTimestamp() > TimeUnit.SECONDS.toMillis(cachePeriodicalMonitorConfiguration.getInactivityInSecondsTimeForDisconnect()));
    }

    /**
     * Both values are in seconds. The monitor reads them again on every pass and at start, so
     * values changed in place take effect on the next read.
     */
    public interface CachePeriodicalMonitorConfiguration {
        int getInactivityInSecondsTimeForDisconnect();
        int getMonitorIntervalForDisconnectAgents();
    }
}
