package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.epmservices.OriginalAgentEventLogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread-safe AgentEventLog data repository. The repository holds the event logs as messages ready for communication layer.
 *
 */
public class AgentEventLogDataRepository {

	/**
	 * Replaced wholesale by remove(), so every access must hold the instance lock.
	 */
	private List<OriginalAgentEventLogMessage> data;
	
	public AgentEventLogDataRepository() {
		data = new ArrayList<>();
	}

	public synchronized void add(OriginalAgentEventLogMessage message) {
		data.add(message);
	}

	/**
	 * Hands over the whole batch and starts a fresh list. The caller owns the returned list, which
	 * is never null and is empty when nothing was added.
	 */
	public synchronized List<OriginalAgentEventLogMessage> remove() {
	    List<OriginalAgentEventLogMessage> copy = this.data;
		this.data = new ArrayList<>();
		return copy;
	}

}
