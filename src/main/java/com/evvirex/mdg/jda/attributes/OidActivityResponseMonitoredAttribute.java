/*
 * Builds an activity-response measurement from a value looked up by dictionary key, not from the
 * state machine's own timing. The OID is kept with the attribute.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.statemachine.StateMachine;

public class OidActivityResponseMonitoredAttribute extends MonitoredAttribute {

    public OidActivityResponseMonitoredAttribute(int attributeId, String oid, DictionaryKey dictionaryKey) {
        super(attributeId, AttributeTypes.Monitored.ActivityResponse, oid, dictionaryKey);
    }

    @Override
    public TupleMessageMeasurement transform(StateMachine sm) {
        final Object value = sm.get(dictionaryKey);
        logger.trace("{} transforming activity response {}", this, value);

        if (value == null) {
            return null;
        }

        // Going through String.valueOf accepts any value whose text parses as a double, so Integer
        // 250 becomes "250" and then 250.0. No millisecond-to-second conversion is applied here.
        // Text that does not parse throws NumberFormatException.
        final Double activityResponse = Double.valueOf(String.valueOf(value));
        logger.trace("{} transforming activity response with {}", this, activityResponse);
        return new TupleMessageMeasurement(getAttributeId(), activityResponse);
    }
}
