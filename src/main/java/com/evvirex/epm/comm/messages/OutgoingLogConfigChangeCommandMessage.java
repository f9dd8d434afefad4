/*
 * Builds a command message named ChangeLogConfig followed by the raw log config bytes with a
 * length prefix; a null array throws NullPointerException.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingLogConfigChangeCommandMessage extends OutgoingCommandMessage {

	public OutgoingLogConfigChangeCommandMessage(int epid, byte[] logConfig) throws IOException {
		super(epid);
		writeLPString("ChangeLogConfig");
		writeLengthPrefix(logConfig.length);
		dos.write(logConfig);
	}
	

}
