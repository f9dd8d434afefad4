package com.evvirex.epm.comm.messages;

import com.evvirex.epm.tcpagent.fsm.State;

import java.io.IOException;

public class OutgoingRedirectMessage extends OutgoingMessage {
	private State originatingState;

	/**
	 * Constructor
	 * @param epid id of tcp agent
	 * @param epm newly determined EPM agent
	 * @param originatingState state in which the tcp-agent was at the time the message was created
	 * @throws IOException
	 */
	public OutgoingRedirectMessage(int epid, int epm, State originatingState)
			throws IOException {
		// originatingState stays on the object and is never written to the bytes.
		super((byte) 113, epid);

		writeInt(epm);

		this.originatingState = originatingState;
	}

	/**
	 * State in which the tcp-agent was at the time the message was created
	 * @return the originating state
	 */
	public State getOriginatingState() {
		return originatingState;
	}
}
