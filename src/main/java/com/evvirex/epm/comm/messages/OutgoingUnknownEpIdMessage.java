/*
 * Builds the opcode 105 message, which has no payload, so its bytes are only the opcode, plus the
 * length trailer that encode adds.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//opcode i
public class OutgoingUnknownEpIdMessage extends OutgoingMessage {
	private static Logger LOG = LoggerFactory.getLogger(OutgoingUnknownEpIdMessage.class);

	public OutgoingUnknownEpIdMessage(int epid) throws IOException {
		super((byte) 105, epid);
	}

}
