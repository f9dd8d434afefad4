/*
 * Builds the opcode 109 message carrying the token as a length-prefixed UTF-8 string; a null token
 * is sent with length 0.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingTokenMessage extends OutgoingMessage {

	public OutgoingTokenMessage(int epid, String token) throws IOException {
		super((byte) 109, epid);
		writeLPString(token);
	}

}
