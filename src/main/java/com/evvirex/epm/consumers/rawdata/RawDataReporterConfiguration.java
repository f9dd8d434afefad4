/*
 * Holds the chunk sizes for tuple and static report messages, loaded as a GR-mapped object and
 * read through the two getters.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GRObjectMapped
public class RawDataReporterConfiguration implements UpdatableGRObject<RawDataReporterConfiguration> {

    private static Logger              LOG             = LoggerFactory.getLogger(RawDataReporterConfiguration.class);

    /**
     * Unlike AgentEventLogPublisher.Configuration, these fields have no setters and name no GR
     * field explicitly.
     */
    @GRField
    private int tuplesMsgChuckSize;
    @GRField
    private int staticReportMsgChuckSize;

    @Override
    public void update(RawDataReporterConfiguration newGRObj) {

    }

    public int getTuplesMsgChuckSize() {
        return tuplesMsgChuckSize;
    }

    public int getStaticReportMsgChuckSize() {
        return staticReportMsgChuckSize;
    }
}
