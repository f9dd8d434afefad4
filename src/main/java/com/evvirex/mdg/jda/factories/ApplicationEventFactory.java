package com.evvirex.mdg.jda.factories;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaEndpoint;
import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.configuration.DaConfiguration;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.events.ContextApplicationEvent;
import com.evvirex.mdg.jda.events.EndpointAttributesApplicationEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;

/**
 * Turns the JSON array an endpoint sends into events. Bad entries are dropped one at a time, so
 * one bad entry never fails the whole batch.
 */
public class ApplicationEventFactory {

	private static final Map<?, ?>[] NO_MAPS = {};

	private static final ObjectMapper mapper = new ObjectMapper( new JsonFactory());

	private static final TypeReference<Map<?, ?>[]> typeRefMapArr = new TypeReference<Map<?, ?>[]>() {};

	private static final Logger logger = DA.logger;

	public List<ApplicationEvent> create(DaConfiguration cfg, DaEndpoint endpoint, String jsonEvents) {
		if (StringUtils.isEmpty(jsonEvents)) {
			logger.trace("Empty JSON from endpoint {}", endpoint.getId());
			return Collections.emptyList();
		}

		List<ApplicationEvent> events = new ArrayList<ApplicationEvent>();
		// Malformed JSON comes back as an empty array from jsonToMaps, so it yields an empty list
		// here, not an exception.
		for (Map<?, ?> jsonEventMap : jsonToMaps(endpoint.getId(), jsonEvents)) {
			try {
				ApplicationEvent event = parseEvent(cfg, endpoint, jsonEventMap);
				if (event != null) {
					events.add(event);
					logger.trace("Parsed event {}", event);
				}
			} catch (Exception e) {
				// The catch covers a single entry, so only that map is skipped. The level check
				// avoids concatenating the map into a string when debug is off.
				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring JSON map " + jsonEventMap, e);
				}
			}
		}
		return events;
	}

	private Map<?, ?>[] jsonToMaps(int endpointId, String jsonEvents) {
		try {
			return mapper.readValue(jsonEvents, typeRefMapArr);
		}
		catch (Exception e) {
			logger.warn("Ignoring illegal JSON event from endpoint "+endpointId+" {}\n{}", jsonEvents, e.getMessage());		
			return NO_MAPS;
		}
	}

	public EndpointAttributesApplicationEvent parseHandshakeAttributes(int endpointId, String jsonEvents) {
		Map<?, ?>[] jsonEventMap = jsonToMaps(endpointId, jsonEvents);
		// Exactly one map is expected. Malformed JSON gives the empty array and lands here too.
		if( (jsonEventMap == null) || (jsonEventMap.length != 1))
		{
			logger.warn("failed to parse HandshakeAttributes from endpoint [{}] with jsonEvents [{}]",
							endpointId, jsonEvents);
			return null;
		}
		try {
			Map<?, ?> jsonAttributesMap = jsonEventMap[0];

			String applicationName = parseApplicationName(jsonAttributesMap);

			// Only the generic attributes record is a handshake. Any other application name
			// returns null rather than an error.
			if (!"Mobile Generic Attributes".equals(applicationName)) {
				return null;
			}

			Number timestamp = parseTimestamp(jsonAttributesMap);
			Map<String, Object> contextMap = parseContextMap(jsonAttributesMap);
			return new EndpointAttributesApplicationEvent(endpointId, timestamp.longValue(), contextMap);
		}
		catch (MissingValueException e) { return null; }
	}

	/**
	 * Returns null when a required key is missing or the timestamp is not a number. create skips
	 * nulls.
	 */
	private ApplicationEvent parseEvent(DaConfiguration cfg, DaEndpoint endpoint, Map<?, ?> jsonEventMap) {
		try {
			Number timestamp = parseTimestamp(jsonEventMap);
			String applicationName = parseApplicationName(jsonEventMap);
			Map<String, Object> contextMap = parseContextMap(jsonEventMap);

			if ("Mobile Generic Attributes".equals(applicationName)) {
				return new EndpointAttributesApplicationEvent(endpoint.getId(), timestamp.longValue(), contextMap);
			} else {
				// find the relevant activities
				Collection<Activity> relevantActivities =
						cfg.getRelevantActivities(applicationName, endpoint);

				return new ContextApplicationEvent(relevantActivities, endpoint.getId(), timestamp.longValue(), applicationName, contextMap);
			}
		} catch (MissingValueException e) {
			return null;
		}
	}

	/**
	 * Takes APP_CONTEXT_MAP out of the event map and copies the remaining top-level entries into
	 * it. Both maps are modified.
	 */
	private Map<String, Object> parseContextMap(Map<?, ?> jsonEventMap) throws MissingValueException {
		@SuppressWarnings("unchecked")
		Map<String, Object> contextMap = (Map<String, Object>) jsonEventMap.remove("APP_CONTEXT_MAP");
		if (contextMap == null) {
			logger.debug("Missing {} in {}", "APP_CONTEXT_MAP", jsonEventMap);
			throw new MissingValueException();
		} else if (contextMap.isEmpty()) {
			logger.debug("Continuing with empty {} in {}", "APP_CONTEXT_MAP", jsonEventMap);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> eventMap = (Map<String, Object>) jsonEventMap;
		// Top-level values overwrite context entries with the same key.
		contextMap.putAll(eventMap);

		// An empty context map alone is accepted. This fails only when there were no top-level
		// entries left either.
		if (contextMap.isEmpty()) {
			logger.debug("Empty {} in {}", "APP_CONTEXT_MAP", jsonEventMap);
			throw new MissingValueException();
		}

		return contextMap;
	}

	private String parseApplicationName(Map<?, ?> jsonEventMap) throws MissingValueException {
		@SuppressWarnings("unchecked")
		String applicationName = getValueAsString((Map<String, Object>) jsonEventMap, "APPLICATION_NAME");
		if (applicationName == null) {
			logger.debug("Missing key {} in event {}", "APPLICATION_NAME", jsonEventMap);
			throw new MissingValueException();
		}
		return applicationName;
	}

	private Number parseTimestamp(Map<?, ?> jsonEventMap) throws MissingValueException {
		Object timestampObj = jsonEventMap.get("APP_EVENT_TIMESTAMP");
		if (timestampObj == null) {
			logger.debug("Missing key {} in event {}", "APP_EVENT_TIMESTAMP", jsonEventMap);
			throw new MissingValueException();
		}
		// Any Number is accepted, but a string such as "1234" is not. Callers use longValue, so
		// 1.9 becomes 1.
		if (!(timestampObj instanceof Number)) {
			logger.debug("Timestamp is a {} in {}", timestampObj.getClass().getName(), jsonEventMap);
			throw new MissingValueException();
		}
		return (Number) timestampObj;
	}

	private static String getValueAsString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null) {
			return null;
		}
		// Non-string values are converted, e.g. the number 42 becomes "42".
		return ((value instanceof String) ? (String) value : String.valueOf(value));
	}

	/**
	 * Checked signal for an absent or ill-typed required field. Callers in this class turn it into
	 * null.
	 */
	@SuppressWarnings("serial")
	static class MissingValueException extends Exception {
	}
}
