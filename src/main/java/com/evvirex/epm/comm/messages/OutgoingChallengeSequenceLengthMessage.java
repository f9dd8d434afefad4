/*
 * Sends the challenge sequence length under byte 67, the parser's value for the same message type,
 * written through a single writeByte call.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingChallengeSequenceLengthMessage extends OutgoingMessage
{

	public OutgoingChallengeSequenceLengthMessage(int epid, int len)
			throws IOException
	{
		super((byte) 67, epid);
		dos.writeByte(len);
	}
}
