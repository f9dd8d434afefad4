/*
 * Builds the opcode 108 message: the raw list bytes after their length; a null list throws
 * NullPointerException.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingPrecondAttributeListMessage extends OutgoingMessage {

	public OutgoingPrecondAttributeListMessage(int epid, byte[] list)
			throws IOException {
		super((byte) 108, epid);
		writeLengthPrefix(list.length);
		dos.write(list);
		
	}
}
