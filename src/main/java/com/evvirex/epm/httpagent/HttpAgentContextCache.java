/*
 * This is the context cache for HTTP agents, keyed by identifying attributes and also indexed by
 * endpoint id, and it starts its inactivity monitor as soon as the monitor is injected.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.core.ContextCache;
import com.evvirex.epm.core.ContextCacheMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class HttpAgentContextCache extends ContextCache<HttpAgentContext,IdentifyingAttributes>  {
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentContextCache.class);
    private ContextCacheMonitor<HttpAgentContextCache> cacheMonitor;

    @Required
    public void setCacheMonitor(ContextCacheMonitor<HttpAgentContextCache> cacheMonitor) {
        this.cacheMonitor = cacheMonitor;
        cacheMonitor.start(this);
    }

    @Override
    public void removeByContext(HttpAgentContext agentContext) {
        LOG.trace("Enter removeByContext():: [{}]",agentContext);
        super.removeByContextKey(agentContext.getAgentIdentifyingAttributes());
        super.removeByEndPointId(agentContext.getEpID());
        LOG.trace("Exit removeByContext()::");
    }
}
