/*
 * Holds a monitored attribute type with its oid, as declared for an activity and checked by
 * MobileActivityBuilderValidator.validMonitored.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.common.monitors.AttributeTypes;

public class ModelMonitoredAttribute {
    public final AttributeTypes.Monitored type;
    public final String oid;

    public ModelMonitoredAttribute(AttributeTypes.Monitored type, String oid) {
        this.type = type;
        this.oid = oid;
    }

    @Override
    public String toString() {
        return "ModelMonitored{" +
                ", type=" + type +
                ", oid='" + oid + '\'' +
                '}';
    }
}
