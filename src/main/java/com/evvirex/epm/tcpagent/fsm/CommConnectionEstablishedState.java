/*
 * Drives an agent whose connection is identified but not yet configured. A configuration request
 * stores the reported version, asks for the endpoint's configuration parameters and moves to
 * AwaitingEPConfigurationState. A configuration-ready event queues the configuration and moves to
 * AwaitingConfigurationErrorsState. File lists go to the incoming message consumer, log uploads go
 * to handleLogUploadMessage, and other events go to handleAgentControlMessage. Reports, tuples,
 * logs and disconnections are ignored.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.common.messages.epmservices.GetEpConfigParamsMessage;
import com.evvirex.epm.comm.messages.IncomingAgentArcTupleMessage;
import com.evvirex.epm.comm.messages.IncomingAgentDisconnectedMessage;
import com.evvirex.epm.comm.messages.IncomingAgentTupleMessage;
import com.evvirex.epm.comm.messages.IncomingConfigurationRequestMessage;
import com.evvirex.epm.comm.messages.IncomingFilesListMessage;
import com.evvirex.epm.comm.messages.IncomingLogMessage;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.IncomingTupleMessage;
import com.evvirex.epm.comm.messages.OutgoingConfigurationMessage;
import com.evvirex.epm.events.EpConfigurationReadyEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommConnectionEstablishedState extends State {
	private static final Logger logger = LoggerFactory.getLogger(CommConnectionEstablishedState.class);
			
	public CommConnectionEstablishedState(TcpAgentContext context) {
		super(context);
	}

	@Override
	public State event(Object msg) throws StateMachineException, IOException {
		TcpAgentContext context = agentContext.get();
		
		if (context == null) {
			return null;
		}

		if (msg instanceof IncomingConfigurationRequestMessage) {
			// The global ID is read from the agent's manager entry, not from the context.
			int epId = TcpAgentManager.getInstance().getByAgentContext(context).getGlobalAgentID();
			int version = ((IncomingConfigurationRequestMessage)msg).getVersion();
			logger.info("received a new configuration request from Agent. epId: G" + epId  + ", configVersion: " + version);

			
			// The agent's reported config version is recorded before the parameter request goes
			// out.
			context.setConfigId(version);
			GetEpConfigParamsMessage.Request request = new GetEpConfigParamsMessage.Request(epId);
			// The request is not awaited here; the state moves on at once.
			context.getEndpointManager().getAsyncCommHandler().sendRequestNoWait(request);
			
			return new AwaitingEPConfigurationState(context);
		}
		
		// Tested before the general Event branch, so this event never reaches
		// handleAgentControlMessage.
		if (msg instanceof EpConfigurationReadyEvent) {
			EpConfigurationReadyEvent event = (EpConfigurationReadyEvent)msg;
			logger.info("sending new configuration to EP: " + context.getStringizedID() + "," +  event.toString());
			OutgoingConfigurationMessage configMessage = new OutgoingConfigurationMessage(
					context.getLocalAgentID(),
					event.getConfigBytes(),
					event.getEpConfigParams().getConfigId(),
					event.getEnabledMonitorConfiguration(),
					event.getEnabledMonitorConfigId(),
					context.getAgentVersion());
			context.getEndpointManager().getOutgoingMessageQueue().add(configMessage);

			// Recorded after the message is queued, so the next state has the parameters that were
			// sent.
			context.setSentConfigParams(event.getEpConfigParams());
			return new AwaitingConfigurationErrorsState(context);
		}
		
		
		if (msg instanceof IncomingFilesListMessage) {
			IncomingFilesListMessage filesListMessage = (IncomingFilesListMessage) msg;
			context.getEndpointManager().getIncomingMessageConsumer().handleMessage(filesListMessage);
			return this;
		}
			
		if (msg instanceof IncomingReportMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a report from local EPID " + ((IncomingReportMessage) msg).getEPID() + " even though only comm is connected");
			}
			return this;
		}

		// Both tuple kinds are logged through the IncomingTupleMessage cast.
		if (msg instanceof IncomingAgentTupleMessage || msg instanceof IncomingAgentArcTupleMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a tuple from local EPID " + ((IncomingTupleMessage) msg).getEPID() + " even though only comm is connected");
			}
			return this;
		}

		if (msg instanceof IncomingLogMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a log message from local EPID " + ((IncomingLogMessage) msg).getEPID() + " even though only comm is connected");
			}
			return this;
		}

		if (msg instanceof IncomingAgentDisconnectedMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("ignoring agent disconnection from local EPID " + ((IncomingAgentDisconnectedMessage) msg).getEPID() + " while in CommConnectionEstablished state");
			}
			return this;
		}
		
		if (msg instanceof IncomingLogUploadMessage) {
			handleLogUploadMessage(msg, context);
			return this;
		}

		// A StateMachineException from the handler is swallowed, so the event falls through to
		// IllegalMessageException; other exceptions propagate.
		if (msg instanceof Event) {
			try {
				return handleAgentControlMessage((Event)msg, context, logger);
			} catch (StateMachineException e) {
				// an unhandled control event is reported as an illegal message below
			}
		}
		
		throw new IllegalMessageException(this, msg);
	}
}
