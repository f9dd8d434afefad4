/*
 * Waits for the reply that carries the agent's global endpoint ID. On that reply it registers the
 * ID with TcpAgentManager and disconnects any other context already bound to it. It then either
 * queues a redirect to another EPM, or identifies the agent and moves on to
 * CommConnectionEstablishedState. Reports and log messages that arrive meanwhile are ignored and
 * keep this state, and any other message raises IllegalMessageException.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.common.model.agent.NEXT_EXPECTED_AGENT_STATUS;
import com.evvirex.epm.comm.messages.IncomingLogMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.OutgoingAgentIdentificationMessage;
import com.evvirex.epm.comm.messages.OutgoingRedirectMessage;
import com.evvirex.epm.events.AgentPermanentShutdownEvent;
import com.evvirex.epm.events.TcpAgentCommConnectedEvent;
import com.evvirex.epm.events.TcpAgentCommDisconnectionRequestEvent;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AwaitingEPIDState extends State {
	private static final Logger logger = Logger.getLogger(AwaitingEPIDState.class);
	
	public AwaitingEPIDState(TcpAgentContext context) {
		super(context);
	}

	@Override
	public State event(Object msg) throws StateMachineException, IOException {
		// If the context is gone there is nothing to drive, so no next state is returned.
		TcpAgentContext context = agentContext.get();
		
		if (context == null) {
			return null;
		}

		if (msg instanceof NewEPMessage.GetEpIdResponse) {
			NewEPMessage.GetEpIdResponse response = (NewEPMessage.GetEpIdResponse) msg;
			
			// A non-null result is a different context already holding this EP ID; it is told to
			// disconnect so only the current connection keeps the ID.
			TcpAgentContext sameEPContext = TcpAgentManager.getInstance().newGlobalID(context, response.getEpId());
			if (sameEPContext != null) {
				sameEPContext.handle(new TcpAgentCommDisconnectionRequestEvent(true, false));
			}
			
			// A null redirect target means this EPM keeps the agent.
			if (response.redirect2EPM == null) {
				return handleAgentConnection(context, response);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("received a NewEPMessage.Response message. agent should redirect to " + response.redirect2EPM);
			}

			// After the redirect is queued, the state returns null instead of moving to a
			// connected state.
			OutgoingRedirectMessage omsg = new OutgoingRedirectMessage(context.getLocalAgentID(), response.redirect2EPM, this);
			context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

			return null;
		}
		
		if (msg instanceof IncomingReportMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a report from local EPID " + ((IncomingReportMessage) msg).getEPID() + " even though waiting for a new EPID");
			}
			return this;
		}

		if (msg instanceof IncomingLogMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a log message from local EPID " + ((IncomingLogMessage) msg).getEPID() + " even though waiting for a new EPID");
			}
			return this;
		}

		throw new IllegalMessageException(this, msg);
	}

	private State handleAgentConnection(TcpAgentContext context, NewEPMessage.GetEpIdResponse response) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("received a NewEPMessage.Response message. no redirect required");
		}

		// Stored first because both the shutdown check and the next expected status below read it
		// from the context.
		context.setOldAgentState(response.getAgentState());
		
		// On the shutdown path no identification message and no connected event are sent, yet the
		// state still becomes CommConnectionEstablishedState.
		if(isOldAgentMustBeDisable(context)){
			logger.info("requesting permanent shutdown of Agent " + context.getStringizedID());
			context.getEndpointManager().getEventManager().handle(new AgentPermanentShutdownEvent(context.getEpID()));
			return new CommConnectionEstablishedState(context);
		}
		
		// The next expected status is derived from the old agent state just stored, which may be
		// null.
		OutgoingAgentIdentificationMessage omsg = new OutgoingAgentIdentificationMessage(context.getLocalAgentID(), response.getEpId(), NEXT_EXPECTED_AGENT_STATUS.getNextExpectedAgentStatusByAgentMode(context.getOldAgentState()));

		context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

		// The connected event is raised only after the identification message is queued, and the
		// connection mode comes from the agent's manager entry.
		context.getEndpointManager().getEventManager().handle(new TcpAgentCommConnectedEvent(context, System.currentTimeMillis(), TcpAgentManager.getInstance().getByAgentContext(context).getConnectionMode()));

		return new CommConnectionEstablishedState(context);
	}

	/**
	 * True only when the old state and the agent version are both known, the version is below
	 * VERSION5_5, and the stored configuration mode is Disabled; any null yields false, so the
	 * agent is identified normally.
	 */
	private boolean isOldAgentMustBeDisable(TcpAgentContext context) {
		return (context.getOldAgentState()!= null && context.getAgentVersion()!= null
				&& context.getAgentVersion().isSmaller(KnownNames.AGENT_VERSION.VERSION5_5) && 
				context.getOldAgentState().getAgentConfigurationMode().equals(AgentConfigurationMode.Disabled));
	}

}
