package com.evvirex.epm.httpagent;

import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;

public interface LogCollectionHandler {
	/**
	 * Handles one uploaded log message, given the id of the endpoint that sent it.
	 */
	void receiveLogFile(int epId, IncomingLogUploadMessage message);
}
