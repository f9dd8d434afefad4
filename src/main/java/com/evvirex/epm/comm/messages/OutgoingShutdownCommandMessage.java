/*
 * Builds a command message that appends the length-prefixed name SHUTDOWN after what the
 * superclass constructor writes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingShutdownCommandMessage extends OutgoingCommandMessage {

	public OutgoingShutdownCommandMessage(int epid) throws IOException {
		super(epid);
		writeLPString("SHUTDOWN");
	}

}
