/*
 * Reports availability as a measurement string for its attribute id, based on the state machine's
 * availability flag. It needs no OID or dictionary key.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.statemachine.StateMachine;

public class AvailabilityMonitoredAttribute extends MonitoredAttribute {

    public static final String AVAILABILITY_ERROR = "1;1";

    public AvailabilityMonitoredAttribute(int attributeId) {
        super(attributeId, AttributeTypes.Monitored.Availability, null, null);
    }

    @Override
    public TupleMessageMeasurement transform(StateMachine sm) {
        // An available state gives "0;1". An unavailable one gives the public AVAILABILITY_ERROR
        // value "1;1".
        final String availability = sm.isAvailable() ? "0;1" : AVAILABILITY_ERROR;
        logger.trace("{} transforming availability {}", this, availability);
        return new TupleMessageMeasurement(getAttributeId(), availability);
    }
}
