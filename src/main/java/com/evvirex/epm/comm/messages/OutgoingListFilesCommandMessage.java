/*
 * Builds a command message that appends the length-prefixed name ListFiles after whatever the
 * superclass constructor writes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingListFilesCommandMessage extends OutgoingCommandMessage {

	public OutgoingListFilesCommandMessage(int epid) throws IOException {
		super(epid);
		writeLPString("ListFiles");
	}

}
