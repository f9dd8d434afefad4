/*
 * Sends buffered agent event log messages to the communication layer as bulk messages, one per
 * chunk. ChunkedPublisher.publish splits the list using the size from getChunkSize. This class
 * reads that size from its Configuration on every call, so a value changed through
 * Configuration.update takes effect at the next publish.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.epmservices.OriginalAgentEventLogMessage;
import com.evvirex.common.messages.epmservices.OriginalAgentEventLogMessagesBulk;
import com.evvirex.system.communicationlayer.CLApi;
import com.evvirex.system.communicationlayer.CLDestination;
import com.evvirex.system.communicationlayer.CLMessage;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import java.util.List;

/**
 * Publish agent-event-log messages array to communication layer.
 */
public class AgentEventLogPublisher extends ChunkedPublisher<OriginalAgentEventLogMessage> {

    private Configuration configuration;

    public AgentEventLogPublisher(CLApi clApi, Configuration configuration) {
        // The size handed to the superclass only sets its stored field; the override below ignores
        // that field and reads the configuration instead.
        super(clApi, configuration.getAgentEventLogMsgChuckSize());
        this.configuration = configuration;
    }

    @Override
    protected void send(long reportTimestamp, List<OriginalAgentEventLogMessage> items) {
        LOG.info("Sending [{}] AgentEventLogs msg", items.size());
        // The whole chunk goes into a single bulk message, and failures are handled by
        // sendMessage, which logs and raises an alarm instead of throwing.
        CLMessage message = new CLMessage(new OriginalAgentEventLogMessagesBulk(items), true);
        sendMessage(message, CLDestination.EventLogData);
    }

    /**
     * allow downstream component to override the chunk size
     */
    @Override
    protected int getChunkSize() {
        return configuration.getAgentEventLogMsgChuckSize();
    }

    @GRObjectMapped
    public static class Configuration implements UpdatableGRObject<Configuration> {

        @GRField("agentEventLogMsgChuckSize")
        private int agentEventLogMsgChuckSize;

        public int getAgentEventLogMsgChuckSize() {
            return agentEventLogMsgChuckSize;
        }

        public void setAgentEventLogMsgChuckSize(int agentEventLogMsgChuckSize) {
            this.agentEventLogMsgChuckSize = agentEventLogMsgChuckSize;
        }

        /**
         * Copies the chunk size from the newer object into this one, so a publisher holding this
         * instance sees the new value without being rebuilt.
         */
        @Override
        public void update(Configuration newGRObj) {
            this.agentEventLogMsgChuckSize = newGRObj.agentEventLogMsgChuckSize;
        }
    }
}
