/*
 * Base event that carries the DataCollectorKey of the collector it concerns.
 * DataCollectorRemovedEvent extends it, and DataCollectorContextCache.evict posts that event to
 * the EventBus.
 */
package com.evvirex.mdg.dc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataCollectorEvent {

    private DataCollectorKey dataCollectorKey;

    private static Logger LOG = LoggerFactory.getLogger(DataCollectorEvent.class);

    public DataCollectorEvent(DataCollectorKey dataCollectorKey) {
        this.dataCollectorKey = dataCollectorKey;
    }

    public DataCollectorKey getDataCollectorKey() {
        return dataCollectorKey;
    }


    @Override
    public String toString() {
        return "DataCollectorEvent{" +
                "dataCollectorKey=" + dataCollectorKey +
                '}';
    }
}
