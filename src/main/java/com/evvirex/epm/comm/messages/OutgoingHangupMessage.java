/*
 * Builds the opcode 68 message, whose only payload is the length-prefixed UTF-8 string HANGUP.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingHangupMessage extends OutgoingMessage {

	public OutgoingHangupMessage(int localAgentID) throws IOException {
		super((byte) 68, localAgentID);
		writeLPString("HANGUP");
	}

}
