/*
 * Turns log-upload requests for mobile endpoints into pooled device requests and reports the
 * results back over the async channel. Once init has registered this object, each
 * AgentLogUploadMessage on the event bus becomes a DeviceLogRequest holding the endpoint and
 * correlation IDs. That request is stored in the pool under the device's account/device context
 * key, with the configured lifetime and the number of collectors serving the device. Collectors
 * then receive the request from the pool. receiveLogFile uploads each returned zip and reports its
 * stored path, and logRequestSentToDC reports how many files to expect for a correlation ID.
 */
package com.evvirex.mdg.logs;

import com.evvirex.common.messages.control.AgentLogUploadMessage;
import com.evvirex.common.messages.epmservices.SaveAgentLogMessage;
import com.evvirex.common.model.sysconfig.configuration.ConfigurationMappedObject;
import com.evvirex.epm.EndpointManager;
import com.evvirex.epm.util.FileUploadClient;
import com.evvirex.mdg.DeviceContext;
import com.evvirex.mdg.DeviceContextManager;
import com.evvirex.mdg.dc.DataCollectorManager;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

public class MobileDeviceLogCollectionHandler implements LogCollectionHandler
{
   private static final Logger LOG = LoggerFactory.getLogger(MobileDeviceLogCollectionHandler.class);

   private EventBus eventBus;
   private DeviceLogsRequestPool logsRequestPool;
   private DeviceContextManager deviceContextManager;
   private DataCollectorManager dataCollectorManager;
   private AsyncCommHandler asyncCommHandler;
   private DeviceLogCollectorHandlerConfiguration configuration;

   @Required
   public void setEventBus(EventBus eventBus)
   {
      this.eventBus = eventBus;
   }

   @Required
   public void setDeviceContextManager(DeviceContextManager deviceContextManager)
   {
      this.deviceContextManager = deviceContextManager;
   }

   @Required
   public void setLogsRequestPool(DeviceLogsRequestPool logsRequestPool)
   {
      this.logsRequestPool = logsRequestPool;
   }

   @Required
   public void setAsyncCommHandler(AsyncCommHandler asyncCommHandler)
   {
      this.asyncCommHandler = asyncCommHandler;
   }

   @Required
   public void setConfiguration(DeviceLogCollectorHandlerConfiguration configuration)
   {
      this.configuration = configuration;
   }

   @Required
   public void setDataCollectorManager(DataCollectorManager dataCollectorManager)
   {
      this.dataCollectorManager = dataCollectorManager;
   }

   /**
    * Must run after setEventBus. Registering makes the bus deliver AgentLogUploadMessage events to
    * requestLogs; without it requestLogs is never invoked.
    */
   public void init()
   {
      eventBus.register(this);
   }

   @Subscribe
   public void requestLogs(AgentLogUploadMessage message)
   {
      LOG.info("Enter requestLogs():: {}", message);

      //find the device context of the requested endpoint
      DeviceContext deviceContext = deviceContextManager.getDeviceContextByEPId(message.getEndpointID());
      // Without a device context there is no account/device key to store the request under, so the
      // message is dropped with only a log line.
      if (deviceContext == null)
      {
         LOG.info("Log collection requested for endpoint #{} but device context for it not found.", message.getEndpointID());
         return;
      }
      Map <String, String> params = new HashMap <>();
      params.put(Params.ENDPOINT_ID, String.valueOf(message.getEndpointID()));
      params.put(Params.CORRELATION_ID, message.getCorrelationID());
      LOG.info("adding log request for device {} with params {}", deviceContext.getDeviceId(), params);
      // This count is how many distinct collectors must poll before the pool treats the request as
      // complete. The pool raises a count of 0 to 1.
      int numOfDataCollectors = dataCollectorManager.getDataCollectorContextsByDeviceId(deviceContext.getAccountId(), deviceContext.getDeviceId()).size();
      // The key must match the one the pool rebuilds from a DataCollectorKey in pollRequest, so
      // both build it with DeviceContext.contextKey from account ID then device ID.
      logsRequestPool.addRequest(new DeviceLogRequest(DeviceContext.contextKey(deviceContext.getAccountId(), deviceContext.getDeviceId()), params),
            configuration.getLogRequestExpirationTimeInSeconds(), numOfDataCollectors);
      LOG.info("Exit requestLogs()::");
   }

   @Override
   public void receiveLogFile(Map <String, String> params, byte[] zipStream)
   {
      LOG.info("Enter receiveLogFile():: {}", params);
      // Integer.parseInt throws NumberFormatException if the endpoint ID is missing or not
      // numeric, and it does so before anything is uploaded. The package name is the one the pool
      // added for the collector that polled.
      final int endpointId = Integer.parseInt(params.get(Params.ENDPOINT_ID));
      final String correlationID = params.get(Params.CORRELATION_ID);
      final String packageName = params.get(Params.APPLICATION_PKG_NAME);

      //upload file to management and report the stored file path
      FileUploadClient.uploadFileToManagement(EndpointManager.getInstance().getRestUrlLocator(), zipStream, new ResponseExtractor <Object>()
      {
         @Override
         public Object extractData(ClientHttpResponse response) throws IOException
         {
            // The management response body is taken as the stored file's path. It is sent on in a
            // SaveAgentLogMessage with the endpoint, correlation ID and package name captured
            // above.
            String filePath = IOUtils.toString(response.getBody());
            asyncCommHandler.sendMessage(new SaveAgentLogMessage(endpointId, correlationID,packageName, filePath));
            return null;
         }
      });
      LOG.info("Exit receiveLogFile()::");
   }

   @Override
   public void logRequestSentToDC(Map <String, String> params, int expectedNumOfLogFiles)
   {
      LOG.info("Enter logRequestSentToDC():: {} , expectedNumOfLogFiles {}", params, expectedNumOfLogFiles);
      final int endpointId = Integer.parseInt(params.get(Params.ENDPOINT_ID));
      final String correlationID = params.get(Params.CORRELATION_ID);
      // The pool calls this when a request expires. expectedNumOfLogFiles is the number of
      // collectors that received the request, which is how many uploads can arrive for this
      // correlation ID.
      asyncCommHandler.sendMessage(new SaveAgentLogMessage(endpointId, correlationID,expectedNumOfLogFiles));
      LOG.info("Exit logRequestSentToDC()::");
   }

   /**
    * Bound to the /evvirex/mobile/collectLogs configuration path. Its single field is the lifetime
    * in seconds that requestLogs passes to the pool for each new request.
    */
   @GRObjectMapped
   public static class DeviceLogCollectorHandlerConfiguration extends ConfigurationMappedObject
   {
      @GRField("logRequestExpirationTimeInSeconds")
      private int logRequestExpirationTimeInSeconds;

      public DeviceLogCollectorHandlerConfiguration()
      {
         super("/evvirex/mobile/collectLogs");
      }

      public int getLogRequestExpirationTimeInSeconds()
      {
         return logRequestExpirationTimeInSeconds;
      }

      public void setLogRequestExpirationTimeInSeconds(int logRequestExpirationTimeInSeconds)
      {
         this.logRequestExpirationTimeInSeconds = logRequestExpirationTimeInSeconds;
      }
   }
}
