/*
 * Reports to EpmServices that an agent asked to stop itself. It mirrors the self-disable consumer:
 * an IncomingAgentStopRequestMessage becomes a ChangeAgentOperationalParametersMessage setting
 * SelfStopped for that single endpoint ID. The message is sent through the async communication
 * handler obtained in init, which therefore has to run before handle.
 */
package com.evvirex.epm.consumers.epmcontrol;

import com.evvirex.common.messages.epmservices.ChangeAgentOperationalParametersMessage;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.epm.comm.messages.IncomingAgentStopRequestMessage;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.log4j.Logger;

public class AgentSelfStopEventConsumer implements EventConsumer {
    private static final Logger logger = Logger.getLogger(AgentSelfStopEventConsumer.class);

    /**
     * Null until init runs, so this consumer must not receive events before init.
     */
    private AsyncCommHandler asyncCommHandler;

    // we will listen to these events here
	@Override
	public Class[] getInterest() {
		return new Class[]{
				IncomingAgentStopRequestMessage.class
		};
	}

	@Override
	public void start() {
		logger.info("starting AgentSelfStopEventConsumer...");
	}
	
	@Override
	public void init(EventManager eventManager) {
		asyncCommHandler = eventManager.getEndpointManager().getAsyncCommHandler();
	}
	
	@Override
	public void stop() {
		logger.info("stopping AgentSelfStopEventConsumer...");
	}

	@Override
	public void handle(Event o) {
		// Only this message type is registered in getInterest, so any other event reaching handle
		// is ignored.
		if (o instanceof IncomingAgentStopRequestMessage) {
			IncomingAgentStopRequestMessage event= (IncomingAgentStopRequestMessage)o;
			if (logger.isDebugEnabled()) {
				logger.debug("Forwarding ChangeAgentModeMessage from Ep #" + event.getEPID() + "to EpmServices");
			}
			// Wraps the lone endpoint ID in a one-element set, the form the state-change message
			// takes.
			Set<Integer> epIds = Sets.newHashSet(event.getEPID());
			// The SelfStopped state is the only difference from the self-disable consumer; the two
			// trailing arguments are passed as null.
			ChangeAgentOperationalParametersMessage message = new ChangeAgentOperationalParametersMessage(epIds, AgentState.SelfStopped, 
                    null, null);
            asyncCommHandler.sendRequestNoWait(message);
		}
	}
}
