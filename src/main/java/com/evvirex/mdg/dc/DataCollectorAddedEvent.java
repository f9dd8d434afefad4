package com.evvirex.mdg.dc;

/**
 * Fired when a new collector is added
 *
 */
public class DataCollectorAddedEvent extends DataCollectorEvent {
    
    /**
     * The key alone identifies the added collector.
     */
    public DataCollectorAddedEvent(DataCollectorKey dataCollectorKey) {
        super(dataCollectorKey);
    }

    
}
