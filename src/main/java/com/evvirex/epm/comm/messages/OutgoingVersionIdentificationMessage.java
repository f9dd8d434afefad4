/*
 * Builds the opcode 73 message followed by the raw version bytes with no length prefix, so they
 * run to the end of the message.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

//opcode I
public class OutgoingVersionIdentificationMessage extends OutgoingMessage {

	public OutgoingVersionIdentificationMessage(int epid, byte[] version) throws IOException {
		super((byte) 73, epid);
		dos.write(version);
	}

}
