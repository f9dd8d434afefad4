/*
 * Turns one package's attribute filters into a list of JSON strings, one for each event name.
 * Events, attributes and values are copied into sorted collections, so the same filters always
 * give the same strings in the same order. OutEventFilter and OutAttributeValuesFilter exist only
 * as the Jackson serialization shape.
 */
package com.evvirex.mdg.jda.configuration;

import com.evvirex.mdg.jda.activities.filters.AttributeValuesFilter;
import com.evvirex.mdg.jda.activities.filters.PackageAttributeFilters;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

public class FilterFormatter {
	private static final ObjectMapper mapper = new ObjectMapper(new JsonFactory());

	/**
	 * For package p with event login that filters attribute user, one string is produced whose
	 * APPLICATION_NAME is p, whose APP_EVENT_NAME is login, and whose Attributes hold user with
	 * its sorted values. Any IOException drops the whole list and is rethrown as
	 * DaConfigurationException.
	 */
	public List<String> formatFilterInJson(String packageName, PackageAttributeFilters filters) throws DaConfigurationException {
		List<String> out = new ArrayList<String>();
		try {
			for (final Entry<String, Map<String, AttributeValuesFilter>> eventEntry : new TreeMap<String, Map<String, AttributeValuesFilter>>(
					filters.getFilters()).entrySet()) {
				final List<OutAttributeValuesFilter> outAttrFilters = new ArrayList<FilterFormatter.OutAttributeValuesFilter>();
				for (final Entry<String, AttributeValuesFilter> attrEntry : new TreeMap<String, AttributeValuesFilter>(eventEntry.getValue()).entrySet()) {
					outAttrFilters.add(new OutAttributeValuesFilter(attrEntry.getKey(), attrEntry.getValue()));
				}
				out.add(mapper.writeValueAsString(new OutEventFilter(packageName, eventEntry.getKey(), outAttrFilters)));
			}
			return out;
		} catch (IOException e) {
			throw new DaConfigurationException("Cannot format server DA activity filters in JSON", e);
		}
	}

	/**
	 * JSON form of one attribute's allowed regex values.
	 */
	private static class OutAttributeValuesFilter {
		@JsonProperty("Attribute")
		public final String attribute;
		@JsonProperty("Values")
		public final Set<String> values;

		private OutAttributeValuesFilter(String attributeName, AttributeValuesFilter filter) {
			this.attribute = attributeName;
			// The TreeSet also drops duplicate values.
			this.values = new TreeSet<String>(filter.getRegexValues()); // for sorting
		}
	}

	/**
	 * JSON form of one event filter, which pairs the package and event names with the attribute
	 * filters in attribute-name order.
	 */
	private static class OutEventFilter {
		@JsonProperty("APPLICATION_NAME")
		public final String packageName;

		@JsonProperty("APP_EVENT_NAME")
		public final String eventName;

		@JsonProperty("Attributes")
		public final List<OutAttributeValuesFilter> attributeValuesFilters;

		private OutEventFilter(String packageName, String eventName, List<OutAttributeValuesFilter> attributeValuesFilters) {
			this.packageName = packageName;
			this.eventName = eventName;
			this.attributeValuesFilters = attributeValuesFilters;
		}
	}
}
