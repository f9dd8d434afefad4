/*
 * Parses a log upload from an agent: a zipped log byte array, preceded by file and size progress
 * counters only when IsAgentVersion55OrAbove accepts the agent version. The constructor reads
 * every field in wire order, so the stream ends up just past the array.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.ArrayUtils;

public class IncomingLogUploadMessage extends IncomingMessage
{
	protected final int   totalFiles;
	protected final int   currentFileNumber;
	protected final long  totalSizeInBytes;
	protected final long  currentSizeInBytes;
	protected final byte[] zippedLogs;

	public IncomingLogUploadMessage(KnownNames.AGENT_VERSION agentVersion, InputStream is)
			throws IOException
	{
		//we should read using the appropriate version that was sent.
		if(IsAgentVersion55OrAbove(agentVersion))
		{
			// Order matters: two four-byte ints, then two eight-byte longs, all little-endian, and
			// only then the length-prefixed array.
			this.totalFiles = readInt(is);
			this.currentFileNumber = readInt(is);
			this.totalSizeInBytes = readLong(is);
			this.currentSizeInBytes = readLong(is);
		}
		else
		{
			// Agents that fail the version check send no counters, so the counters read as zero
			// and the stream is left at the array.
			this.totalFiles = 0;
			this.currentFileNumber = 0;
			this.totalSizeInBytes = 0L;
			this.currentSizeInBytes = 0L;
		}

		this.zippedLogs = readByteArray(is);
	}

	private boolean IsAgentVersion55OrAbove(KnownNames.AGENT_VERSION agentVersion)
	{
		return agentVersion.isBiggerOrEqual(KnownNames.AGENT_VERSION.VERSION5_5);
	}

	public int getTotalFiles()
	{
		return totalFiles;
	}

	public int getCurrentFileNumber()
	{
		return currentFileNumber;
	}

	public long getTotalSizeInBytes()
	{
		return totalSizeInBytes;
	}

	public long getCurrentSizeInBytes()
	{
		return currentSizeInBytes;
	}

	public byte[] getZippedLogs()
	{
		return zippedLogs;
	}

	/**
	 * Prints only the array length, not its contents; ArrayUtils.getLength gives 0 for a null
	 * array.
	 */
	@Override public String toString()
	{
		return "IncomingLogUploadMessage{" +
				"totalFiles=" + totalFiles +
				", currentFileNumber=" + currentFileNumber +
				", totalSizeInBytes=" + totalSizeInBytes +
				", currentSizeInBytes=" + currentSizeInBytes +
				", zippedLogs size=" + ArrayUtils.getLength(zippedLogs) +
				"} " + super.toString();
	}
}
