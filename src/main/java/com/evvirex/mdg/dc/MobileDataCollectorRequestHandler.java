/*
 * Serves each incoming collector request by looking up the context for its key, creating one when
 * none is cached, and letting that context build the response. Processing time is recorded per
 * message type for four types only, and it is recorded even when handling throws. init registers
 * the handler on the event bus.
 */
package com.evvirex.mdg.dc;

import com.evvirex.mdg.MobileStats;
import com.evvirex.mdg.MobileStatsType;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.evvirex.mdg.dc.messages.DataCollectorResponse;
import com.evvirex.mdg.dc.messages.MessageType;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileDataCollectorRequestHandler implements DataCollectorRequestsHandler {

    private static Logger LOG = LoggerFactory.getLogger(MobileDataCollectorRequestHandler.class);

    private DataCollectorManager dataCollectorManager;
    private EventBus eventBus;
    private MobileStats mobileStatsReporter;

    public MobileDataCollectorRequestHandler(DataCollectorManager dataCollectorManager, EventBus eventBus, MobileStats mobileStatsReporter) {
        this.dataCollectorManager = dataCollectorManager;
        this.eventBus = eventBus;
        this.mobileStatsReporter = mobileStatsReporter;
    }

    public void init() {
        LOG.info("Enter init()::");
        //register to the Guava event bus.
        eventBus.register(this);
        LOG.info("Exit init()::");
    }


    @Override
    public DataCollectorResponse handleRequest(DataCollectorRequest request) {
        LOG.trace("Enter handleRequest():: request {}", request);
        // Taken before the lookup, so the recorded time covers lookup, any creation and the
        // handling itself.
        long start = System.currentTimeMillis();
        DataCollectorResponse response = null;
        try {
            DataCollectorContext dataCollectorContext = dataCollectorManager.findDataCollectorContext(request.getDataCollectorKey());
            if (dataCollectorContext == null) {
                // In B2C mode this can be a rejected, uncached context; it still handles the
                // request and produces the response.
                dataCollectorContext = dataCollectorManager.createDataCollectorContext(request.getDataCollectorKey());
            }

            response = dataCollectorContext.handle(request);

        } finally {
            // Runs in finally so a failing request is still timed; the exception then propagates
            // to the caller.
            reportStats(request, start);
        }
        LOG.trace("Exit handleRequest():: response {}", response);
        return response;
    }

    private MobileStatsType getMobileRequestStatsType(MessageType messageType)
    {
        MobileStatsType type;

        try {
            // Switching on a null enum throws NullPointerException, which the catch below logs and
            // turns into null, so a request without a message type skips timing.
            switch (messageType) {
                case AppEvents:
                    type = MobileStatsType.MOBILE_REQ_HANDLER_APP_EVENTS_PROCESSING_TIME;
                    break;

                case KeepAlive:
                    type = MobileStatsType.MOBILE_REQ_HANDLER_KEEP_ALIVE_PROCESSING_TIME;
                    break;

                case HandshakeAttributes:
                    type = MobileStatsType.MOBILE_REQ_HANDLER_HANDSHAKE_PROCESSING_TIME;
                    break;

                case CrashDump:
                    type = MobileStatsType.MOBILE_REQ_HANDLER_CRASH_DUMP_PROCESSING_TIME;
                    break;

                default:
                    // Message types other than the four listed get no timing stat.
                    return null;
            }
        }
        catch (Exception e)
        {
            LOG.error("Failed to getMobileRequestStatsType", e);
            return null;
        }
        return type;
    }

    private void reportStats(DataCollectorRequest dataCollectorRequest, long requestProcessingStartTime)
    {
        MobileStatsType requestStatsType =  getMobileRequestStatsType(dataCollectorRequest.getMessageType());
        if (requestStatsType != null)
        {
            // The start timestamp in milliseconds is passed, not an elapsed value.
            this.mobileStatsReporter.reportTime(dataCollectorRequest.getDataCollectorKey(), requestStatsType, requestProcessingStartTime);
        }
    }
}
