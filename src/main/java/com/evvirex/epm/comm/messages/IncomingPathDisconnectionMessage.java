/*
 * Carries a single path id, read as one four-byte little-endian int straight after the opcode.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;

public class IncomingPathDisconnectionMessage extends IncomingMessage
{
	private int pathId;

	public IncomingPathDisconnectionMessage(InputStream is)
			throws IOException
	{
		pathId = readInt(is);
	}

	public int getPathId()
	{
		return pathId;
	}

	/**
	 * Appends the base fields through super.toString.
	 */
	@Override public String toString()
	{
		return "IncomingPathDisconnectionMessage{" +
				"pathId=" + pathId +
				"} " + super.toString();
	}
}
