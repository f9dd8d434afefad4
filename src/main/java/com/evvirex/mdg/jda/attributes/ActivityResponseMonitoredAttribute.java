/*
 * Builds an activity-response measurement for its attribute id from the state machine's activity
 * response. It has no OID or dictionary key, so both are passed as null.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.statemachine.StateMachine;

public class ActivityResponseMonitoredAttribute extends MonitoredAttribute {

    public ActivityResponseMonitoredAttribute(int attributeId) {
        super(attributeId, AttributeTypes.Monitored.ActivityResponse, null, null);
    }

    @Override
    public TupleMessageMeasurement transform(StateMachine sm) {
        // Dividing by 1000.0 converts milliseconds to seconds in floating point, so 1500 ms
        // becomes 1.5 rather than 1.
        final Double activityResponse = sm.getActivityResponseMs() / 1000.0;
        logger.trace("{} transforming activity response with {}", this, activityResponse);
        return new TupleMessageMeasurement(getAttributeId(), activityResponse);
    }
}
