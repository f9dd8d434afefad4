/*
 * Builds an agent identification message with byte 65 and the epid, followed by the global id and
 * the expected status as two ints.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingAgentIdentificationMessage extends OutgoingMessage
{
	public OutgoingAgentIdentificationMessage(int epid, int agentGlobalId, int agentExpectedStatus)
			throws IOException
	{
		super((byte) 65, epid);

		writeInt(agentGlobalId);
		writeInt(agentExpectedStatus);
	}
}
