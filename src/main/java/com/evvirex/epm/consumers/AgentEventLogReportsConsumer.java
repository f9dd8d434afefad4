/*
 * Buffers agent event log messages that arrive as events and forwards them in batches on a timer.
 * handle runs on the event delivery path and only adds each incoming message to the repository. A
 * scheduler task set up in the constructor later drains the repository and hands the batch,
 * stamped with the current time, to the publisher. The repository is the only state the two paths
 * share, and scheduling begins as soon as the object is built.
 */
package com.evvirex.epm.consumers;

import com.evvirex.common.messages.epmservices.OriginalAgentEventLogMessage;
import com.evvirex.epm.comm.messages.IncomingAgentEventLogMessage;
import com.evvirex.epm.consumers.rawdata.AgentEventLogDataRepository;
import com.evvirex.epm.consumers.rawdata.AgentEventLogPublisher;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * agent event log messages report consumer
 * This class/consumer manages the reporting of agent event log data. Whenever
 * an agent event log message is received, this consumer stores the message and
 * publishes the collected messages according to configured intervals.
 */
public class AgentEventLogReportsConsumer implements EventConsumer {
    private static Logger LOG = LoggerFactory.getLogger(AgentEventLogReportsConsumer.class);

    /**
     * Receives each drained batch; it is supplied by the caller and used only from the scheduled
     * task.
     */
    private AgentEventLogPublisher agentEventLogPublisher;

    /**
     * Created here rather than passed in, so only this consumer fills and drains it.
     */
    private AgentEventLogDataRepository agentEventLogDataRepository;

    public AgentEventLogReportsConsumer(AgentEventLogPublisher agentEventLogPublisher, Configuration configuration, Scheduler scheduler) { 
        this.agentEventLogPublisher = agentEventLogPublisher;

        agentEventLogDataRepository = new AgentEventLogDataRepository();
        
        // Because scheduling happens in the constructor, the first send can run 60 seconds after
        // construction whether or not init or start has been called.
        createSenderTask(configuration, scheduler);
    }
    
    private void createSenderTask(Configuration configuration, Scheduler scheduler) {
        //we should run the reports creation and etc
        // in a task that if it stops or blocks somehow
        // will not affect the Events Queue and so on
        EvvirexTask task = new EvvirexTask(KpiModule.EPM, "Send AgentEventLog Reports")
        {
            
            // Any exception from draining or publishing is logged and swallowed here so it does
            // not escape to the scheduler; a batch already removed from the repository is not put
            // back.
            @Override
            public void run_internal() {
                try {
                    sendAgentEventLogMsg();
                } catch (Exception e) {
                    LOG.error("failed to send Connectivity Reports", e);
                }
            }

            // Reports 10 minutes in whatever unit is asked for, e.g. 600 for SECONDS or 600000 for
            // MILLISECONDS.
            @Override
            protected long getTimeout(TimeUnit unit) {
                return unit.convert(10, TimeUnit.MINUTES);
            }
        };
        
        // The first run comes 60 seconds after construction, and the configured interval is in
        // seconds; it is read only once here, so a later change in Configuration does not reach
        // this task.
        scheduler.scheduleWithFixedDelay(task,
                60, configuration.getAgentEventLogMsgReportingInterval(),
                TimeUnit.SECONDS);
    }

    private void sendAgentEventLogMsg() { 
        LOG.trace("building single report for agent event log data");

        // A null result is skipped below, and only a non-null batch is published, stamped with the
        // time of publishing rather than of arrival.
        List<OriginalAgentEventLogMessage> data = agentEventLogDataRepository.remove();

        if (data != null) {
            agentEventLogPublisher.publish(System.currentTimeMillis(), data);
        }

        LOG.trace("Exit doEventLogCycleReport()::");
    }

    @Override
    public void init(EventManager eventManager) {
    }
    
    @Override
    public Class[] getInterest() {
        return new Class[] { IncomingAgentEventLogMessage.class };
    }

    @Override
    public void start() {
    }

    /**
     * messages from agent event log messages have been received
     */
    @Override
    public void handle(Event object) {
        // The cast relies on getInterest naming only IncomingAgentEventLogMessage; an event of any
        // other type would throw ClassCastException here.
        IncomingAgentEventLogMessage incomingReport = (IncomingAgentEventLogMessage) object;

        LOG.debug("handling a log message from Physical EPID {}", incomingReport.getFullEPID());
        // Only the inner message is stored; the wrapper and the EPID logged above are not kept
        // with it.
        agentEventLogDataRepository.add(incomingReport.getMessage());

    }

    @Override
    public void stop() {
    }

    /**
     * Holds the reporting interval in seconds, mapped from the field named
     * agentEventLogMsgReportingIntervalInSec; update leaves this object as it is.
     */
    @GRObjectMapped
    public static class Configuration implements UpdatableGRObject<Configuration> {
        @GRField("agentEventLogMsgReportingIntervalInSec")
        private int agentEventLogMsgReportingInterval;

        public int getAgentEventLogMsgReportingInterval() {
            return agentEventLogMsgReportingInterval;
        }

        public void setAgentEventLogMsgReportingInterval(int agentEventLogMsgReportingInterval) {
            this.agentEventLogMsgReportingInterval = agentEventLogMsgReportingInterval;
        }

        @Override
        public void update(Configuration newGRObj) {
        }
    }
}
