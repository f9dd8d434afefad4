/*
 * Collects attribute filters for one transition: the APP_EVENT_NAME attribute goes into a plain
 * set of event names, and every other attribute goes into an AttributeValuesFilter created on
 * first lookup.
 */
package com.evvirex.mdg.jda.activities.filters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransitionAttributeFilters {
    private final Set<String> eventNames = new HashSet<>();
    private final Map<String, AttributeValuesFilter> attributeFilters = new HashMap<String, AttributeValuesFilter>() {
        @Override
        public AttributeValuesFilter get(Object key) {
            // autocreate filter for the attribute
            AttributeValuesFilter value = super.get(key);
            if (value == null) {
                value = new AttributeValuesFilter();
                super.put((String) key, value);
            }

            return value;
        }
    };
    /**
     * Overrides addValue to record every value into eventNames, ignoring the not-condition flag
     * and leaving its own value set untouched.
     */
    private final AttributeValuesFilter eventNamesRecorder = new AttributeValuesFilter() {
        @Override
        public void addValue(boolean passedThroughNotCondition, String value) {
            eventNames.add(value);
        }
    };


    /**
     * Repeated calls with one attribute name return the same filter object, so values added
     * through it accumulate.
     */
    public AttributeValuesFilter getFilter(String attributeName) {
        if ("APP_EVENT_NAME".equals(attributeName)) {
            return eventNamesRecorder;
        }
        return attributeFilters.get(attributeName);
    }

    public Set<String> getEventNames() {
        return eventNames;
    }

    public Map<String, AttributeValuesFilter> getAttributeFilters() {
        return attributeFilters;
    }

}
