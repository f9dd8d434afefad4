package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.model.endpoint.EndPointType;

/**
 * Called once per received message, counting per endpoint type.
 */
public interface RawDataKPICollector {
    /**
     * Increase number of incoming report message number by 1
     */
    void countIncomingReportMessage(EndPointType type);

    /**
     * Increase number of incoming tuples message number by 1
     */
    void countIncomingTupleMessage(EndPointType type);
}
