/*
 * Waits for the agent's answer to a permanent shutdown request, then hands control to the state
 * given at construction. Any command response ends the wait, whether or not it is an ACK or OK,
 * and only the log line differs. Reports, logs, configuration errors, log uploads and tuple log
 * uploads are ignored and keep this state, and any other message raises IllegalMessageException.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.epm.comm.messages.IncomingCommandResponseMessage;
import com.evvirex.epm.comm.messages.IncomingConfigurationErrorsMessage;
import com.evvirex.epm.comm.messages.IncomingLogMessage;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.IncomingTupleLogUploadMessage;
import com.evvirex.epm.tcpagent.TcpAgentContext;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AwaitingPermanentShutdownAckState extends State {
	private static final Logger logger = Logger.getLogger(AwaitingPermanentShutdownAckState.class);
	/**
	 * The next state returned as soon as a command response arrives.
	 */
	private State state2MoveTo;
	
	public AwaitingPermanentShutdownAckState(TcpAgentContext agentContext, State state2MoveTo) {
		super(agentContext);
		this.state2MoveTo = state2MoveTo;
	}

	@Override
	public State event(Object msg) throws StateMachineException, IOException {
		TcpAgentContext context = agentContext.get();
		
		if (context == null) {
			return null;
		}

		if (msg instanceof IncomingCommandResponseMessage) {
			IncomingCommandResponseMessage response = (IncomingCommandResponseMessage) msg;
			
			// Comparing against the literals means a null response counts as not acknowledged
			// instead of failing; for example "NACK" is logged as not acknowledged.
			if("ACK".equals(response.getResponse())||"OK".equals(response.getResponse())){
				logger.info("EPID " + agentContext.get().getStringizedID() + " has acknowledged a permanent shutdown request");
			}else{
				 logger.info("EPID " + agentContext.get().getStringizedID() + " has not acknowledged a permanent shutdown request, response was: " + response.getResponse());
			}
			
			// Returned in both branches, so a refusal moves on exactly as an acknowledgement does.
			return state2MoveTo;
		}
		
		// Returning this keeps the machine waiting for the command response.
		if (msg instanceof IncomingReportMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a report from EPID " + agentContext.get().getStringizedID() + " even though waiting for a permanent shutdown ACK");
			}
			return this;
		}

		if (msg instanceof IncomingLogMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a log message from EPID " + agentContext.get().getStringizedID() + " even though waiting for a permanent shutdown ACK");
			}
			return this;
		}
		
		if (msg instanceof IncomingConfigurationErrorsMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("received a configuration-errors message from EPID " + agentContext.get().getStringizedID() + " even though waiting for a permanent shutdown ACK");
			}
			return this;
		}
		
		if (msg instanceof IncomingLogUploadMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("ignoring IncomingLogUploadMessage while in AwaitingPermanentShutdownAckState state");
			}
			return this;
		}
		
		if (msg instanceof IncomingTupleLogUploadMessage) {
			if (logger.isDebugEnabled()) {
				logger.debug("ignoring IncomingTupleLogUploadMessage while in AwaitingPermanentShutdownAckState state");
			}
			return this;
		}

		throw new IllegalMessageException(this, msg);
	}

	
}
