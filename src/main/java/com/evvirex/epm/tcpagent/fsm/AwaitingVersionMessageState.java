/*
 * Handles the first handshake message, the agent's version identification. It maps the version
 * text to a known agent version and replaces the wire protocol on the agent's manager entry with a
 * new one from the factory. It then echoes the version back and moves to
 * AwaitingClientRequestSequenceLengthState. An unrecognised version throws StateMachineException,
 * and any other message raises IllegalMessageException.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.epm.comm.messages.IncomingVersionIdentificationMessage;
import com.evvirex.epm.comm.messages.OutgoingMessage;
import com.evvirex.epm.comm.messages.OutgoingVersionIdentificationMessage;
import com.evvirex.epm.core.AgentEntry;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.epm.tcpagent.comm.UpstackSender;
import com.evvirex.epm.tcpagent.comm.WireProtocol;
import com.evvirex.epm.tcpagent.comm.WireProtocolFactory;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;

import org.apache.log4j.Logger;

public class AwaitingVersionMessageState extends State {
	private static final Logger logger = Logger.getLogger(AwaitingVersionMessageState.class);
	private WireProtocolFactory wireProtocolFactory;

	public AwaitingVersionMessageState(TcpAgentContext context, WireProtocolFactory wireProtocolFactory) {
		super(context);
		this.wireProtocolFactory = wireProtocolFactory;
	}

	@Override
	public State event(Object msg) throws StateMachineException, IOException {
		TcpAgentContext context = agentContext.get();
		
		if (context == null) {
			return null;
		}

		if (msg instanceof IncomingVersionIdentificationMessage) {
			IncomingVersionIdentificationMessage vimsg = (IncomingVersionIdentificationMessage) msg;
			
			// The bytes are decoded with the platform default charset.
			String incomingVersionIdentification  = new String(vimsg.getVersion());
			KnownNames.AGENT_VERSION agentVersion = KnownNames.AGENT_VERSION.getFromIncomingVersionIdentification(incomingVersionIdentification);
			
			if (agentVersion == null) {
				throw new StateMachineException("unexpected agent version " + incomingVersionIdentification);
			}

			// Before drainTo, the new protocol is linked to the old one's downstack receiver, and
			// that receiver is pointed upstream at it, so it sits in both directions.
			WireProtocol wp = wireProtocolFactory.create();

			context.setAgentVersion(agentVersion);

			AgentEntry agentEntry = TcpAgentManager.getInstance().getByAgentContext(context);
			WireProtocol oldWireProtocol = agentEntry.getWireProtocol();

			agentEntry.setWireProtocol(wp);

			wp.setDownstackReceiver(oldWireProtocol.getDownStackReceiver());
			((UpstackSender)oldWireProtocol.getDownStackReceiver()).setUpstackReceiver(wp);

			oldWireProtocol.drainTo(wp);

			// The reply carries the raw version bytes exactly as the agent sent them.
			OutgoingMessage omsg = new OutgoingVersionIdentificationMessage(context.getLocalAgentID(), vimsg.getVersion());

			context.getEndpointManager().getOutgoingMessageQueue().add(omsg);

			return new AwaitingClientRequestSequenceLengthState(context);
		}

		throw new IllegalMessageException(this, msg);
	}

}
