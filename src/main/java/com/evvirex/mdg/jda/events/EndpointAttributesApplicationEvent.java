/*
 * Event carrying only endpoint attributes taken from a context map; it concerns no activities and
 * has no package.
 */
package com.evvirex.mdg.jda.events;

import com.evvirex.mdg.jda.activities.Activity;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class EndpointAttributesApplicationEvent extends ApplicationEvent {

	public EndpointAttributesApplicationEvent( int endpointId, long timestamp, Map<String, Object> contextMap ) {
		super( endpointId, timestamp );
		this.putAll( contextMap );
	}

	@Override
	public boolean isEndpointAttributesEvent() {
		return true;
	}

	@Override
	public Collection<Activity> getRelevantActivities() {
		// Returns a shared immutable empty list, so callers cannot add activities to it.
		return Collections.emptyList();
	}

	@Override
	public String getPackageName() {
		// Empty string rather than null, so callers can use the result without a null check.
		return "";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + '{'
				+ "endpointId=" + getEndpointId()
				+ ", package='" + this.get( ApplicationEvent.APPLICATION_NAME ) + '\''
				+ ", event='" + this.get( ApplicationEvent.EVENT_NAME ) + '\''
				+ ", timestamp=" + getTimestamp()
				+ ", content=" + super.toString() + '}';
	}
}
