/*
 * Builds the opcode 106 message, which has no payload, so its bytes are just the opcode.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//opcode j
public class OutgoingNewConfigurationExistMessage extends OutgoingMessage {
	private static Logger LOG = LoggerFactory.getLogger(OutgoingNewConfigurationExistMessage.class);

	public OutgoingNewConfigurationExistMessage(int epid) throws IOException {
		super((byte) 106, epid);
	}
}
