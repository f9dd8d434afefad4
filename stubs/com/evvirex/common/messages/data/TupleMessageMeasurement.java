/* Stand-in for the platform's TupleMessageMeasurement: a monitored attribute's measured value (written from its callers). */
package com.evvirex.common.messages.data;

public class TupleMessageMeasurement extends TupleMessageAttributeData {
    private static final long serialVersionUID = 1L;

    private TupleMessageMeasurement() {
    }

    public TupleMessageMeasurement(Integer attributeId, Object value) {
        super(attributeId, value);
    }
}
