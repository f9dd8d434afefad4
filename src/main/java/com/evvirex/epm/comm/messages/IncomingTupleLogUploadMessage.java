/*
 * Log upload variant whose constructor always passes VERSION5_0 instead of the sending agent's
 * version, so its layout follows that fixed version's branch.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;
import java.io.InputStream;

public class IncomingTupleLogUploadMessage extends IncomingLogUploadMessage
{
	public IncomingTupleLogUploadMessage(InputStream is)
			throws IOException
	{
		super(KnownNames.AGENT_VERSION.VERSION5_0,is);
	}

	@Override
	public byte[] getZippedLogs()
	{
		return zippedLogs;
	}
}
