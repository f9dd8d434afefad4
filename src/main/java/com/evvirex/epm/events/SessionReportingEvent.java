/*
 * Session report event that carries a map of attributes keyed by integer. Unlike the disconnect
 * events, it stamps itself with the current wall-clock time when it is built, and it uses the same
 * "/S" plus id label.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.core.ReportingComponentContext;

import java.util.Map;

public class SessionReportingEvent extends ContextedEventImpl
{
	private Map<Integer, Object> sessionAttributes;

	public SessionReportingEvent(ReportingComponentContext agentContext, int sessionEPId, Map<Integer, Object> sessionAttributes)
	{
		super(agentContext, System.currentTimeMillis(), sessionEPId, "/S" + sessionEPId);
		// The map reference is stored as given and getSessionAttributes returns that same
		// reference, so later changes by the caller show through the event.
		this.sessionAttributes = sessionAttributes;
	}

	public Map<Integer, Object> getSessionAttributes()
	{
		return sessionAttributes;
	}
}
