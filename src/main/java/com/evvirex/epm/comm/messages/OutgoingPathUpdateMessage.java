/*
 * Builds the opcode 107 message: synchId, pathId and sessionId as three little-endian ints, 12
 * bytes in that order.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingPathUpdateMessage extends OutgoingMessage {

	public OutgoingPathUpdateMessage(int epid, int synchId, int pathId, int sessionId)
			throws IOException {
		super((byte) 107, epid);
		writeInt(synchId);
		writeInt(pathId);
		writeInt(sessionId);
	}
}
