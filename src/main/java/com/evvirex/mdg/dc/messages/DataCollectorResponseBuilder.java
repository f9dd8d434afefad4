package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorContext;

/**
 * Combines per-instruction results into one response. The mobile implementation never returns
 * null, though the response may hold no instructions.
 */
public interface DataCollectorResponseBuilder {

    /**
     * Build a {@link DataCollectorResponse} object for the given {@link DataCollectorContext} and {@link DataCollectorRequest}
     *
     * @param dataCollectorContext a populated context object for the {@link DataCollectorRequest}
     * @param dataCollectorRequest the original request received from the Data Collector
     * @return a built object that the Data Collector can process and understand
     */
    DataCollectorResponse build(DataCollectorContext dataCollectorContext, DataCollectorRequest dataCollectorRequest);

}
