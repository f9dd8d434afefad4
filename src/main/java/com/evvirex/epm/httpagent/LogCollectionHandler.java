package com.evvirex.epm.httpagent;

import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;

public interface LogCollectionHandler {
	/**
	 * Handles one uploaded log message, given the maximum allowed upload size.
	 */
	void receiveLogFile(int maxUploadSize, IncomingLogUploadMessage message);
}
