/* Stand-in for the platform's EndpointStaticAttributes: the static attribute values reported for one endpoint since the last publication (written from its callers). */
package com.evvirex.common.messages.data;

import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EndpointStaticAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    private int epId;
    private int accountId;
    private EndpointTypeDescriptor endpointTypeDescriptor;
    private Map<Integer, String> attributeValues = new HashMap<>();
    private Map<Integer, MultipleValues> multipleValues = new HashMap<>();

    private EndpointStaticAttributes() {
    }

    public EndpointStaticAttributes(int epId, int accountId, EndpointTypeDescriptor endpointTypeDescriptor) {
        this.epId = epId;
        this.accountId = accountId;
        this.endpointTypeDescriptor = endpointTypeDescriptor;
    }

    /**
     * The latest value replaces an earlier one.
     */
    public void updateAttributeValue(int attributeId, String value) {
        attributeValues.put(attributeId, value);
    }

    /**
     * A full list replaces what is held; a change (added/removed values) is applied on top of it.
     */
    public void updateAttributeValues(int attributeId, MultipleValues values) {
        MultipleValues held = multipleValues.get(attributeId);
        multipleValues.put(attributeId, held == null ? values : held.mergeWith(values));
    }

    public boolean isEmpty() {
        return attributeValues.isEmpty() && multipleValues.isEmpty();
    }

    @Override
    public String toString() {
        return "{epId=" + epId + ", accountId=" + accountId + ", type=" + endpointTypeDescriptor
                + ", values=" + attributeValues + ", multipleValues=" + multipleValues + "}";
    }

    /**
     * Either the full list of an attribute's values, or the values added and removed since the
     * last report.
     */
    public static class MultipleValues implements Serializable {
        private static final long serialVersionUID = 1L;

        private Object[] values;
        private Object[] valuesToAdd;
        private Object[] valuesToRemove;

        private MultipleValues() {
        }

        public MultipleValues(Object[] values) {
            this.values = values;
        }

        public MultipleValues(Object[] valuesToAdd, Object[] valuesToRemove) {
            this.valuesToAdd = valuesToAdd;
            this.valuesToRemove = valuesToRemove;
        }

        MultipleValues mergeWith(MultipleValues newer) {
            if (newer.values != null) {
                return newer;
            }
            if (values != null) {
                Set<Object> result = toSet(values);
                result.removeAll(toSet(newer.valuesToRemove));
                result.addAll(toSet(newer.valuesToAdd));
                return new MultipleValues(result.toArray());
            }
            Set<Object> added = toSet(valuesToAdd);
            added.removeAll(toSet(newer.valuesToRemove));
            added.addAll(toSet(newer.valuesToAdd));
            Set<Object> removed = toSet(valuesToRemove);
            removed.removeAll(toSet(newer.valuesToAdd));
            removed.addAll(toSet(newer.valuesToRemove));
            return new MultipleValues(added.toArray(), removed.toArray());
        }

        private static Set<Object> toSet(Object[] array) {
            return array == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(array));
        }

        @Override
        public String toString() {
            return values != null ? Arrays.toString(values)
                    : "{add=" + Arrays.toString(valuesToAdd) + ", remove=" + Arrays.toString(valuesToRemove) + "}";
        }
    }
}
