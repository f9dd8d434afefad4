/*
 * Event built from a context map for a given package, carrying the activities it concerns
 * alongside the map entries.
 */
package com.evvirex.mdg.jda.events;

import com.evvirex.mdg.jda.activities.Activity;

import java.util.Collection;
import java.util.Map;

public class ContextApplicationEvent extends ApplicationEvent {
	private final Collection<Activity> relevantActivities;
	private final String packageName;

	public ContextApplicationEvent( Collection<Activity> relevantActivities, int endpointId, long timestamp, String packageName, Map<String, Object> contextMap ) {
		super( endpointId, timestamp );
		// The map's entries are copied in, so keys added to contextMap later are not seen here,
		// while the activities collection is kept by reference.
		this.putAll( contextMap );
		this.relevantActivities = relevantActivities;
		this.packageName = packageName;
		this.putAll( contextMap );
	}

	@Override
	public boolean isEndpointAttributesEvent() {
		return false;
	}

	@Override
	public Collection<Activity> getRelevantActivities() {
		return relevantActivities;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	@Override
	public String toString() {
		// The package shown comes from the APPLICATION_NAME map entry rather than the packageName
		// field, and prints null when that entry is absent.
		return getClass().getSimpleName() + '{'
				+ "endpointId=" + getEndpointId()
				+ ", package='" + this.get( ApplicationEvent.APPLICATION_NAME ) + '\''
				+ ", event='" + this.get( ApplicationEvent.EVENT_NAME ) + '\''
				+ ", timestamp=" + getTimestamp()
				+ ", " + relevantActivities.size() + " activities"
				+ ", content=" + super.toString() + '}';
	}
}
