/*
 * Sends a challenge response under byte 114, matching the parser's
 * IncomingChallengeResponseMessage value, with the raw response bytes appended.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingChallengeResponseMessage extends OutgoingMessage
{
	public OutgoingChallengeResponseMessage(int epid, byte[] response)
			throws IOException
	{
		super((byte) 114, epid);
		dos.write(response);
	}
}
