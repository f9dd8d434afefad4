/*
 * Turns event-bus requests for an agent's file list, file uploads and log upload into entries in a
 * pool of awaiting requests keyed by endpoint ID, and forwards log archives that an agent sends
 * back to the management server. Each subscribed handler looks up the agent context for the
 * message's endpoint. It drops the request when there is no context, and otherwise queues the
 * matching event with the configured expiration. The required setters must all run before init
 * registers the instance on the bus, since every handler reads agentManager, logsRequestPool and
 * configuration. receiveLogFile uploads the zipped logs and, once the server responds, raises a
 * save event that carries the returned path and the progress counters.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.messages.control.AgentListFilesMessage;
import com.evvirex.common.messages.control.AgentLogUploadMessage;
import com.evvirex.common.messages.control.AgentUploadFilesMessage;
import com.evvirex.common.resturls.RestUrlLocator;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.events.AgentListFilesEvent;
import com.evvirex.epm.events.AgentStartLogUploadEvent;
import com.evvirex.epm.events.AgentUploadFilesEvent;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.SaveAgentLogEvent;
import com.evvirex.epm.util.FileUploadClient;
import com.evvirex.system.common.utils.AwaitingRequestsPool;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

public class HttpAgentLogCollectionHandler implements AwaitingRequestsPool.PoolObserver<AgentLogUploadMessage>, LogCollectionHandler
{
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentLogCollectionHandler.class);

    private EventBus eventBus;
    private AwaitingCollectLogRequestsPool logsRequestPool;
    private AgentManager agentManager;
    private EventManager eventManager;
    /**
     * Supplies the one expiration value, in seconds, shared by all three kinds of queued request.
     */
    private LogCollectorHandlerConfiguration configuration;
    private RestUrlLocator restUrlLocator;

    @Required
    public void setRestUrlLocator(RestUrlLocator restUrlLocator)
    {
        this.restUrlLocator = restUrlLocator;
    }

    @Required
    public void setEventManager(EventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    @Required
    public void setEventBus(EventBus eventBus)
    {
        this.eventBus = eventBus;
    }

    @Required
    public void setAgentManager(AgentManager agentManager)
    {
        this.agentManager = agentManager;
    }

    @Required
    public void setLogsRequestPool(AwaitingCollectLogRequestsPool logsRequestPool)
    {
        this.logsRequestPool = logsRequestPool;
    }

    @Required
    public void setConfiguration(LogCollectorHandlerConfiguration configuration)
    {
        this.configuration = configuration;
    }

    public void init()
    {
        // Until this registration runs, none of the @Subscribe methods receive messages, so no
        // requests reach the pool.
        eventBus.register(this);
    }

    @Subscribe
    public void requestFilesList(AgentListFilesMessage message)
    {
        LOG.trace("Enter requestFilesList():: {}", message);
        HttpAgentContext agentContext = agentManager.getAgentContext(message.getEndpointID());
        // A missing context means the agent manager does not know this endpoint. The request is
        // dropped with only a debug log, and no pool entry is created.
        if (agentContext == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Files list requested for endpoint #{} but agent context for it not found.", message.getEndpointID());

            }
            return;
        }

        LOG.info("adding files list request for agent {} ", agentContext);
        // The request is stored under the endpoint ID, and the expiration is read from
        // configuration on every call, so changes to the configuration apply to the next request.
        logsRequestPool.addRequest(message.getEndpointID(), new AgentListFilesEvent(message.getEndpointID()), configuration.getLogRequestExpirationTimeInSeconds(), 1);
        LOG.trace("Exit requestFilesList()::");
    }

    @Subscribe
    public void requestFilesUpload(AgentUploadFilesMessage message)
    {
        LOG.trace("Enter requestFilesUpload():: {}", message);
        HttpAgentContext agentContext = agentManager.getAgentContext(message.getEndpointID());
        if (agentContext == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Files upload requested for endpoint #{} but agent context for it not found.", message.getEndpointID());

            }
            return;
        }
        LOG.info("adding files upload request for agent {} ", agentContext);
        // The file list is copied from the incoming message into the event, so the queued request
        // names exactly the files that were asked for.
        logsRequestPool.addRequest(message.getEndpointID(), new AgentUploadFilesEvent(message.getEndpointID(),message.getFilesList()),
                configuration.getLogRequestExpirationTimeInSeconds(), 1);
        LOG.trace("Exit requestFilesUpload()::");
    }

    @Subscribe
    public void requestLogs(AgentLogUploadMessage message)
    {
        LOG.trace("Enter requestLogs():: {}", message);
        HttpAgentContext agentContext = agentManager.getAgentContext(message.getEndpointID());
        if (agentContext == null)
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Log collection requested for endpoint #{} but agent context for it not found.", message.getEndpointID());

            }
            return;
        }
        LOG.info("adding log request for agent {} ", agentContext);
        // Follows the same lookup-then-queue pattern as the list and upload handlers, with an
        // event that starts the log upload.
        logsRequestPool.addRequest(message.getEndpointID(), new AgentStartLogUploadEvent(message.getEndpointID()), configuration.getLogRequestExpirationTimeInSeconds(), 1);
        LOG.trace("Exit requestLogs()::");
    }

    @Override
    public void receiveLogFile(final int epId, final IncomingLogUploadMessage logUploadMessage)
    {
        LOG.info("Enter receiveLogFile():: epId[{}] logUploadMessage[{}", epId, logUploadMessage);
        // restUrlLocator is passed through so the upload client can resolve the management URL,
        // and the extractor below runs only on the server's response.
        FileUploadClient.uploadFileToManagement(restUrlLocator, logUploadMessage.getZippedLogs(), new ResponseExtractor<Object>()
        {
            @Override
            public Object extractData(ClientHttpResponse clientHttpResponse) throws IOException
            {
                // The response body is read as a string and treated as the path of the stored
                // file. This IOUtils overload decodes it with the platform default charset.
                String filePath = IOUtils.toString(clientHttpResponse.getBody());
                // epId and logUploadMessage are final so the anonymous extractor can capture them.
                // The file and size counters are passed through unchanged, so file 2 of 5 arrives
                // as currentFileNumber 2 and totalFiles 5.
                HttpAgentLogCollectionHandler.this.eventManager.handle(new SaveAgentLogEvent(epId,
                        logUploadMessage.getTotalFiles(), logUploadMessage.getCurrentFileNumber(),
                        logUploadMessage.getTotalSizeInBytes(), logUploadMessage.getCurrentSizeInBytes(), filePath));
                // The extractor exists only for the side effect of raising the event, so its
                // return value is null.
                return null;
            }
        });

        LOG.info("Exit receiveLogFile()::");
    }

    @Override
    public void onRequestRemoval(AgentLogUploadMessage agentLogUploadMessage, int polledRequestCount)
    {
    }

    /**
     * Lets the container supply the request expiration without this class depending on a concrete
     * configuration type.
     */
    public interface LogCollectorHandlerConfiguration
    {
        int getLogRequestExpirationTimeInSeconds();
    }
}
