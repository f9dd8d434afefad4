/*
 * Reads one log entry from the agent stream: a four-byte length prefix followed by that many UTF-8
 * bytes.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;

public class IncomingLogMessage extends IncomingMessage
{
	private String entry;

	public IncomingLogMessage(InputStream is)
			throws IOException
	{
		entry = readLPString(is);
	}

	public String getEntry()
	{
		return entry;
	}
}
