/*
 * State for the Active collector mode; on entry it drains the context's queue of application event
 * messages and handles each one through the inherited request dispatch.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.messages.ApplicationEventsMessage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * state corresponding to the {@link com.evvirex.common.model.agent.AgentConfigurationMode#Active} mode
 */
public class ReadyState extends DataCollectorModeState {

    private static Logger LOG = LoggerFactory.getLogger(ReadyState.class);

    public ReadyState( ) {
        super(State.Type.Ready);
    }

    @Override
    public void onEnter(DataCollectorContext dataCollectorContext, State previousState) {
        //if upgrading from disabled or stopped mode - need to flush all last event messages received (additional messages may be received after suspension message)
    	LOG.trace("Enter onEnter()::");
        flushApplicationEventMsg(dataCollectorContext);
        LOG.trace("Exit onEnter()::");
    }

    /**
     * Two catch levels contain failures. An exception from one message is logged and the loop goes
     * on to the next, while a failure in draining itself is logged and ends the flush. The state
     * each handleRequest call returns is not used here. Example: with three queued messages where
     * the second throws, the first and third are still handled.
     */
    private void flushApplicationEventMsg(DataCollectorContext dataCollectorContext) {
        LOG.trace("Enter flushApplicationEventMsg()::");
        try{
            List<ApplicationEventsMessage> applicationEventsMessages = dataCollectorContext.drainApplicationEventMessageQueue();
            for(ApplicationEventsMessage applicationEventsMessage : applicationEventsMessages) {
            	try {
            		handleRequest(dataCollectorContext,applicationEventsMessage);
            	} catch (Exception e) {
            		LOG.error("failed to handle queued application event", e);
            	}
            }

        }catch (Exception e){
            LOG.error("failed to flush queued application events", e);
        }
        LOG.trace("Exit flushApplicationEventMsg()::");
    }
    
	@Override
	public void onExit(DataCollectorContext dataCollectorContext) {

	}


}
