/*
 * State for the Stopped collector mode; on entry it empties the context's queue of application
 * event messages.
 */
package com.evvirex.mdg.dc.fsm;

import com.evvirex.mdg.dc.DataCollectorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * state corresponding to the {@link com.evvirex.common.model.agent.AgentConfigurationMode#Stopped} mode
 */
public class StoppedState extends DataCollectorModeState {

    private static Logger LOG = LoggerFactory.getLogger(StoppedState.class);

    public StoppedState() {
        super(State.Type.Stopped);
    }
    
    @Override
    public void onEnter(DataCollectorContext dataCollectorContext, State previousState) {
        LOG.trace("Enter onEnter()::");
        // The drained list is thrown away, so messages queued before entry are dropped; only those
        // queued afterwards are left for ReadyState to replay.
        dataCollectorContext.drainApplicationEventMessageQueue();
        LOG.trace("Exit onEnter()::");
    }

	@Override
	public void onExit(DataCollectorContext dataCollectorContext) {
		
		
	}
    

}
