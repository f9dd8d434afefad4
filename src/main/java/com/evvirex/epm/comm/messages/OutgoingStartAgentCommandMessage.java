/*
 * Builds a command message that appends the length-prefixed name START after what the superclass
 * constructor writes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingStartAgentCommandMessage extends OutgoingCommandMessage {

	public OutgoingStartAgentCommandMessage(int epid) throws IOException {
		super(epid);
		writeLPString("START");
	}

}
