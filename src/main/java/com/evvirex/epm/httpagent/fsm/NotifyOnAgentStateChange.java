/*
 * Acts as an after-enter hook for the agent state machine. On each call it publishes an
 * HttpAgentStateChangeEvent for the context, and it writes the previous state and the triggering
 * event only to the trace log.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.AfterEnterAction;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.HttpAgentStateChangeEvent;
import com.evvirex.epm.httpagent.HttpAgentContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyOnAgentStateChange implements AfterEnterAction<HttpAgentContextState, HttpAgentContext> {
    private static Logger LOG = LoggerFactory.getLogger(NotifyOnAgentStateChange.class);

    private EventManager eventManager;

    public NotifyOnAgentStateChange(EventManager eventManager) {
        this.eventManager = eventManager;
    }


    @Override
    public void afterEnter(HttpAgentContextState previousState, HttpAgentContext context, Object event) {
        // The guard skips the trace call entirely unless trace logging is enabled.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter afterEnter()::previousState[{}], context[{}] , event[{}]",previousState,context,event);
        }

        LOG.info("sending HttpAgentStateChangeEvent for context[{}]",context);
        eventManager.handle(new HttpAgentStateChangeEvent(context));
    }
}
