/*
 * Reads a four-byte request id followed by a length-prefixed UTF-8 string of values, in that
 * order.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;

public class IncomingSessionUpdateMessage extends IncomingMessage
{
	private int    requestId;
	private String values;

	public IncomingSessionUpdateMessage(InputStream is)
			throws IOException
	{
		requestId = readInt(is);
		values = readLPString(is);
	}

	public String getValues()
	{
		return values;
	}

	public int getRequestId()
	{
		return requestId;
	}

	@Override
	public String toString()
	{
		// Unlike its sibling messages, this omits the base fields such as timestamp and context.
		return "IncomingSessionUpdateMessage{" + "id=" + requestId + ", values='" + values + '\'' + '}';
	}
}
