/* Stand-in for the platform's TupleMessageTuple: one tuple of raw data, its ids, contextual attributes and measurement sets (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TupleMessageTuple implements Serializable {
    private static final long serialVersionUID = 1L;

    private int physicalId;
    private int virtualId;
    private int applicationTypeId;
    private int monitorId;
    private int activityId;
    private int accountId;
    private boolean mobileOrHypervisor;
    private boolean supportArc;
    private List<TupleMessageContextualAttributeData> contextuals = new ArrayList<>();
    private List<TupleMessageMeasurementSet> measurementSets = new ArrayList<>();

    private TupleMessageTuple() {
    }

    public TupleMessageTuple(int physicalId, int virtualId, int applicationTypeId) {
        this.physicalId = physicalId;
        this.virtualId = virtualId;
        this.applicationTypeId = applicationTypeId;
    }

    public TupleMessageTuple(int physicalId, int virtualId, int applicationTypeId,
                             List<TupleMessageContextualAttributeData> contextuals, List<TupleMessageMeasurementSet> measurementSets) {
        this(physicalId, virtualId, applicationTypeId);
        this.contextuals = contextuals;
        this.measurementSets = measurementSets;
    }

    /**
     * The agent's wire byte is an unsigned application type id.
     */
    public TupleMessageTuple(int physicalId, int virtualId, byte tupleType,
                             List<TupleMessageContextualAttributeData> contextuals, List<TupleMessageMeasurementSet> measurementSets) {
        this(physicalId, virtualId, tupleType & 0xff, contextuals, measurementSets);
    }

    public int getPhysicalId() {
        return physicalId;
    }

    public int getVirtualId() {
        return virtualId;
    }

    public int getApplicationTypeId() {
        return applicationTypeId;
    }

    public int getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(int monitorId) {
        this.monitorId = monitorId;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setMobileOrHypervisor(boolean mobileOrHypervisor) {
        this.mobileOrHypervisor = mobileOrHypervisor;
    }

    public void setSupportArc(boolean supportArc) {
        this.supportArc = supportArc;
    }

    public List<TupleMessageContextualAttributeData> getContextuals() {
        return contextuals;
    }

    public void setContextuals(List<TupleMessageContextualAttributeData> contextuals) {
        this.contextuals = contextuals;
    }

    public List<TupleMessageMeasurementSet> getMeasurementSets() {
        return measurementSets;
    }

    public void addMonitoredAttributes(TupleMessageMeasurementSet measurementSet) {
        measurementSets.add(measurementSet);
    }

    public String getShortDescription() {
        return "physical=" + physicalId + ", virtual=" + virtualId + ", applicationType=" + applicationTypeId
                + ", monitor=" + monitorId + ", activity=" + activityId;
    }

    @Override
    public String toString() {
        return "{" + getShortDescription() + ", account=" + accountId + ", mobileOrHypervisor=" + mobileOrHypervisor
                + ", supportArc=" + supportArc + ", contextuals=" + contextuals + ", measurementSets=" + measurementSets + "}";
    }
}
