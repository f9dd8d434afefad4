/*
 * Keeps an in-memory cache of VDI endpoints keyed by endpoint id and VDI identification attribute,
 * with each endpoint's connected flag and the timestamp of its last status change. init registers
 * the repository on the EventBus, asks the EPM services asynchronously for the currently connected
 * endpoints, retrying up to five attempts, and schedules a monitor task that purges endpoints that
 * have been disconnected for a long time. Connect and disconnect messages arrive as EventBus
 * subscriptions. Updates older than the stored timestamp are ignored, and each accepted change
 * posts an EndpointConnectionStatusUpdate. A read-write lock guards the table: lookups take the
 * read lock and every mutation takes the write lock.
 */
package com.evvirex.vdi.vcenter;

import com.evvirex.common.messages.epmservices.EpmServiceOutgoingMessage;
import com.evvirex.common.messages.epmservices.GetConnectedVdiEndpointsMessage;
import com.evvirex.common.messages.epmservices.VdiAgentConnectMessage;
import com.evvirex.common.messages.epmservices.VdiAgentDisconnectMessage;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.communicationlayer.Callback;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.vdi.vcenter.common.VdiGuestRemoveEvent;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class responsible for tracking the connected ep's to the vdiBE and their connection state.
 */
public class VDIConnectedEndpointsRepository implements EndpointRepository{
    private static Logger LOG = LoggerFactory.getLogger(VDIConnectedEndpointsRepository.class);

    private EventBus eventBus;
    private AsyncCommHandler asyncCommHandler;


    /**
     * HashBasedTable is not thread-safe, so every access to endpoints goes through this lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Rows are endpoint ids and columns are identification attributes. The update code leaves at
     * most one cell per row, so the first value of a row is that endpoint's state; a lookup by
     * attribute uses whichever row the column yields first.
     */
    private Table<Integer, String, EndpointData> endpoints      = HashBasedTable.create();

    /**
     * Attempts are numbered from 1, so at most five requests are sent before giving up.
     */
    private static final int MAX_NUM_OF_REQ_CONNECTED_VDI_EP = 5;

    public VDIConnectedEndpointsRepository(EventBus eventBus, AsyncCommHandler asyncCommHandler) {
        this.eventBus               = eventBus;
        this.asyncCommHandler       = asyncCommHandler;

    }

    /**
     * Registers on the EventBus before the initial request, so connect and disconnect messages are
     * handled while that request is still outstanding. Must be called once after construction.
     */
    public void  init() {
        LOG.trace("Enter init()::");
        this.eventBus.register(this);


        this.requestForConnectedVDIEps(1);

        startMonitorTask();

        LOG.trace("Exit init()::");
    }

    private void startMonitorTask() {
        LOG.trace("Enter startMonitorTask()::");
        // Both values are read as minutes by the scheduling call below, so the first run comes
        // after 60 minutes and later runs follow 60 minutes after each one finishes.
        long monitorTaskDelay = 60 ;
        long monitorTaskInitialDelay = 60 ;
        Scheduler.scheduleWithFixedDelay( new EvvirexTask(KpiModule.EPM,"Vdi Connected EP Repository Monitor Task" ) {
            @Override
            public void run_internal() {
                runConnectedEndpointMonitor();
            }

            @Override
            protected long getTimeout(TimeUnit unit)
            {
                // Tells the scheduler that a single monitor run may take up to 30 minutes.
                return unit.convert(30, TimeUnit.MINUTES);
            }

        }, monitorTaskInitialDelay, monitorTaskDelay, TimeUnit.MINUTES
        );
        LOG.trace("Exit startMonitorTask()::");
    }

    private void runConnectedEndpointMonitor() {
        LOG.info("Enter runConnectedEndpointMonitor()::");
        // A write lock is needed because rows are removed through the iterator, which changes the
        // table itself.
        lock.writeLock().lock();

        try {
            LOG.info("analyzing endpoint cache for disconnected ep , cache size is {}",endpoints.size());
            // Removing an entry through the rowMap iterator deletes that whole row from the
            // underlying table.
            Iterator<Map.Entry<Integer,Map<String, EndpointData>>> epsIter = endpoints.rowMap().entrySet().iterator();
            while (epsIter.hasNext()) {
                Map.Entry<Integer,Map<String, EndpointData>> ep = epsIter.next();

                EndpointData epData = ep.getValue().values().iterator().next();
                // Example: an endpoint marked disconnected at T and checked at T+11 minutes is
                // older than 10 minutes and is removed. Connected endpoints are never removed
                // here.
                boolean shouldRemoveRow = epData.isDisconnected(TimeUnit.MINUTES,10);
                if (shouldRemoveRow) {
                    LOG.info("Disconnected EP [{},{}] is removed from endpoints cache by monitor task",ep.getKey(), epData);
                    epsIter.remove();
                }
            }
            LOG.info("finish analyzing endpoint cache for disconnected ep , cache size is {}",endpoints.size());
        }
        catch (Exception e) {
            // Any exception ends this pass; the finally block still releases the write lock, so
            // later lookups and updates are not blocked.
            LOG.error("error occured while running ConnectedEndpointMonitor Task");
        }
        finally {
            lock.writeLock().unlock();
        }


        LOG.info("Exit runConnectedEndpointMonitor()::");
    }


    /**
     * Retries are chained through the callbacks rather than a loop. Example: if attempt 5 fails,
     * the call with 6 logs an error and returns without sending.
     */
    private void requestForConnectedVDIEps(final int requestNumber){
        LOG.info("Enter requestForConnectedVDIEps():: requestNumber[{}]",requestNumber);
        if (requestNumber > MAX_NUM_OF_REQ_CONNECTED_VDI_EP ) {
            LOG.error("requestForConnectedVDIEps fail to get information for [{}] times , giving up!!!!",MAX_NUM_OF_REQ_CONNECTED_VDI_EP);
            return;
        }

        // Returns without waiting; the outcome, a response or a timeout, is handled in the
        // callback.
        this.asyncCommHandler.sendRequestNoWait( new GetConnectedVdiEndpointsMessage.Request(), new Callback() {
            @Override
            public void onMessage(Serializable response)
            {
                handleRequestForConnectedVdiEpsResponse(response, requestNumber);
            }

            @Override
            public void onTimeout() {
                LOG.error("requestForConnectedVDIEps Timed out, issuing another request");
                requestForConnectedVDIEps(requestNumber + 1);
            }
        });

        LOG.info("Exit requestForConnectedVDIEps()::"); 
    }

    private void handleRequestForConnectedVdiEpsResponse(Serializable response, int requestNumber) {
        LOG.info("Enter handleRequestForConnectedVdiEpsResponse():: {} , {}",response,requestNumber);

        boolean resultOK = false;

        try {
            // A response that is not an EpmServiceOutgoingMessage throws ClassCastException, which
            // the catch below turns into a retry.
            switch (((EpmServiceOutgoingMessage) response).getMessageType()) {
                case GetConnectedVdiEndpointsMessageResponse:
                    GetConnectedVdiEndpointsMessage.Response vdiConnectedEpsResponse = (GetConnectedVdiEndpointsMessage.Response)response;
                    // One relevance timestamp is applied to every endpoint in the response, so an
                    // entry whose stored status is newer keeps that status.
                    updateConnectedEndpoints(vdiConnectedEpsResponse.getVdiEps(), vdiConnectedEpsResponse.getRelevanceTimestamp());
                    resultOK = true;
                    break;
                case ErrorResponse:
                    LOG.error("got error {} from epm services in response for get connected vdi end points ",response.toString());
                    break;
                default:
                    LOG.error("Unknown response from epm services for get or create mobile epId , resposne {}", response);
                    break;
            }

        }
        catch (Exception e) {
            LOG.error("failed to updateConnectedEndpoints", e);
        }

        // Error responses, unknown types and exceptions all lead to the next attempt; only a
        // completed update stops the chain.
        if (! resultOK) {
            requestForConnectedVDIEps(requestNumber + 1);
        }

        LOG.info("Exit handleRequestForConnectedVdiEpsResponse()::"); 
    }

    /**
     * Called by the EventBus for each posted VdiAgentConnectMessage.
     */
    @Subscribe
    public void onAgentConnect(VdiAgentConnectMessage vdiAgentConnectMessage){
        LOG.trace("Enter onAgentConnect():: {}",vdiAgentConnectMessage);

        lock.writeLock().lock();
        try {
            updateEndpointConnect( vdiAgentConnectMessage.getEpId(),
                                   vdiAgentConnectMessage.getVdiIdentificationAttribute(),
                                   vdiAgentConnectMessage.getReportingAgentConnectTimestamp());
        }
       finally {
            lock.writeLock().unlock();
        }

        LOG.trace("Exit onAgentConnect()::"); 
    }

    @Subscribe
    public void onAgentDisconnect(VdiAgentDisconnectMessage vdiAgentDisconnectMessage){
        
        LOG.trace("Enter onAgentDisconnect():: {}",vdiAgentDisconnectMessage);
        // Ids are collected under the lock and the removal event is posted only after the lock is
        // released.
        List<Integer> validEpIds = new ArrayList<>();

        lock.writeLock().lock();
        try {
            for (Integer epId: vdiAgentDisconnectMessage.getEpIds()){

                // Unknown ids, and ids whose stored status is newer than the disconnect, return
                // false and are left out of the removal event.
                boolean wasEpStatusUpdated = updateEndpointDisconnect(epId, vdiAgentDisconnectMessage.getReportingAgentDisconnectTimestamp());
                if (wasEpStatusUpdated) {
                    LOG.debug("epId [{}] status was updated to disconnect", epId);
                    validEpIds.add(epId);
                }
            }
        }
        finally {
            lock.writeLock().unlock();
        }


        // No VdiGuestRemoveEvent is posted when none of the ids was accepted.
        if (validEpIds.size()>0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("sending VdiGuestRemoveEvent number of disconnected endpoint {}",validEpIds.size());
            }
            this.eventBus.post(new VdiGuestRemoveEvent(validEpIds));
        }

        LOG.trace("Exit onAgentDisconnect()::");
    }

    private void notifyOnEpConnectionStateChange(Integer epId,String vdiIdentifyingValue, boolean isConnected) {
        this.eventBus.post(new EndpointRepository.EndpointConnectionStatusUpdate(epId,vdiIdentifyingValue,isConnected));
    }

    /**
     * The whole batch runs under one write lock, so no reader sees a partly applied snapshot.
     */
    private void updateConnectedEndpoints(Map<Integer, String> eps, long updateTimestamp)  {
        LOG.trace("Enter updateEndpointConnect()::"); 

        lock.writeLock().lock();
        try {
            for (Map.Entry<Integer, String> ep : eps.entrySet()) {
                updateEndpointConnect(ep.getKey(),ep.getValue(),updateTimestamp);
            }
        }
         finally {

            lock.writeLock().unlock();
        }

        LOG.trace("Exit updateEndpointConnect()::"); 
    }

    /**
     * private update ep connection , should be called in a thread safe enviorment.
     *
     * @param epId                              EpId to update
     * @param vdiIdentifyingValue               Ep VDI identification attribute
     * @param updateTimestamp                   timestamp of the connection
     */
    private void  updateEndpointConnect(Integer epId, String vdiIdentifyingValue, long updateTimestamp) {
        if (LOG.isTraceEnabled()) { 
            LOG.trace("Enter updateEndpointConnect():: epId[{}], vdiIdentifyingValue[{}], updateTimestamp[{}]"
                    ,epId,vdiIdentifyingValue,updateTimestamp);
        }

        boolean shouldNotifyOnEpConnect = false;
        Map<String, EndpointData> row = endpoints.row(epId);
        if (row.isEmpty()) {
            LOG.debug("EP [{}] does not exist in cache , add new entry",epId);
            // A new entry always starts out connected, stamped with the update timestamp.
            endpoints.put(epId, vdiIdentifyingValue, new EndpointData(updateTimestamp,true));
            shouldNotifyOnEpConnect = true;
        }else {
            LOG.debug("EP exist in cache , checking entries update timestamp");
            EndpointData endpointData = row.values().iterator().next();
            // Equal timestamps are accepted. Example: with a stored value of 1000, an update at
            // 1000 is applied and notified, while an update at 999 is ignored and sends no
            // notification.
            if (endpointData.getStatusTimestamp() <= updateTimestamp) {
                LOG.debug("Updating EP connected status");
                endpointData.setConnected(true, updateTimestamp);
                // When the attribute changes, the same EndpointData object is moved to the new
                // column. A null attribute keeps the old one.
                if (vdiIdentifyingValue != null && !row.containsKey(vdiIdentifyingValue)) {
                    // row is a live view, so clearing it removes the old cell from the table
                    // before the new one is added.
                    row.clear();
                    endpoints.put(epId, vdiIdentifyingValue, endpointData);
                }
                shouldNotifyOnEpConnect = true;
            }
        }

        if (shouldNotifyOnEpConnect) {
            LOG.debug("notifying on EP [{}] Connect",epId);
            // The event carries the attribute from the call, which is null when the call passed
            // null even though the row keeps its earlier attribute.
            notifyOnEpConnectionStateChange(epId, vdiIdentifyingValue, true);
        }

        LOG.trace("Exit updateEndpointConnect()::");
    }


    /**
     * Returns true only when an existing entry accepted the disconnect. Callers must hold the
     * write lock.
     */
    private boolean updateEndpointDisconnect(Integer epId, long updateTimestamp) {

        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter updateEndpointDisconnect():: epId[{}], updateTimestamp[{}]",epId,updateTimestamp);
        }

        boolean wasUpdated = false;

        Map<String, EndpointData> row = endpoints.row(epId);
        if (!row.isEmpty()) {

            EndpointData endpointData = row.values().iterator().next();

            if (endpointData.getStatusTimestamp() <= updateTimestamp) {
                LOG.debug("update endpoint disconnect for epId[{}]",epId);
                // The entry stays in the cache marked disconnected; the monitor task removes it
                // once it is old enough.
                endpointData.setConnected(false, updateTimestamp);
                wasUpdated = true;
                
                LOG.debug("notifying observers on EP [{}] Disconnect",epId);
                // Disconnect messages carry no attribute, so the event uses the one stored in the
                // row.
                String vdiIdentifyingValue = row.keySet().iterator().next();
                notifyOnEpConnectionStateChange(epId, vdiIdentifyingValue,false);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("endpoint disconnect was not updated since epStatusTimestamp [{}] is bigger than disconnection timestamp {}" ,
                            endpointData, updateTimestamp);
                }
            }
        }else {
            LOG.warn("cant updateEndpointDisconnect since epId {} not found ",epId);

        }
        
        if (LOG.isTraceEnabled()) { 
            LOG.trace("Exit updateEndpointDisconnect():: {}",wasUpdated);
        }
        
        return wasUpdated;
    }

    @Override
    public boolean isEpConnected(String vdiAttribute){
        LOG.trace("Enter isEpConnected():: {}",vdiAttribute);
        boolean isConnected = false;
        lock.readLock().lock();
        try {

            // Column view of the endpoint ids registered under this attribute; an unknown
            // attribute gives an empty view and a result of false.
            Map<Integer, EndpointData> column = endpoints.column(vdiAttribute);
            if (! column.isEmpty()) {
                isConnected =  column.values().iterator().next().isConnected();
            }
        }
        finally {
            lock.readLock().unlock();
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Exit isEpConnected():: {}", isConnected);
        }

        return isConnected;
    }

    /**
     *
     * @param attribute
     * @return epId if the ep is connected , null otherwise.
     */
    @Override
    public Integer getEPIdByIdentificationAttribute(String attribute){
        LOG.trace("Enter getEPIdByIdentificationAttribute():: attribute [{}]",attribute);
        lock.readLock().lock();
        Integer epId =null;
        try {
            // A null attribute returns null without reading the table.
            if (attribute != null) {
                Map<Integer, EndpointData> column = endpoints.column(attribute);

                boolean isConnectedEpExist = !column.isEmpty() && column.values().iterator().next().isConnected();
                if (isConnectedEpExist) {
                    LOG.debug ("Connected EP for vdi attribute [{}] exist",attribute );

                    epId=column.keySet().iterator().next();
                }
            }

        }
        finally {
            lock.readLock().unlock();
        }
        LOG.trace("Exit getEPIdByIdentificationAttribute():: epId[{}]",epId);
        return epId;

    }

 
	/**
	 * Mutable per-endpoint state; the repository reads and changes it only while holding its lock.
	 */
	static class EndpointData {

        private long statusTimestamp;
        private  boolean connected;

        EndpointData(long statusTimestamp, boolean connected) {
            this.statusTimestamp  = statusTimestamp;
            this.connected = connected;
        }

        public  void setConnected(boolean connected, long statusTimestamp) {
            this.statusTimestamp = statusTimestamp;
            this.connected = connected;
        }

        public boolean isDisconnected(TimeUnit timeUnit, int period) {
            // Compares against the wall clock in milliseconds, so the age check only holds when
            // statusTimestamp is in epoch milliseconds. Example: a period of 10 minutes is 600000
            // ms.
            return !connected && System.currentTimeMillis() - statusTimestamp > timeUnit.toMillis(period);

        }

        public long getStatusTimestamp() {
            return statusTimestamp;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public String toString() {
            return "EndpointData{" +
                    "statusTimestamp=" + statusTimestamp +
                    ", connected=" + connected +
                    '}';
        }
    }
}
