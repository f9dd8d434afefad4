/*
 * Builds a command message that appends the length-prefixed name PERMANENTSD after what the
 * superclass constructor writes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingPermanentShutdownCommandMessage extends
		OutgoingCommandMessage {

	public OutgoingPermanentShutdownCommandMessage(int epid)
			throws IOException {
		super(epid);
		writeLPString("PERMANENTSD");
	}

}
