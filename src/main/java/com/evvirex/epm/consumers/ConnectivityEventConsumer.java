/*
 * Tracks the connection and reporting state of endpoints from agent, session and path events and
 * publishes the collected statuses on a timer. handle sorts each event by type into a handler,
 * which turns it into an EndpointConnectivityEvent carrying the EPID and an EP_STATUS and adds it
 * to the shared repository. Connect and reporting events are lowered to Stopped when the agent's
 * configuration mode is Stopped or Disabled, while HTTP state changes take their status straight
 * from that mode. A scheduler task set up in the constructor drains the repository and passes any
 * non-empty map of EPID to status to the publisher.
 */
package com.evvirex.epm.consumers;

import com.evvirex.common.model.agent.AgentConfigurationMode;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.epm.consumers.rawdata.EPConnectionStatusDataRepo;
import com.evvirex.epm.consumers.rawdata.EndpointConnectivityStatusPublisher;
import com.evvirex.epm.core.AgentContext;
import com.evvirex.epm.events.AgentCommDisconnectedEvent;
import com.evvirex.epm.events.AgentConnectedEvent;
import com.evvirex.epm.events.AgentDisconnectedEvent;
import com.evvirex.epm.events.ContextNotFoundException;
import com.evvirex.epm.events.ContextedEvent;
import com.evvirex.epm.events.ContextedEventImpl;
import com.evvirex.epm.events.EndpointConnectivityEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.HttpAgentStateChangeEvent;
import com.evvirex.epm.events.PathDisconnectedEvent;
import com.evvirex.epm.events.SessionDisconnectedEvent;
import com.evvirex.epm.events.SessionReportingEvent;
import com.evvirex.epm.events.TcpAgentCommConnectedEvent;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.wellknownplaces.EP_STATUS;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A consumer that listens to Connectivity Events, collects the endpoint
 * connectivity statuses and publishes them periodically.
 *
 */
public class ConnectivityEventConsumer implements EventConsumer {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectivityEventConsumer.class);
    /**
     * Shared between the event handlers, which add to it, and the scheduled task, which drains it
     * with remove().
     */
    private EPConnectionStatusDataRepo connectivityDataRepo = new EPConnectionStatusDataRepo();
    private EndpointConnectivityStatusPublisher endpointsConnectivityPublisher;

    public ConnectivityEventConsumer(Configuration configuration, EndpointConnectivityStatusPublisher endpointsConnectivityPublisher, Scheduler scheduler) {
        this.endpointsConnectivityPublisher = endpointsConnectivityPublisher;

        // The repository is already set when the task is scheduled, since field initializers run
        // before the constructor body.
        createSenderTask(configuration, scheduler);
    }

    private void createSenderTask(Configuration configuration, Scheduler scheduler) {

        //we should run the reports creation and etc
        // in a task that if it stops or blocks somehow
        // will not affect the Events Queue and so on
        EvvirexTask task = new EvvirexTask(KpiModule.EPM, "Send Connectivity Report") {

            @Override
            public void run_internal() {
                // Exceptions from draining or publishing are logged and swallowed here so they do
                // not escape to the scheduler; statuses already removed from the repository are
                // not restored.
                try {
                    sendConnectivityReports();
                } catch (Exception e) {
                    LOG.error("failed to send Connectivity Reports", e);
                }
            }

            // 10 minutes expressed in the requested unit, e.g. 600 for SECONDS.
            @Override
            protected long getTimeout(TimeUnit unit) {
                return unit.convert(10, TimeUnit.MINUTES);
            }
        };

        // The first run comes 60 seconds after construction; the interval comes from Configuration
        // in seconds and is read only once, here.
        scheduler.scheduleWithFixedDelay(task,
                60, configuration.getReportingIntervalInSec(),
                TimeUnit.SECONDS);
    }

    private void sendConnectivityReports() {
        // The result is keyed by EPID, so each endpoint appears at most once in a report, with a
        // single status.
        Map<Integer, EP_STATUS> epConnectivityStatuses = connectivityDataRepo.remove();

        // An empty map produces no publish call, so a quiet period sends nothing.
        if (epConnectivityStatuses.size() > 0) {

            // The per-entry loop runs only when debug logging is on, which avoids walking every
            // endpoint otherwise.
            if (LOG.isDebugEnabled()) {
                for (Map.Entry<Integer, EP_STATUS> conectivityStatus : epConnectivityStatuses.entrySet()) {
                    LOG.debug("Connectivity Report - EPID [{}] status [{}]", conectivityStatus.getKey(), conectivityStatus.getValue());
                }
            }

            endpointsConnectivityPublisher.publish(epConnectivityStatuses);
        }
    }

    @Override
    public void init(EventManager eventManager) {
    }

    @Override
    public Class[] getInterest() {
        // A type added here without a matching branch in handle is delivered but ignored.
        return new Class[]{
                AgentConnectedEvent.class,
                TcpAgentCommConnectedEvent.class,
                AgentDisconnectedEvent.class,
                AgentCommDisconnectedEvent.class,

                PathDisconnectedEvent.class,
                SessionDisconnectedEvent.class,
                SessionReportingEvent.class,
                
                HttpAgentStateChangeEvent.class
        };
    }


    @Override
    public void start() {
    }

    @Override
    public void handle(Event event) {
        // Branches are tried in this order and only the first match runs, which matters if one of
        // these event types extends another; types with no branch fall through with nothing
        // recorded.
        if(event instanceof TcpAgentCommConnectedEvent) {
            handleCommConnectedEvent((TcpAgentCommConnectedEvent)event);
        } else if(event instanceof AgentConnectedEvent) {
            handleAgentConnectedEvent((AgentConnectedEvent)event);
        } else if(event instanceof SessionReportingEvent) {
            handleSessionReportingEvent((SessionReportingEvent)event);
        } else if(event instanceof AgentCommDisconnectedEvent) {
            handleCommDisconnectedEvent((AgentCommDisconnectedEvent)event);
        } else if(event instanceof AgentDisconnectedEvent) {
            handleAgentDisconnectEvent((AgentDisconnectedEvent)event);
        } else if(event instanceof PathDisconnectedEvent) {
            handlePathDisconnectedEvent((PathDisconnectedEvent)event);
        } else if(event instanceof SessionDisconnectedEvent) {
            handleSessionDisconnectedEvent((SessionDisconnectedEvent)event);
        } else if(event instanceof HttpAgentStateChangeEvent) {
            handleHttpAgentStateChange((HttpAgentStateChangeEvent)event);
        }
    }


    /**
     * Maps the configuration mode to a status: Active gives Reporting, Stopped and Disabled give
     * Stopped, and any other value is logged as an error and treated as Reporting. A null mode
     * throws NullPointerException at the switch.
     */
    private EP_STATUS getEpStatusByAgentConfigurationMode(AgentConfigurationMode agentConfigurationMode) {
        switch(agentConfigurationMode) {
            case Active:
                return EP_STATUS.Reporting;
            case Stopped:
            case Disabled:
                return EP_STATUS.Stopped;
            default:
                LOG.error("failed to get EpStatus by agentConfigurationMode[{}] return Reporting as default", agentConfigurationMode);
                return EP_STATUS.Reporting;
        }
    }

    private void handleHttpAgentStateChange(HttpAgentStateChangeEvent event) {
        LOG.debug("handleing HttpAgentStateChange():: event[{}}", event);

        // A missing agent context yields null; the event is then logged and dropped, and no status
        // is recorded.
        AgentState agentState = getAgentState(event);
        if(agentState == null) {
            LOG.error("failed to get agentState from HttpAgentStateChangeEvent [{}]", event);
            return;
        }

        // Unlike the connect handlers, the status here depends only on the configuration mode, so
        // an Active agent is marked Reporting without any session report.
        EP_STATUS epStatusByAgentConfigurationMode =  getEpStatusByAgentConfigurationMode(agentState.getAgentConfigurationMode());
        EndpointConnectivityEvent connectivityEvent = new EndpointConnectivityEvent(event.getEPID(), epStatusByAgentConfigurationMode);

        logConnectivity(event.getStringizedID(), connectivityEvent);

        connectivityDataRepo.add(connectivityEvent);
    }

    private void handlePathDisconnectedEvent(PathDisconnectedEvent event) {
        // Only positive EPIDs are recorded; zero or negative values are logged and ignored.
        if(event.getEPID() > 0) {
            LOG.info("Enter handlePathDisconnectedEvent()::[{}]", event.getStringizedID());
            handleConnectionEvent(event, EP_STATUS.Disconnected);
        } else {
            LOG.info("ignoring PathDisconnectedEvent since pathId is [{}] not valid", event.getEPID());
        }
    }

    private void handleSessionDisconnectedEvent(SessionDisconnectedEvent event) {
        LOG.info("Enter SessionDisconnectedEvent()::[{}]", event.getStringizedID());
        handleConnectionEvent(event, EP_STATUS.Disconnected);
    }

    private void handleCommDisconnectedEvent(AgentCommDisconnectedEvent event) {
        LOG.info("Enter handleCommDisconnectedEvent()::[{}]", event.getStringizedID());
        handleConnectionEvent(event, EP_STATUS.Disconnected);
    }

    private void handleAgentDisconnectEvent(AgentDisconnectedEvent event) {
        LOG.info("Enter handleAgentDisconnectEvent()::[{}]", event.getStringizedID());
        handleConnectionEvent(event, EP_STATUS.Connected);

    }


    /**
     * Shared by the four disconnect-type handlers; the status is stored exactly as passed in,
     * without the agent-state check the connect handlers apply.
     */
    private void handleConnectionEvent(ContextedEventImpl event, EP_STATUS ep_status) {
        EndpointConnectivityEvent connectivityEvent = new EndpointConnectivityEvent(event.getEPID(), ep_status);

        logConnectivity(event.getStringizedID(), connectivityEvent);

        connectivityDataRepo.add(connectivityEvent);
    }


    /**
     * Lowers a Connected or Reporting request to Stopped when the agent's mode is Stopped or
     * Disabled, and otherwise, or when no agent state is found, returns the request unchanged. For
     * example, Reporting with mode Disabled gives Stopped, Connected with mode Active stays
     * Connected, and Disconnected is never changed.
     */
    private EP_STATUS getEpStatusByAgentState(EP_STATUS wishStatus, ContextedEvent event) {
        LOG.trace("Enter getEpStatusByAgentState():: wishStatus [{}]", wishStatus);
        EP_STATUS status = wishStatus;
        AgentState agentState = getAgentState(event);
        if(agentState != null && (wishStatus == EP_STATUS.Connected || wishStatus == EP_STATUS.Reporting) &&
                (agentState.getAgentConfigurationMode() == AgentConfigurationMode.Stopped || agentState.getAgentConfigurationMode() == AgentConfigurationMode.Disabled)) {
            status = EP_STATUS.Stopped;

        }

        LOG.trace("Exit getEpStatusByAgentState()::[{}]", status);
        return status;
    }

    private AgentState getAgentState(ContextedEvent event) {
        try {
            // The cast assumes the reporting context is an AgentContext; a
            // ContextNotFoundException becomes a null result, which both callers check.
            AgentContext agentContext = (AgentContext) event.getReportingComponentContext();
            return agentContext.getCurrentAgentState();
        } catch (ContextNotFoundException e) {
            LOG.error("Can't retrieve agent context while handling AgentConnectedEvent for EP# " + e.getEPID());
            return null;
        }
    }

    private void logConnectivity(String epId, EndpointConnectivityEvent event) {
        // Logs the event's stringized ID, while the stored event carries the numeric EPID.
        LOG.info("New Connectivity Report - EPID: " + epId + ", Value: " + event.getConnectivityStatus());
    }

    private void handleSessionReportingEvent(SessionReportingEvent event) {

        if (LOG.isDebugEnabled()) LOG.debug("handling an SessionReportingEvent for EPID " + event.getEPID());

        // A session report asks for Reporting, which the agent state may lower to Stopped.
        EP_STATUS epStatusByAgentState = getEpStatusByAgentState(EP_STATUS.Reporting, event);
        EndpointConnectivityEvent connectivityEvent = new EndpointConnectivityEvent(event.getEPID(), epStatusByAgentState);

        logConnectivity(event.getStringizedID(), connectivityEvent);

        connectivityDataRepo.add(connectivityEvent);
    }

    private void handleAgentConnectedEvent(AgentConnectedEvent event) {

        if (LOG.isDebugEnabled()) LOG.debug("handling an AgentConnectedEvent for EPID " + event.getEPID());


        // An agent connection is also treated as Reporting, subject to the same Stopped or
        // Disabled check.
        EP_STATUS epStatusByAgentState = getEpStatusByAgentState(EP_STATUS.Reporting, event);
        EndpointConnectivityEvent connectivityEvent = new EndpointConnectivityEvent(event.getEPID(), epStatusByAgentState);

        logConnectivity(event.getStringizedID(), connectivityEvent);

        connectivityDataRepo.add(connectivityEvent);
    }

    private void handleCommConnectedEvent(TcpAgentCommConnectedEvent event) {
        if (LOG.isDebugEnabled()) LOG.debug("handling a CommConnectedEvent for EPID " + event.getEPID());

        // A TCP connection alone asks only for Connected rather than Reporting, and it too becomes
        // Stopped for a stopped or disabled agent.
        EP_STATUS epStatusByAgentState = getEpStatusByAgentState(EP_STATUS.Connected, event);
        EndpointConnectivityEvent connectivityEvent = new EndpointConnectivityEvent(event.getEPID(), epStatusByAgentState);

        logConnectivity(event.getStringizedID(), connectivityEvent);

        connectivityDataRepo.add(connectivityEvent);
    }

    @Override
    public void stop() {
    }

    @GRObjectMapped
    public static class Configuration implements UpdatableGRObject<Configuration> {
        /**
         * Reporting interval in seconds, mapped from connectivityEventReportingIntervalInSec;
         * update does not change it, and the scheduled task never reads it again.
         */
        @GRField("connectivityEventReportingIntervalInSec")
        private int reportingIntervalInSec;

        public int getReportingIntervalInSec() {
            return reportingIntervalInSec;
        }

        public void setReportingIntervalInSec(int reportingIntervalInSec) {
            this.reportingIntervalInSec = reportingIntervalInSec;
        }

        @Override
        public String toString() {
            return "Configuration{" +
                    "reportingIntervalInSec=" + reportingIntervalInSec +
                    '}';
        }

        @Override
        public void update(Configuration newGRObj) {
            //nothing to do
        }
    }
}
