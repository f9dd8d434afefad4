/*
 * Buffers endpoint attribute reports and tuple data that arrive as EPM events, and publishes them
 * in batches through RawDataReportsPublisher. handle routes each event to a handler. Report,
 * session and attribute events all end in handleEndPointAttribute, which adds to the static
 * repository, while tuple messages go to the tuple repository. Publishing runs on one
 * single-thread executor. It is triggered when a buffer passes its configured chunk size, and by a
 * scheduled task every reporting interval. Each publish drains the repository it reads, so events
 * that arrive later start a new batch.
 */
package com.evvirex.epm.consumers.rawdata;

import com.evvirex.common.messages.data.EndpointStaticAttributes;
import com.evvirex.common.messages.data.TupleMessageTuple;
import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.epm.EndpointManager;
import com.evvirex.epm.comm.messages.IncomingAgentArcTupleMessage;
import com.evvirex.epm.comm.messages.IncomingAgentReportMessage;
import com.evvirex.epm.comm.messages.IncomingAgentTupleMessage;
import com.evvirex.epm.comm.messages.IncomingEndpointAttributeMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.IncomingTupleMessage;
import com.evvirex.epm.comm.messages.ReportingEndpointStaticAttributes;
import com.evvirex.epm.core.AgentContext;
import com.evvirex.epm.core.Context;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.epm.events.ContextNotFoundException;
import com.evvirex.epm.events.EndpointAttributeDataEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.SessionReportingEvent;
import com.evvirex.mdg.epm.messages.IncomingDataCollectorTupleMessage;
import com.evvirex.system.common.utils.CollectionUtils;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.system.threads.ThreadPoolsManager;
import com.evvirex.vdi.epm.IncomingVdiTupleMessage;
import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawDataReporterEventConsumer implements EventConsumer {
    private static final Logger LOG = LoggerFactory.getLogger(RawDataReporterEventConsumer.class);

    /**
     * Filled by the event handlers on the calling thread and drained by
     * publishEndpointAttributesData on the publisher thread.
     */
    private IncomingReportDataRepository staticDataRepository;
    private TupleDataRepository tupleDataRepository;
    private final String epmAlias;

    private RawDataReportsPublisher rawDataReportsPublisher;
    private RawDataReporterConfiguration rawDataReporterConfiguration;
    /**
     * A single thread, so publishes run one at a time in submission order; it is registered with
     * ThreadPoolsManager under this class.
     */
    private ExecutorService publisherService;

    @Override
    public Class[] getInterest() {
        // handle dispatches with instanceof, so an interest type reaches a handler only if it is
        // an instance of one of the five types checked there; any other event is dropped without a
        // log.
        return new Class[]{IncomingAgentReportMessage.class , IncomingReportMessage.class , IncomingTupleMessage.class , IncomingVdiTupleMessage.class
                ,IncomingAgentTupleMessage.class, IncomingAgentArcTupleMessage.class , IncomingDataCollectorTupleMessage.class
                , SessionReportingEvent.class, EndpointAttributeDataEvent.class , IncomingEndpointAttributeMessage.class};
    }

    public RawDataReporterEventConsumer(IncomingReportDataRepository incomingReportDataRepository, EndpointManager epm, TupleDataRepository tupleDataRepository, RawDataReportsPublisher rawDataReportsPublisher, Scheduler scheduler , RawDataReporterConfiguration rawDataReporterConfiguration) {
        // Read once here and written into the first-report attributes of every agent handled by
        // this instance.
        this.epmAlias = epm.getAlias();
        this.staticDataRepository = incomingReportDataRepository;
        this.tupleDataRepository = tupleDataRepository;
        this.rawDataReportsPublisher = rawDataReportsPublisher;
        this.rawDataReporterConfiguration = rawDataReporterConfiguration;
        LOG.info("setting configuration [{}]" , rawDataReporterConfiguration);
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("RawDataReporterPublisher-%d").build();
        // The executor must exist before createSenderTask runs, because every scheduled run
        // submits its work to it.
        this.publisherService = ThreadPoolsManager.getInstance().register(this.getClass(), Executors.newSingleThreadExecutor(threadFactory));
        createSenderTask(scheduler,rawDataReporterConfiguration.getReportingIntervalInSec());
    }

    @Override
    public void init(EventManager eventManager) {
    }

    private void createSenderTask(Scheduler scheduler ,int reportingIntervalInSec) {
        // The first run comes 60 seconds after construction, then reportingIntervalInSec seconds
        // after each run. A run only submits to publisherService, so the actual sending happens on
        // the publisher thread.
        Scheduler.scheduleWithFixedDelay(new EvvirexTask(KpiModule.EPM, "RawDataReporterEventConsumer") {
            @Override
            public void run_internal() {
                sendAllData();
            }

            @Override
            protected long getTimeout(TimeUnit unit) {
                // Ten minutes converted to the requested unit, for example 600 for SECONDS or
                // 600000 for MILLISECONDS.
                return unit.convert(10, TimeUnit.MINUTES);
            }
        }, 60, reportingIntervalInSec , TimeUnit.SECONDS);
    }

    @Override
    public void start() {
    }

    @Override
    public void handle(Event object) {
        if (object instanceof IncomingReportMessage) {
            IncomingReportMessage incomingReport = (IncomingReportMessage) object;
            handleIncomingReportMessage(incomingReport);
        } else if (object instanceof IncomingTupleMessage) {
            IncomingTupleMessage incomingReport = (IncomingTupleMessage) object;
            handleTupleMessage(incomingReport);
        } else if (object instanceof EndpointAttributeDataEvent) {
            handleAttributeDataEvent((EndpointAttributeDataEvent) object);
        } else if (object instanceof SessionReportingEvent) {
            handleSessionReportingEvent((SessionReportingEvent) object);
        } else if (object instanceof IncomingEndpointAttributeMessage) {
            handleIncomingEndpointAttributeMessage((IncomingEndpointAttributeMessage) object);
        }
    }

    // For handling of session-AD events
    private void handleSessionReportingEvent(SessionReportingEvent event) {
        // Keys of zero or below and null values are dropped, and the remaining values are turned
        // into strings; for example {0:"x", 5:null, 7:42} becomes {7:"42"}.
        Map<Integer, String> sessionAttributesToReport = new HashMap<>();
        for (Integer key : event.getSessionAttributes().keySet()){
            if (key.intValue() > 0) {
                Object value = event.getSessionAttributes().get(key);
                if (null != value) {
                    sessionAttributesToReport.put(key, value.toString());
                }
            }
        }
        // generate fake EndpointAttributeDataEvent for session and send to handle
        Context reportingComponentContext = (Context) event.getReportingComponentContext();
        int accountId = reportingComponentContext.getAccountId();
        // Always a SESSION descriptor; only its AD-department flag depends on the agent version.
        EndpointTypeDescriptor sessionDescriptor = new EndpointTypeDescriptor(EndPointType.SESSION, false, reportingComponentContext.getAgentVersion().isSupportADDepartment(), false);
        EndpointAttributeDataEvent dataEvent = new EndpointAttributeDataEvent(event.getEPID(), accountId, sessionDescriptor, sessionAttributesToReport);
        if (LOG.isTraceEnabled()) {
           LOG.trace("Generating EndpointAttributeDataEvent [{}]", dataEvent);
        }
        // The attributes go into the repository unencrypted, since handleAttributeDataEvent passes
        // false for encryption.
        handleAttributeDataEvent(dataEvent);
    }

    @Override
    public void stop() {
    }

    /**
     * Copies each map entry into an AttributeData, keeping key and value as they are, and stores
     * them for the event's endpoint without encryption.
     */
    private void handleAttributeDataEvent(EndpointAttributeDataEvent cde) {
        Map<Integer, String> eventAttributes = cde.getAttributes();
        List<IncomingReportMessage.AttributeData> epAttributes = new ArrayList<>(eventAttributes.size());
        for (Map.Entry<Integer, String> eventAttribute : eventAttributes.entrySet()) {
            epAttributes.add(new IncomingReportMessage.AttributeData(eventAttribute.getKey(), eventAttribute.getValue()));
        }
        handleEndPointAttribute(cde.getEpId(), cde.getAccountId(), cde.getEndpointTypeDescriptor(), epAttributes, false);
    }


    /**
     * Stores the single-value attributes of every endpoint in the message, each under a SESSION
     * descriptor. The whole message is skipped if the reporting context cannot be found.
     */
    private void handleIncomingEndpointAttributeMessage(IncomingEndpointAttributeMessage incomingReport) {
        ReportingComponentContext reportingComponentContext;
        KnownNames.AGENT_VERSION agent_version;

        try {
            reportingComponentContext = incomingReport.getReportingComponentContext();
            agent_version = ((Context) reportingComponentContext).getAgentVersion();
        } catch (ContextNotFoundException e) {
            LOG.error("failed to handle IncomingReportMessage since agent context is not found , incomingReport:" + incomingReport, e);
            return ;
        }

        // One descriptor, built from the sender's agent version, is shared by all endpoints in the
        // message.
        EndpointTypeDescriptor sessionDescriptor = new EndpointTypeDescriptor(EndPointType.SESSION, false, agent_version.isSupportADDepartment(), false);
        List<ReportingEndpointStaticAttributes> reportingEndpointStaticAttributes = incomingReport.getReportingEndpointsAttributes();
        for (ReportingEndpointStaticAttributes pathStaticAttribute : reportingEndpointStaticAttributes) {
            // handle single attributes
            List<IncomingReportMessage.AttributeData> epAttributes = new ArrayList<>();
            // If an endpoint has no single-value map, its list stays empty, but
            // handleEndPointAttribute is still called for that endpoint.
            if (pathStaticAttribute.getSingleAttrValues() != null) {
                for (Map.Entry<Integer, Object> staticAttribute : pathStaticAttribute.getSingleAttrValues().entrySet()) {
                    epAttributes.add(new IncomingReportMessage.AttributeData(staticAttribute.getKey(),staticAttribute.getValue()));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("handling a reportingEndpointStaticAttributes from EPID {}, attr {}, value {}" , pathStaticAttribute.getEpId() , staticAttribute.getKey() , staticAttribute.getValue());
                    }
                }
            }
            // The account comes from the message, and encryption follows the reporting context's
            // privacy mode.
            handleEndPointAttribute(pathStaticAttribute.getEpId(), incomingReport.getAccountId(), sessionDescriptor, epAttributes , reportingComponentContext.isPrivacyMode());
        }
    }

    private void handleIncomingReportMessage(IncomingReportMessage incomingReport) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("handling a report from EPID {}", incomingReport.getFullEPID());
        }
        ReportingComponentContext reportingComponentContext;
        try {
            reportingComponentContext = incomingReport.getReportingComponentContext();
        } catch (ContextNotFoundException e) {
            LOG.error("failed to handle IncomingReportMessage since agent context is not found , incomingReport:" + incomingReport, e);
            return;
        }

        // handleAgentFirstReport clears the flag, so the extra attributes are added once per
        // context. They are stored before this message's own attributes.
        if (reportingComponentContext.isFirstReportMessage()) {
            handleAgentFirstReport(reportingComponentContext, incomingReport);
        }
        handleEndPointAttribute(incomingReport.getEPID(), incomingReport.getAccountId(),
                reportingComponentContext.getEndpointTypeDescriptor(), incomingReport.getAttributeData(),
                reportingComponentContext.isPrivacyMode());
    }

    private void handleAgentFirstReport(ReportingComponentContext context, IncomingReportMessage message) {
        // Cleared before the attributes are built, so any later report from the same context takes
        // the normal path.
        context.setFirstReportMessage(false);
        int epId = context.getEpID();
        if (LOG.isDebugEnabled()) {
            LOG.debug("handling a first Incoming Report Message for EpId [{}] ", epId);
        }
        List<IncomingReportMessage.AttributeData> epAttributeForUpdate = new ArrayList<>();

        // add privacy attribute
        IncomingReportMessage.AttributeData enforcePrivacy  = new IncomingReportMessage.AttributeData(92 , String.valueOf(context.isPrivacyMode()));
        epAttributeForUpdate.add(enforcePrivacy);

        // record the epm name for this agent
        IncomingReportMessage.AttributeData currentEpm  = new IncomingReportMessage.AttributeData(32014 , epmAlias);
        epAttributeForUpdate.add(currentEpm);

        // The transport protocol is recorded only for AgentContext instances.
        if (context instanceof AgentContext) {
            // add transport protocol attribute
            AgentContext windowsContext = (AgentContext) context;
            IncomingReportMessage.AttributeData transportProtocol  = new IncomingReportMessage.AttributeData(32 , windowsContext.getAgentTransportProtocol().name());
            epAttributeForUpdate.add(transportProtocol);
        }

        // Device type is added only for agent report messages from a VDI context, and only when
        // getDeviceType(true) returns a value.
        if (message instanceof IncomingAgentReportMessage && ((Context) context).isVdi()) {
            // add device type attribute
            EndPointType epType = context.getEndpointTypeDescriptor().getEndPointType();
            DeviceType deviceType = epType.getDeviceType(true);
            if (deviceType != null) {
                IncomingReportMessage.AttributeData deviceTypeAttrData = new IncomingReportMessage.AttributeData(93, deviceType.getValue());
                epAttributeForUpdate.add(deviceTypeAttrData);
            }
        }

        // Passes false for encryption whatever the privacy mode is; the mode itself is one of the
        // stored values.
        handleEndPointAttribute(epId, context.getAccountId(), context.getEndpointTypeDescriptor(), epAttributeForUpdate, false);
    }

    private void handleTupleMessage(IncomingTupleMessage incomingReport) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("handling a tuple message from Physical EPID " + incomingReport.getPhysicalId());
        }
        // If the context is missing, the default of false stays, and the tuples are stored without
        // encrypting private contextual values.
        boolean shouldEncryptCtx = false;
        try {
            shouldEncryptCtx = incomingReport.getReportingComponentContext().isPrivacyMode();
        } catch (ContextNotFoundException e) {
            LOG.error("failed to get PrivacyMode IncomingTupleMessage since agent context is not found", e);
        }
        int accountId = incomingReport.getAccountId();
        int numOfTuples = tupleDataRepository.add(incomingReport.getIncomingTuples(), shouldEncryptCtx, accountId);
        // A strict comparison: with a chunk size of 1000, a total of 1000 buffered tuples waits
        // for the timer, while 1001 triggers a send.
        boolean shouldSendTuplesMsg = numOfTuples > rawDataReporterConfiguration.getTuplesMsgChuckSize();
        if (shouldSendTuplesMsg) {
            // sendAllData also flushes the buffered endpoint attributes, not just the tuples.
            sendAllData();
        }
    }

    /**
     * Adds attributes to the static repository and, when the repository reaches the chunk size,
     * queues a publish of attributes only.
     */
    private void handleEndPointAttribute(int epid, int accountId, EndpointTypeDescriptor epType, List<IncomingReportMessage.AttributeData> attributes, boolean shouldEncryptValues) {
        int repositorySize = staticDataRepository.add(epid, accountId, epType, attributes, shouldEncryptValues);
        // Inclusive comparison: with a chunk size of 500, a repository size of exactly 500
        // triggers a publish.
        boolean shouldSendStaticReports = repositorySize >= rawDataReporterConfiguration.getStaticReportMsgChuckSize();
        if (shouldSendStaticReports) {
            publisherService.submit(new Runnable() {
                @Override
                public void run() {
                    publishEndpointAttributesData();
                }
            });
        }
    }

    private void sendAllData() {
        // Send endpoint attributes and tuples
        publisherService.submit(new Runnable() {
            @Override
            public void run() {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Start Publishing data");
                }
                publishEndpointAttributesData();
                publishTuples();
                LOG.trace("Finish Publishing data");
            }
        });
    }

    private void publishEndpointAttributesData() {
        try {
            // Drains the repository, so these attributes are not included in any later publish.
            Map<Integer, EndpointStaticAttributes> endpointsAttributes = staticDataRepository.removeAttributes();
            if (!endpointsAttributes.isEmpty()) {
                List<EndpointStaticAttributes> attributeDataList = extractEndpointData(endpointsAttributes);
                rawDataReportsPublisher.send(attributeDataList);
            }

        } catch (Exception e) {
            LOG.error("failed to publish sendEndpointAttributesData", e);
        }
    }

    /**
     * Keeps only the non-empty values; the endpoint id key is used only for logging.
     */
    private List<EndpointStaticAttributes> extractEndpointData(Map<Integer, EndpointStaticAttributes> data) {
        LOG.trace("Enter extractEndpointData()::  data=[{}]",data);
        List<EndpointStaticAttributes> endpointsStaticsToReport = new ArrayList<>();

        for (Map.Entry<Integer, EndpointStaticAttributes> endpointStaticAttributesEntry : data.entrySet()) {
            Integer epId = endpointStaticAttributesEntry.getKey();
            EndpointStaticAttributes endpointStaticAttributes = endpointStaticAttributesEntry.getValue();
            if (!endpointStaticAttributes.isEmpty()) {
                LOG.debug("adding ep data for epID=[{}] to report msg ",epId);
                endpointsStaticsToReport.add(endpointStaticAttributes);
            }
        }
        LOG.trace("Exit extractEndpointData():: endpointsStaticsToReport=[{}]",endpointsStaticsToReport);
        return endpointsStaticsToReport;
    }

    private void publishTuples() {
        // The timestamp is taken before draining, so it marks the start of this publish and not
        // the time the tuples arrived.
        long reportTimestamp = System.currentTimeMillis();
        try {
            List<TupleMessageTuple> data = tupleDataRepository.remove();
            if (CollectionUtils.isEmpty(data)) return; // no data to send
            rawDataReportsPublisher.send(reportTimestamp, data);
        } catch (Exception e) {
            LOG.error("failed to publish tuples", e);
        }
    }

    @GRObjectMapped
    public static class RawDataReporterConfiguration implements UpdatableGRObject<RawDataReporterConfiguration> {
        @GRField
        private int tuplesMsgChuckSize;
        @GRField
        private int staticReportMsgChuckSize;
        /**
         * Stored under the name rawDataReportingIntervalInSec instead of the field name.
         */
        @GRField(value = "rawDataReportingIntervalInSec")
        private int reportingIntervalInSec;

        public RawDataReporterConfiguration() { // GR
        }

        public RawDataReporterConfiguration(int tuplesMsgChuckSize, int staticReportMsgChuckSize, int reportingIntervalInSec) {
            this.tuplesMsgChuckSize = tuplesMsgChuckSize;
            this.staticReportMsgChuckSize = staticReportMsgChuckSize;
            this.reportingIntervalInSec = reportingIntervalInSec;
        }

        @Override
        public void update(RawDataReporterConfiguration newGRObj) {
            this.tuplesMsgChuckSize = newGRObj.tuplesMsgChuckSize;
            this.staticReportMsgChuckSize = newGRObj.staticReportMsgChuckSize;
        }

        public int getTuplesMsgChuckSize() {
            return tuplesMsgChuckSize;
        }

        public int getStaticReportMsgChuckSize() {
            return staticReportMsgChuckSize;
        }

        public int getReportingIntervalInSec() {
            return reportingIntervalInSec;
        }

        @Override
        public String toString() {
            return "RawDataReporterConfiguration{" +
                    "tuplesMsgChuckSize=" + tuplesMsgChuckSize +
                    ", staticReportMsgChuckSize=" + staticReportMsgChuckSize +
                    ", reportingIntervalInSec=" + reportingIntervalInSec +
                    '}';
        }
    }

}
