/*
 * Carries what evict measured for a removed collector: the whole seconds between its creation and
 * its last request, and how many requests it handled.
 */
package com.evvirex.mdg.dc;

public class DataCollectorRemovedEvent extends DataCollectorEvent {
    private long reportDurationInSec;
    private long numOfRequest;

    public DataCollectorRemovedEvent(DataCollectorKey dataCollectorKey,long reportDurationInSec,long numOfRequest) {
        super(dataCollectorKey);
        this.reportDurationInSec = reportDurationInSec;
        this.numOfRequest = numOfRequest;
    }

    public long getReportDurationInSec() {
        return reportDurationInSec;
    }

    public long getNumOfRequest() {
        return numOfRequest;
    }
}
