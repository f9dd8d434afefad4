/*
 * Describes one counter to collect for a host or virtual machine, with four int ids, an optional
 * context id and an aggregation calculator. DCConfiguration files these by entity type and counter
 * name, and configurationHash gives a content hash so that a change to any field is detected when
 * configurations are compared.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.vdi.vcenter.dc.counters.AggregationCalculator;

public class VDIMonitoredAttribute implements ConfigurationElement {


    /**
     * Every field is final and set once in the constructor, so the configuration hash is fixed
     * from construction on.
     */
    private final int applicationType;
    private final int monitorID;
    private final int activityID;
    private final int maID;
    /**
     * Boxed and optional: null means there is no context, which hasCtx reports as false.
     */
    private final Integer ctxID;
    private final VDIEntityType entityType;
    /**
     * DCConfiguration stores this attribute under this name, so within one entity type a later
     * counter with the same name replaces the earlier one.
     */
    private final String counterName;
    private final AggregationCalculator aggregationCalculator;


    public VDIMonitoredAttribute(int applicationType,
                                 int monitorID,
                                 int activityID,
                                 int maID,
                                 Integer ctxID,
                                 VDIEntityType entityType,
                                 String counterName,
                                 AggregationCalculator aggregationCalculator) {
        this.applicationType = applicationType;
        this.monitorID = monitorID;
        this.activityID = activityID;
        this.maID = maID;
        this.ctxID = ctxID;
        this.entityType = entityType;
        this.counterName = counterName;
        this.aggregationCalculator = aggregationCalculator;
    }

    public int getActivityID() {
        return activityID;
    }

    public int getApplicationType() {
        return applicationType;
    }

    public String getCounterName() {
        return counterName;
    }

    public Integer getCtxID() {
        return ctxID;
    }

    public boolean hasCtx(){
        return ctxID != null;
    }

    public VDIEntityType getEntityType() {
        return entityType;
    }

    public int getMaID() {
        return maID;
    }

    public int getMonitorID() {
        return monitorID;
    }

    public AggregationCalculator getAggregationCalculator() {
        return aggregationCalculator;
    }


    @Override
    public int configurationHash() {
        // Folds all eight fields with the 31 multiplier; e.g. applicationType 1 and monitorID 2
        // give 1 * 31 + 2 = 33 after the second step.
        int result = applicationType;
        result = 31 * result + monitorID;
        result = 31 * result + activityID;
        result = 31 * result + maID;
        result = 31 * result + (ctxID != null ? ctxID.hashCode() : 0);
        // The entity type hashes by its enum name instead of its identity-based hashCode, and the
        // aggregation calculator likewise by name(), so the value stays the same across JVM runs;
        // null fields add 0.
        result = 31 * result + (entityType != null ? entityType.name().hashCode() : 0);
        result = 31 * result + (counterName != null ? counterName.hashCode() : 0);
        result = 31 * result + (aggregationCalculator != null ? aggregationCalculator.name().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VDIMonitoredAttribute{" +
                "applicationType=" + applicationType +
                ", monitorID=" + monitorID +
                ", activityID=" + activityID +
                ", maID=" + maID +
                ", ctxID=" + ctxID +
                ", entityType=" + entityType +
                ", counterName='" + counterName + '\'' +
                ", aggregationCalculator=" + aggregationCalculator +
                '}';
    }
}
