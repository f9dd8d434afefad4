/*
 * Wraps batches from the raw-data consumer into communication-layer messages and sends them.
 * Endpoint attribute lists go to the StaticData destination as a StaticAttributesReportMessage,
 * and tuple lists go to RawData as a TuplesMessage. Trace logging of message contents is separate
 * for each kind.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.data.EndpointStaticAttributes;
import com.evvirex.common.messages.data.StaticAttributesReportMessage;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.common.messages.data.TuplesMessage;
import com.evvirex.system.communicationlayer.CLApi;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.CLMessage;
import com.google.common.base.Joiner;

import java.util.List;

import org.apache.log4j.Logger;

public class RawDataReportsPublisher extends BasePublisher {
    /**
     * A separate logger name, so tuple contents can be traced without enabling trace for the rest
     * of this class.
     */
    private static final Logger tuplesLogger = Logger.getLogger(RawDataReportsPublisher.class.getName() + ".tuples");

    public RawDataReportsPublisher(CLApi clApi) {
        super(clApi);
    }

    /**
     * Sends the whole list as one message; the caller decides the chunk boundaries.
     */
    public void send(List<EndpointStaticAttributes> chunk) {

        LOG.info("sending endpoint attributes():: num of eps [{}]", chunk.size());
        StaticAttributesReportMessage reportMessage = new StaticAttributesReportMessage(chunk, StaticAttributesReportMessage.DataSource.ReportingDevice);

        if (LOG.isTraceEnabled()) {
            printSentAttributes(reportMessage);
        }

        CLMessage message = new CLMessage(reportMessage, true);
        sendMessage(message, CLDestination.StaticData);
    }

    private void printSentAttributes(StaticAttributesReportMessage messageData) {
        LOG.trace("StaticAttributesReportMessage contains:\n");
        for (EndpointStaticAttributes endpointStaticAttributes : messageData.getEndpointsData()) {
            LOG.trace(endpointStaticAttributes + "\n");
        }
    }

    /**
     * The timestamp given by the caller is stored in the TuplesMessage along with the list.
     */
    public void send(long reportTimestamp, List<TupleMessageTuple> tuplesList) {
        LOG.info("sending [{}] tuples" , tuplesList.size());
        TuplesMessage tuplesMessage = new TuplesMessage(reportTimestamp ,tuplesList);
        CLMessage message = new CLMessage(tuplesMessage, true);
        sendMessage(message, CLDestination.RawData);

        // Checked after sending, so the trace reflects tuples already passed to sendMessage.
        if (tuplesLogger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("raw data for timestamp ").append(reportTimestamp).append(" contains:\n")
                    .append(Joiner.on("\n").join(tuplesMessage.getTuples()));
            tuplesLogger.trace(sb.toString());
        }
    }
}
