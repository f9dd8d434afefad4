/* Stand-in for the platform's TupleMessageMeasurementSet: the measurements of a tuple taken at one timestamp (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;
import java.util.List;

public class TupleMessageMeasurementSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timestamp;
    private List<TupleMessageMeasurement> measurements;
    private String availability;
    private List<TupleMessageProcessResources> processesResources;
    private TupleMessageHostResources hostResources;

    private TupleMessageMeasurementSet() {
    }

    public TupleMessageMeasurementSet(List<TupleMessageMeasurement> measurements, long timestamp) {
        this.measurements = measurements;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<TupleMessageMeasurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<TupleMessageMeasurement> measurements) {
        this.measurements = measurements;
    }

    public String getAvailability() {
        return availability;
    }

    public List<TupleMessageProcessResources> getProcessesResources() {
        return processesResources;
    }

    public void setProcessesResources(List<TupleMessageProcessResources> processesResources) {
        this.processesResources = processesResources;
    }

    public TupleMessageHostResources getHostResources() {
        return hostResources;
    }

    public void setHostResources(TupleMessageHostResources hostResources) {
        this.hostResources = hostResources;
    }

    @Override
    public String toString() {
        return "{timestamp=" + timestamp + ", measurements=" + measurements + "}";
    }
}
