/*
 * Event for a TCP agent comm link that has come up. It carries a timestamp from the caller and a
 * connection mode string, and unlike the path and session events it passes no id or label to the
 * base.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.AgentContext;

public class TcpAgentCommConnectedEvent extends ContextedEventImpl
{
	private String connectionMode;

	public TcpAgentCommConnectedEvent(AgentContext context, long timestamp, String connectionMode)
	{
		super(context, timestamp);
		this.connectionMode = connectionMode;
	}

	public String getConnectionMode() {
		return connectionMode;
	}

}
