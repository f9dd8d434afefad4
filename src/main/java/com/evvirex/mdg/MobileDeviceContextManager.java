package com.evvirex.mdg;

import com.evvirex.common.messages.epmservices.EpmServiceOutgoingMessage;
import com.evvirex.common.messages.epmservices.NewMobileEPMessage;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.epm.core.ReportingComponentContextLookup;
import com.evvirex.mdg.configuration.MobileDeviceConfiguration;
import com.evvirex.mdg.dc.DataCollectorContext;
import com.evvirex.mdg.dc.DataCollectorManager;
import com.evvirex.mdg.dc.RetryDeviceContextRegistrationRequest;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.communicationlayer.Callback;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * MobileDeviceContextManager manages the life cycle of device contexts.
 * It keeps device contexts in a cache, requests their EP ids from the epm services
 * and provides the device contexts to other components.
 */
public class MobileDeviceContextManager implements DeviceContextManager,ReportingComponentContextLookup {
    private static Logger LOG = LoggerFactory.getLogger(MobileDeviceContextManager.class);

    private DataCollectorManager dataCollectorManager;

    //helps to communicate with the epm services
    private AsyncCommHandler asyncCommHandler;

    //holds the device context objects
    private MonitoredDeviceContextCache deviceContextCache;
    private EventBus eventBus;
    private OperationalConfiguration operationalConfiguration;

    @Required
    public void setOperationalConfiguration(OperationalConfiguration operationalConfiguration) {
        this.operationalConfiguration = operationalConfiguration;
    }

    @Required
    public void setAsyncCommHandler(AsyncCommHandler asyncCommHandler) {
        this.asyncCommHandler = asyncCommHandler;
    }

    @Required
    public void setDataCollectorManager(DataCollectorManager dataCollectorManager) {
        this.dataCollectorManager = dataCollectorManager;
    }

    @Required
    public void setDeviceContextCache(MonitoredDeviceContextCache deviceContextCache) {
        this.deviceContextCache = deviceContextCache;
    }

    @Required
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
        // Registering here lets the event bus deliver RetryDeviceContextRegistrationRequest events
        // to the @Subscribe handler below once the bus is injected.
        this.eventBus.register(this);
    }

    @Override
    public DeviceContext getDeviceContextByEPId(int epId) {
        return deviceContextCache.getByEPId(epId);
    }

    /**
     * Method that gets called in order to re-register device.
     * If the device context is already registered, the data collector is notified right away.
     *
     * @param request the retry request holding the data collector context
     */
    @Subscribe
    public void handleUpdateDataCollectorWithDeviceContextRequest(RetryDeviceContextRegistrationRequest request) {
        LOG.trace("Enter handleUpdateDataCollectorWithDeviceContextRequest():: {}", request);

        DataCollectorContext dataCollectorContext = request.getDataCollectorContext();
        DeviceContext deviceContext = getOrCreateDeviceContext(dataCollectorContext.getKey().getAccountId(),
                dataCollectorContext.getKey().getDeviceId());
        // Only an already Registered context is reported right away. In any other state, the
        // collector hears the outcome from updateDataCollectorsOnDeviceRegistration when the EPId
        // request completes.
        if (deviceContext.getState().equals(DeviceContext.State.Registered)) {
            dataCollectorContext.handleDeviceContextEndpointCreation(true);
        }

        LOG.trace("Exit handleUpdateDataCollectorWithDeviceContextRequest()::");
    }

    /**
     * get the devices that are monitored for EPM
     * @return list of mobile devices
     */
    @Override
    public List<DeviceContext> getAllDeviceContext() {
        // The read lock covers only the getAllContexts call. The returned list is used by the
        // caller after the lock is released.
        deviceContextCache.readLock();
        try {
            return deviceContextCache.getAllContexts();
        } finally {
            deviceContextCache.readUnLock();
        }
    }

    /**
     * get device context for a given device Id and account id
     * @param accountId account id for the DeviceContext
     * @param deviceID device id for the DeviceContext
     * @return DeviceContext that match the device Id provided as a parameter
     *         In case DeviceContext not found, the method creates new DeviceContext and return it
     *
     * When a new DeviceContext is created, an EPId request is made for this device.
     */
    @Override
    public DeviceContext getDeviceContextByDeviceId(int accountId, String deviceID) {
        LOG.trace("Enter getDeviceContextByDeviceId():: deviceID [{}]", deviceID);

        DeviceContext retDeviceContext = getOrCreateDeviceContext(accountId, deviceID);

        LOG.trace("Exit getDeviceContextByDeviceId()::");

        return retDeviceContext;
    }

    /**
     * Failure path for a send error, a timeout, an error response or an exception while applying
     * the response. Moving the state back to Initializing makes the next getOrCreateDeviceContext
     * call for this device request an EPId again, and the collectors are told success=false.
     */
    private void handleFailToGetEPIdForDeviceId(DeviceContext deviceContext) {
        LOG.info("Enter handleFailToGetEPIdForDeviceId()::{}", deviceContext);
        LOG.info("updating context state to Initializing [{}]", deviceContext);
        deviceContext.setState(DeviceContext.State.Initializing);

        LOG.info("updating data collectors that i failed to get epId for device context ");
        updateDataCollectorsOnDeviceRegistration(deviceContext, false);
        LOG.info("Exit handleFailToGetEPIdForDeviceId()::");
    }

    @Override
    public ReportingComponentContext getContextByEPId(int epId) {
        return deviceContextCache.getByEPId(epId);
    }

    private DeviceContext getOrCreateDeviceContext(int accountId, String deviceID) {
        LOG.trace("Enter getOrCreateDeviceContext():: deviceID [{}}", deviceID);

        // A write lock, not a read lock, keeps the lookup and the insert atomic, so two callers
        // asking for the same unknown device cannot both create a context.
        deviceContextCache.writeLock();
        DeviceContext deviceContext = null;
        // Decided under the lock but acted on after unlocking, so the send and its callbacks never
        // run while the cache lock is held.
        boolean shouldRequestForEPId = false;
        try {
            // Contexts are looked up by account and device id: the same device id of two accounts
            // gets a context, and an EP id, each.
            deviceContext = deviceContextCache.getByContextKey(DeviceContext.contextKey(accountId, deviceID));
            if (deviceContext == null) {
                if (!operationalConfiguration.isTurnOffEnterpriseLogging()) {
                    LOG.info("creating new device context for deviceId[{}]", deviceID);
                }
                deviceContext = new DeviceContext(accountId, deviceID);
                deviceContextCache.putByContextKey(DeviceContext.contextKey(accountId, deviceID), deviceContext);
                shouldRequestForEPId = true;

            } else {
                // A context in WaitingForEpId or Registered does not trigger another request. Only
                // Initializing, the state left after a failure, asks again.
                shouldRequestForEPId = deviceContext.getState().equals(DeviceContext.State.Initializing);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Device context found in [{}] state [{}]", deviceContext.getState(), deviceContext);
                }
            }
            if (shouldRequestForEPId) {
                //update device state to WaitingForEpId so that no other thread will try to also request for the EPId in the same time
                deviceContext.setState(DeviceContext.State.WaitingForEpId);
            }
        } finally {
            deviceContextCache.writeUnlock();
        }
        //a new context, or one left in Initializing state after a failed EPId request, asks for an EPId
        if (shouldRequestForEPId) {
            //ask for epId
            requestEPIdForDevice(deviceContext);
        }

        LOG.trace("Exit getOrCreateDeviceContext():: {}", deviceContext);
        return deviceContext;
    }


    /**
     * Sends without waiting, and the outcome arrives on the callback thread. An exception while
     * sending and a timeout both end in handleFailToGetEPIdForDeviceId.
     */
    private void requestEPIdForDevice(final DeviceContext deviceContext) {
        LOG.trace("Enter requestEPIdForDevice():: deviceContext [{}]", deviceContext);

        NewMobileEPMessage.Request getEPIdRequest = new NewMobileEPMessage.Request(deviceContext.getAccountId() ,deviceContext.getDeviceId());
        try {
            asyncCommHandler.sendRequestNoWait(getEPIdRequest, new Callback() {
                @Override
                public void onMessage(Serializable response) {
                    handleGetNewMobileEPRequestResult(response, deviceContext);
                }

                @Override
                public void onTimeout() {
                    LOG.error("Timeout on request for getting EPId for device [{}]", deviceContext);
                    handleFailToGetEPIdForDeviceId(deviceContext);
                }
            });
        } catch (Exception e) {
            LOG.error("fail to send requestEPIdForDevice",e);
            handleFailToGetEPIdForDeviceId(deviceContext);
        }
    }


    /**
     * resultOK becomes true only after updateDeviceRegistration returns. Any exception, including
     * a ClassCastException from an unexpected response type, therefore counts as a failure.
     */
    private void handleGetNewMobileEPRequestResult(Serializable response, DeviceContext deviceContext) {
        LOG.trace("Enter handleGetNewMobileEPRequestResult():: deviceId {} , response {}", deviceContext, response);

        boolean resultOK = false;
        try {
            switch (((EpmServiceOutgoingMessage)response).getMessageType()) {

                case NewMobileEpMessageResponse:
                    NewMobileEPMessage.Response newMobileMsgResponse = (NewMobileEPMessage.Response)response;
                    updateDeviceRegistration(deviceContext, newMobileMsgResponse);
                    resultOK = true;
                    break;

                case ErrorResponse:
                    LOG.error("got error {} from epm services in response for get or create mobile ep for device {}", response.toString(), deviceContext);
                    break;

                default:
                    LOG.error("Unknown response from epm services for get or create mobile epId , resposne {}", response);
                    break;
            }
        } catch (Exception e) {
            LOG.error("failed to update EPId for device "+deviceContext, e);
        }

        // Every path except a fully applied response runs the failure handler exactly once.
        if (!resultOK) {
            handleFailToGetEPIdForDeviceId(deviceContext);
        }

        LOG.trace("Exit handleGetNewMobileEPRequestResult()::");
    }

    private void updateDeviceRegistration(DeviceContext deviceContext, NewMobileEPMessage.Response registrationResponse) {

        if (!operationalConfiguration.isTurnOffEnterpriseLogging()) {
            LOG.info("Enter updateDeviceRegistration():: device [{}], registrationResponse[{}]", deviceContext.getDeviceId(), registrationResponse);
        }
        // The epId and its EPId index entry are written under the same write lock as the device id
        // index.
        deviceContextCache.writeLock();
        try {
            deviceContext.setEpId(registrationResponse.getId());
            deviceContextCache.putByEPId(registrationResponse.getId(), deviceContext);
        } finally {
            deviceContextCache.writeUnlock();
        }
        // The configuration is set before the collectors are told success=true, so they see it
        // when notified.
        deviceContext.setDeviceConfiguration(new MobileDeviceConfiguration(
                registrationResponse.getMobileDeviceState().getAgentConfigurationMode(),
                registrationResponse.getAgentLogLevel()));

        //update data collectors
        updateDataCollectorsOnDeviceRegistration(deviceContext, true);

    }


    /**
     * The success flag is passed to every collector of this device's account on this device
     * unchanged. When no collector is found, nothing is notified.
     */
    private void updateDataCollectorsOnDeviceRegistration(DeviceContext deviceContext, boolean success) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter updateDeviceContextOnDataCollectors():: deviceId [{}] , success [{}]", deviceContext.getDeviceId(), success);
        }

        //go over all the data collector context that monitors apps on this device and update them
        List<DataCollectorContext> dcContexts = dataCollectorManager.getDataCollectorContextsByDeviceId(deviceContext.getAccountId(), deviceContext.getDeviceId());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Got {} collectors to update", dcContexts.size());
        }

        for (DataCollectorContext dcContext: dcContexts){
            dcContext.handleDeviceContextEndpointCreation(success);
        }

        LOG.trace("Exit updateDeviceContextOnDataCollectors()::");
    }

}
