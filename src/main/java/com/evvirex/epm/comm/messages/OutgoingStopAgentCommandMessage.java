/*
 * Builds a command message that appends the length-prefixed name STOP after what the superclass
 * constructor writes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingStopAgentCommandMessage extends OutgoingCommandMessage {

	public OutgoingStopAgentCommandMessage(int epid) throws IOException {
		super(epid);
		writeLPString("STOP");
	}

}
