/*
 * Keeps an application event as a string-keyed map of attributes, with the endpoint id and
 * timestamp held outside the map; subclasses report whether the event carries endpoint attributes,
 * which activities it concerns, and its package name.
 */
package com.evvirex.mdg.jda.events;

import com.evvirex.mdg.jda.activities.Activity;

import java.util.Collection;
import java.util.HashMap;

public abstract class ApplicationEvent extends HashMap<String, Object> {
	public static final String DEVICE_GENERIC_ATTRIBUTES = "Mobile Generic Attributes";

	public static final String APP_EVENT_TIMESTAMP = "APP_EVENT_TIMESTAMP";
	public static final String APPLICATION_NAME = "APPLICATION_NAME";
	public static final String EVENT_NAME = "APP_EVENT_NAME";
	public static final String APP_CONTEXT_MAP = "APP_CONTEXT_MAP";

	private final int endpointId;
	private final long timestamp;

	protected ApplicationEvent( int endpointId, long timestamp ) {
		this.endpointId = endpointId;
		this.timestamp = timestamp;
	}

	public abstract boolean isEndpointAttributesEvent();

	public abstract Collection<Activity> getRelevantActivities();

	public abstract String getPackageName();

	public final int getEndpointId() {
		return endpointId;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	/**
	 * Copies every entry of other into this map, replacing values under matching keys; endpoint id
	 * and timestamp stay as they were.
	 */
	public final void mergeOverride( ApplicationEvent other ) {
		putAll( other );
	}
}
