/*
 * Takes the version as raw bytes, reading as many as the stream reports available instead of using
 * a length prefix.
 */
package com.evvirex.epm.comm.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Incoming message for agent version ID
 */
public class IncomingVersionIdentificationMessage extends IncomingMessage
{
	private byte[] version;

	public IncomingVersionIdentificationMessage(InputStream is)
			throws IOException
	{
		DataInputStream dis = new DataInputStream(is);

		// available() counts bytes readable without blocking; readFully then waits until exactly
		// that many are read.
		version = new byte[dis.available()];

		dis.readFully(version);
	}

	public byte[] getVersion()
	{
		return version;
	}

}
