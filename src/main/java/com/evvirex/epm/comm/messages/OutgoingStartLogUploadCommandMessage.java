/*
 * Builds a command message that appends the length-prefixed name SendLog after what the superclass
 * constructor writes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingStartLogUploadCommandMessage extends OutgoingCommandMessage {

	public OutgoingStartLogUploadCommandMessage(int epid) throws IOException {
		super(epid);
		writeLPString("SendLog");
	}
	
}
