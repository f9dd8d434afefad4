/*
 * Immutable progress record for saving agent log files. It holds the endpoint, the total file
 * count and the number of the current file, the total and current byte counts, and the path of the
 * log files. Every field is final and set only by the constructor, and the getters only read them.
 * toString prints all six values and puts the path in quotes.
 */
package com.evvirex.epm.events;

public class SaveAgentLogEvent implements Event
{
	private final int endpointID;
	private final int totalFiles;
	private final int currentFileNumber;
	private final long totalSizeInBytes;
	private final long currentSizeInBytes;
	private final String logsFilesPath;

	public SaveAgentLogEvent(int endpointID, int totalFiles, int currentFileNumber, long totalSizeInBytes,
							 long currentSizeInBytes, String logsFilesPath)
	{
		this.endpointID = endpointID;
		this.totalFiles = totalFiles;
		this.currentFileNumber = currentFileNumber;
		this.totalSizeInBytes = totalSizeInBytes;
		this.currentSizeInBytes = currentSizeInBytes;
		this.logsFilesPath = logsFilesPath;
	}

	public int getEndpointID()
	{
		return endpointID;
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

	public String getLogsFilesPath()
	{
		return logsFilesPath;
	}

	@Override
	public String toString()
	{
		return "SaveAgentLogEvent{" +
				"endpointID=" + endpointID +
				", totalFiles=" + totalFiles +
				", currentFileNumber=" + currentFileNumber +
				", totalSizeInBytes=" + totalSizeInBytes +
				", currentSizeInBytes=" + currentSizeInBytes +
				", logsFilesPath='" + logsFilesPath + '\'' +
				'}';
	}
}
