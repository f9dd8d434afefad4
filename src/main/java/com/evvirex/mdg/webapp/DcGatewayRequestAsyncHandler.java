/*
 * Accepts data-collector gateway requests in servlet async mode and runs them on a fixed-size
 * worker pool. handleRequest adds a stats listener and a timeout to the AsyncContext, then queues
 * an AsyncRequestProcessor. The worker picks a builder from requestParsers by message type and
 * passes the built request to the collector handler. It then serializes the response to JSON and
 * completes the context. All the setters must be called before init(), which builds the builder
 * map and the pool from them, and init() must run before handleRequest.
 */
package com.evvirex.mdg.webapp;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.mdg.MobileStats;
import com.evvirex.mdg.MobileStatsType;
import com.evvirex.mdg.dc.DataCollectorRequestsHandler;
import com.evvirex.mdg.dc.messages.DataCollectorRequest;
import com.evvirex.mdg.dc.messages.DataCollectorResponse;
import com.evvirex.mdg.dc.messages.MessageType;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.evvirex.system.threads.ThreadPoolsManager;
import com.evvirex.webappcore.utils.ServletUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class DcGatewayRequestAsyncHandler implements DcGatewayRequestHandler
{
    private static final Logger logger = LoggerFactory.getLogger(DcGatewayRequestAsyncHandler.class);

    private DataCollectorResponseMessageSerializer responseMessageSerializer;
    private DataCollectorRequestsHandler collectorRequestsHandler;
    private MobileStats mobileStatsReporter;
    private DataCollectorRequestParametersParser requestParametersParser;
    private AccountIdentificationService accountIdentificationService;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Keyed by the message type that the parameters parser reads from the request, and filled only
     * in init(); a type with no entry makes parseRequest call parse on a null builder, which
     * process() turns into a 500 response.
     */
    private Map<MessageType, DataCollectorRequestBuilder> requestParsers = new HashMap<MessageType, DataCollectorRequestBuilder>();
    private Config config;


    @Required
    public void setResponseMessageSerializer(DataCollectorResponseMessageSerializer responseMessageSerializer)
    {
        this.responseMessageSerializer = responseMessageSerializer;
    }

    @Required
    public void setCollectorRequestsHandler(DataCollectorRequestsHandler collectorRequestsHandler)
    {
        this.collectorRequestsHandler = collectorRequestsHandler;
    }

    @Required
    public void setMobileStatsReporter(MobileStats mobileStatsReporter)
    {
        this.mobileStatsReporter = mobileStatsReporter;
    }

    @Required
    public void setRequestParametersParser(DataCollectorRequestParametersParser requestParametersParser)
    {
        this.requestParametersParser = requestParametersParser;
    }

    @Required
    public void setAccountIdentificationService(AccountIdentificationService accountIdentificationService)
    {
        this.accountIdentificationService = accountIdentificationService;
    }

    @Required
    public void setConfig(Config config)
    {
        this.config = config;
    }

    public void init()
    {
        logger.info("Enter init()::");
        // Every builder shares the same parameters parser and account identification service, so
        // those setters must already have been called.
        requestParsers.put(MessageType.AppEvents, new ApplicationEventsMessageBuilder(requestParametersParser, accountIdentificationService));
        requestParsers.put(MessageType.KeepAlive, new KeepAliveRequestBuilder(requestParametersParser, accountIdentificationService));
        requestParsers.put(MessageType.HandshakeAttributes, new HandshakeAttributesMessageBuilder(requestParametersParser, accountIdentificationService));
        requestParsers.put(MessageType.CrashDump, new CrashDumpMessageBuilder(requestParametersParser, accountIdentificationService));

        // Core and maximum size are both poolSize and the queue is unbounded, so at most poolSize
        // requests run at once while the rest wait without limit; poolSize is read only here, so
        // the pool keeps this size after init.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("dcgateway-worker-%d").build();
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        logger.info("init():: creating thread pool with size={}", config.getPoolSize());
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(config.getPoolSize(), config.getPoolSize(), 0L, TimeUnit.MILLISECONDS, queue, threadFactory);
        // handleRequest submits to the executor returned by the registry, so that is the one kept
        // in the field.
        threadPoolExecutor = (ThreadPoolExecutor) ThreadPoolsManager.getInstance().register(this.getClass(), "DcGateway", executorService);
        logger.info("Exit init()::");
    }

    @Override
    public void handleRequest(AsyncContext asyncCtx)
    {
        asyncCtx.addListener(new DcGatewayAsyncListener(mobileStatsReporter));
        // Minutes become milliseconds, e.g. 2 becomes 120000, and in the servlet API zero or less
        // means no timeout; the value is read per request, so an updated asyncTimeout applies to
        // later requests.
        asyncCtx.setTimeout(TimeUnit.MINUTES.toMillis(config.getAsyncTimeoutInMinutes()));
        // The current time is captured at submission, so the worker can report how long the task
        // waited in the queue.
        threadPoolExecutor.execute(new AsyncRequestProcessor(asyncCtx, System.currentTimeMillis()));
    }

    /**
     * Worker task for one async request; it holds the context until it calls complete().
     */
    public class AsyncRequestProcessor implements Runnable
    {
        private AsyncContext asyncContext;
        private long enterQueueTimestamp;

        public AsyncRequestProcessor(AsyncContext asyncContext, long enterQueueTimestamp)
        {
            this.asyncContext = asyncContext;
            this.enterQueueTimestamp = enterQueueTimestamp;
        }

        @Override
        public void run()
        {
            // Anything process() lets escape is only logged here, so it does not propagate into
            // the pool worker thread.
            try
            {
                process();
            }
            catch (Exception e)
            {
                logger.error("failed to handle request", e);
            }
        }

        private void process() throws IOException
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Enter process():: request={}", ServletUtils.toString((HttpServletRequest) asyncContext.getRequest()));
            }
            // Reported from the enqueue timestamp before any request work, so it covers only the
            // wait in the queue.
            mobileStatsReporter.reportTime(MobileStatsType.ASYNC_DC_REQ_QUEUE, enterQueueTimestamp);
            HttpServletResponse response = (HttpServletResponse) asyncContext.getResponse();
            HttpServletRequest request = (HttpServletRequest) asyncContext.getRequest();
            response.setContentType("application/json;charset=UTF-8");
            // The writer is obtained outside the inner try, so an IOException here goes up to
            // run() and skips the failure counter, the timing report and complete() below.
            PrintWriter out = response.getWriter();
            try
            {
                // Any failure in parsing, handling or serializing lands in the catch with a 500,
                // including a message type that has no registered builder.
                DataCollectorRequest dataCollectorRequest = parseRequest(request);
                DataCollectorResponse dcResponse = collectorRequestsHandler.handleRequest(dataCollectorRequest);
                String jsonResponse = responseMessageSerializer.toString(dcResponse);
                // The response is logged only when it has content and enterprise logging is not
                // turned off.
                if (!(dcResponse.isEmpty() || config.turnOffEnterpriseLogging))
                    logger.info("dcKey [{}] , msgType [{}] ,returned json response [{}}", dataCollectorRequest.getDataCollectorKey(), dataCollectorRequest.getMessageType(), jsonResponse);
                out.print(jsonResponse);
                response.setStatus(HttpServletResponse.SC_OK);
            }
            catch (Exception e)
            {
                logger.error("fail to handle request " + ServletUtils.toString(request), e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                // The body is the exception's message; PrintWriter prints a null message as the
                // text null.
                out.print(e.getMessage());
                mobileStatsReporter.reportValue(MobileStatsType.DC_GW_FAILED_REQUESTS_NUMBER, 1L);
            }

            // Passed the same enqueue timestamp as the queue report, so this span includes the
            // time spent waiting in the queue.
            mobileStatsReporter.reportTime(MobileStatsType.DC_GW_AVG_PROCESSING_TIME, enterQueueTimestamp);
            // Ends the async cycle so the container can finish the response; it is reached after
            // both the success and the error branch of the inner try.
            asyncContext.complete();
            if (logger.isTraceEnabled())
            {
                logger.trace("Exit ()::");
            }
        }
    }

    /**
     * Looks up the builder registered in init() for the request's message type and lets that
     * builder produce the typed request.
     */
    private DataCollectorRequest parseRequest(HttpServletRequest request)
    {
        MessageType msg_type = requestParametersParser.getMessageType(request);
        DataCollectorRequestBuilder requestParser = requestParsers.get(msg_type);
        return requestParser.parse(request);
    }

    /**
     * Bound from the GR configuration keys named in the annotations; asyncTimeout is in minutes.
     */
    @GRObjectMapped
    public static class Config implements UpdatableGRObject<Config>
    {

        @GRField("dcGatewayThreadPoolSize")
        int poolSize;

        @GRField("dcGatewayAsyncTimeoutMinutes")
        int asyncTimeout;

        /**
         * Read directly by the outer class when it decides whether to log responses, since there
         * is no getter.
         */
        @GRField("turnOffEnterpriseLogging")
        private boolean turnOffEnterpriseLogging;

        public int getPoolSize()
        {
            return poolSize;
        }

        public void setPoolSize(int poolSize)
        {
            this.poolSize = poolSize;
        }

        public int getAsyncTimeoutInMinutes()
        {
            return asyncTimeout;
        }

        public void setAsyncTimeout(int asyncTimeout)
        {
            this.asyncTimeout = asyncTimeout;
        }

        @Override
        public String toString()
        {
            return "Config{" +
                    "poolSize=" + poolSize +
                    ", asyncTimeout=" + asyncTimeout +
                    ", turnOffEnterpriseLogging=" + turnOffEnterpriseLogging +
                    '}';
        }

        @Override
        public void update(Config newGRObj)
        {
            // Only the logging switch and the timeout are copied, so poolSize keeps its old value.
            turnOffEnterpriseLogging = newGRObj.turnOffEnterpriseLogging;
            this.asyncTimeout = newGRObj.asyncTimeout;
        }
    }
}
