/*
 * Command message with byte 68 and the epid only; it appends no payload of its own.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingCommandMessage extends OutgoingMessage
{
	public OutgoingCommandMessage(int epid)
			throws IOException
	{
		super((byte) 68, epid);
	}
}
