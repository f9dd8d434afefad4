/*
 * Reads a numeric measurement for its attribute id from the state machine through its dictionary
 * key. The value may be either a Number or a numeric string.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.statemachine.StateMachine;

public class DoubleMonitoredAttribute extends MonitoredAttribute {

    public DoubleMonitoredAttribute(int attributeId, AttributeTypes.Monitored type, String oid, DictionaryKey dictionaryKey) {
        super(attributeId, type, oid, dictionaryKey);
    }

    @Override
    public TupleMessageMeasurement transform(StateMachine sm) {
        final Object value = sm.get(dictionaryKey);
        logger.trace("{} transforming {}", this, value);

        if (value == null) {
            return null;
        }

        // A Number is widened with doubleValue, and anything else is cast to String and parsed, so
        // "2.5" gives 2.5. A non-numeric string throws NumberFormatException, and a value that is
        // neither String nor Number throws ClassCastException.
        final double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble((String) value);
        return new TupleMessageMeasurement(getAttributeId(), d);
    }
}
