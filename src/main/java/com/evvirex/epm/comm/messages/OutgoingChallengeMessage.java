/*
 * Sends a challenge under byte 99, the value the parser maps to IncomingChallengeMessage; the
 * bytes are appended with no length prefix.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingChallengeMessage extends OutgoingMessage
{
	public OutgoingChallengeMessage(int epid, byte[] challenge)
			throws IOException
	{
		super((byte) 99, epid);
		dos.write(challenge);
	}

}
