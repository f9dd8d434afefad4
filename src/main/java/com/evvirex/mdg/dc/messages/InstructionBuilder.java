package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorContext;

/**
 * Produces at most one instruction per call. Returning null means this builder has nothing to
 * send, and the response builder then skips it.
 */
public interface InstructionBuilder {

    /**
     * Build a {@link DataCollectorInstruction} object for the given {@link DataCollectorContext} and {@link DataCollectorRequest}
     *
     * @param dataCollectorContext a populated context object for the {@link DataCollectorRequest}
     * @param dataCollectorRequest the original request received from the Data Collector
     * @return a built object that the Data Collector can process and understand
     */
    DataCollectorInstruction build(DataCollectorContext dataCollectorContext, DataCollectorRequest dataCollectorRequest);

}
