/*
 * Keeps AttributeValuesFilter objects in a two-level map keyed by event name, then by attribute
 * name. Both levels override get so that looking up a missing key creates and stores an empty
 * entry, which lets add and merge write through lookups without null checks. Merging walks the
 * other object's events and attributes and folds each filter into the matching local one, which
 * may be newly created.
 */
package com.evvirex.mdg.jda.activities.filters;

import java.util.HashMap;
import java.util.Map;

public class PackageAttributeFilters {
    /**
     * Any get here changes the map, so even read-only lookups register keys; containsKey and
     * entrySet do not create anything.
     */
    private final Map<String, Map<String, AttributeValuesFilter>> filters = new HashMap<String, Map<String, AttributeValuesFilter>>() {
        @Override
        public Map<String, AttributeValuesFilter> get(Object key) {
            // autocreate submap for events
            Map<String, AttributeValuesFilter> value = super.get(key);
            if (value == null) {
                value = new HashMap<String, AttributeValuesFilter>() {
                    @Override
                    public AttributeValuesFilter get(Object key) {
                        // autocreate filter for attributes
                        AttributeValuesFilter filter = super.get(key);
                        if (filter == null) {
                            filter = new AttributeValuesFilter();
                            super.put((String) key, filter);
                        }

                        return filter;
                    }
                };
                super.put((String) key, value);
            }
            return value;
        }
    };


    /**
     * Relies on the autocreating get to leave an empty attribute map for the event, so the event
     * appears in getFilters even with no attributes.
     */
    public void addEventName(String eventName) {
        // just make sure it's registered
        filters.get(eventName);
    }

    public void add(String eventName, String attributeName, AttributeValuesFilter filter) {
        Map<String, AttributeValuesFilter> eventFilters = filters.get(eventName);
        AttributeValuesFilter existing = eventFilters.get(attributeName);
        if (existing != null) {
            existing.merge(filter);
        } else {
            eventFilters.put(attributeName, filter);
        }
    }

    /**
     * Events in other that have no attributes still get an empty local map, because the outer get
     * creates it before the inner loop runs.
     */
    public void merge(PackageAttributeFilters other) {
        for (Map.Entry<String, Map<String, AttributeValuesFilter>> otherFilterEntry : other.filters.entrySet()) {
            merge(filters.get(otherFilterEntry.getKey()), otherFilterEntry.getValue());
        }
    }

    private void merge(Map<String, AttributeValuesFilter> dst, Map<String, AttributeValuesFilter> src) {
        for (Map.Entry<String, AttributeValuesFilter> srcEntry : src.entrySet()) {
            merge(dst.get(srcEntry.getKey()), srcEntry.getValue());
        }
    }

    /**
     * Delegates to AttributeValuesFilter.merge, so the not-condition flag of src is taken
     * into account along with the value set.
     */
    private void merge(AttributeValuesFilter dst, AttributeValuesFilter src) {
        dst.merge(src);
    }

    public Map<String, Map<String, AttributeValuesFilter>> getFilters() {
        return filters;
    }
}
