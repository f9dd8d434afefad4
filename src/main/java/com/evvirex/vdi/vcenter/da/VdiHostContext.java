/*
 * Represents one hypervisor host for reporting. It caches host attributes by id, keeps the list of
 * linked guests under its own read-write lock, and holds an endpoint id obtained asynchronously.
 * requestEPIdForHost sends the id request. handleGetNewHostEPRequestResult receives the reply and,
 * on success, stores the id and reports the whole attribute cache for the host. Until then,
 * attribute changes reach only the linked guests and measurements are dropped.
 */
package com.evvirex.vdi.vcenter.da;

import com.evvirex.common.messages.epmservices.EpmServiceOutgoingMessage;
import com.evvirex.common.messages.epmservices.NewHostEPMessage;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.common.projections.AttributeValue;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdiHostContext implements ReportingComponentContext
{
    private static Logger logger = LoggerFactory.getLogger(VdiHostContext.class);


    /**
     * A null value means no id was requested, 0 means an id was requested but not assigned, and
     * any other value is the assigned id.
     */
    private Integer epId;

    private String hostUUID;
    /**
     * This is a merged cache: setAttributes overwrites entries by attribute id and never removes
     * any.
     */
    private Map<Integer,AttributeValue> attributes = new HashMap<>();
    private List<VdiGuestContext> vdiGuestContexts = new ArrayList<>();
    /**
     * This lock guards vdiGuestContexts only.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private VdiMessageHandle vdiMessageHandle;
    /**
     * The flag starts true here, while a guest context's flag starts false.
     */
    private boolean firstReportMessage = true;
    private String hostName;

    public VdiHostContext(String hostUUID, VdiMessageHandle vdiMessageHandle)
    {
        this.hostUUID = hostUUID;
        this.vdiMessageHandle = vdiMessageHandle;
    }

    @Override
    public EndpointTypeDescriptor getEndpointTypeDescriptor()
    {
        return EndpointTypeDescriptor.HYPERVISOR;
    }

    public String getHostUUID()
    {
        return hostUUID;
    }

    public void requestEPIdForHost(String hostName)
    {
        this.hostName = hostName;
        // The host name is stored before the request goes out, and 0 is passed as the counter.
        vdiMessageHandle.requestEPIdForVdiHost(this,0);
    }


    public List<VdiGuestContext> getVdiGuestContexts()
    {
        try
        {
            lock.readLock().lock();
            // Callers get a copy, so they can loop over it without holding the lock while guests
            // are added or removed.
            return new ArrayList<>(vdiGuestContexts);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    public void addVdiGuestContext(VdiGuestContext vdiGuestContext)
    {
        try
        {
            lock.writeLock().lock();
            vdiGuestContexts.add(vdiGuestContext);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public void removeVdiGuestContext(VdiGuestContext vdiGuestContext)
    {
        try
        {
            lock.writeLock().lock();
            // Removes the first entry that is this same guest object; a guest not in the list
            // leaves it unchanged.
            vdiGuestContexts.remove(vdiGuestContext);
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    public Collection<AttributeValue> getAttributes()
    {
        // This is a live view of the cache, not a copy.
        return attributes.values();
    }

    public void setAttributes(Collection<AttributeValue> attributes)
    {
        for (AttributeValue attribute : attributes)
        {
            this.attributes.put(attribute.getAttributeId(),attribute);
        }
    }

    @Override
    public int getEpID()
    {
        return epId;
    }

    @Override
    public String getStringizedID()
    {
        int global = getEpID();

        // Integer.MIN_VALUE prints as a dash; id 7 gives (VdiHost G7).
        return "(VdiHost G" + (global == Integer.MIN_VALUE ? "-" : String.valueOf(global)) + ")";
    }

    @Override
    public boolean isFirstReportMessage()
    {
        return firstReportMessage;
    }

    @Override
    public void setFirstReportMessage(final boolean firstReportMessage)
    {
        this.firstReportMessage = firstReportMessage;
    }


    @Override
    public boolean isPrivacyMode()
    {
        return false;
    }

    @Override
    public int getAccountId()
    {
        return 0;
    }


    @Override
    public String toString()
    {
        return "VdiHostContext{" +
                "epId=" + epId +
                ", hostUUID='" + hostUUID + '\'' +
                ", firstReportMessage=" + firstReportMessage +
                ", hostName='" + hostName + '\'' +
                '}';
    }


    /**
     * Guests receive only the changed values. The cache is updated afterwards, so a guest linked
     * later gets the merged set through getAttributes. Once the host has its id, the changed values
     * are reported for the host too.
     */
    public void handleAttributesChange(Collection<AttributeValue> vdiAttributes)
    {
        // The loop runs over a snapshot of the guest list, so guests linked or unlinked during the
        // sends do not disturb it.
        for (VdiGuestContext guestContext : getVdiGuestContexts())
        {
            vdiMessageHandle.sendVdiHostAttributesChangeMessageToGuest(guestContext, vdiAttributes);
        }
        setAttributes(vdiAttributes);
        if (epId != null && epId != 0)
        {
            vdiMessageHandle.sendVdiHostAttributesChangeMessageToHost(this, vdiAttributes);
        }
    }


    public void handleGetNewHostEPRequestResult(Serializable response)
    {
        logger.info("Enter handleGetNewHostEPRequestResult():: hostUUID {} , response {}", hostUUID, response);

        try
        {
            // A response of any other class fails this cast; that exception, like any other here,
            // is caught and logged.
            switch (((EpmServiceOutgoingMessage)response).getMessageType())
            {
                case NewHostEpMessageResponse:
                    NewHostEPMessage.Response newHostMsgResponse = (NewHostEPMessage.Response) response;
                    updateEPIdForHost(newHostMsgResponse.getId());
                    break;

                case ErrorResponse:
                    // An error leaves epId as it was, which is 0 after a request, so host
                    // measurements and host attribute reports stay suppressed.
                    logger.error("got error {} from epm services in response for get or create hypervisor ep for host{}", response.toString(),hostUUID);
                    break;

                default:
                    logger.error("Unknown response from epm services for get or create hypervisor epId , resposne {}", response);
                    break;
            }
        }
        catch (Exception e)
        {
            logger.error("failed to update EPId for device "+hostUUID,e);
        }
        logger.trace("Exit handleGetNewHostEPRequestResult()::");
    }

    private void updateEPIdForHost(int epId)
    {
        logger.info("Enter updateEPIdForHost():: hostUUID [{}], epId[{}]", hostUUID, epId);
        this.epId = epId;
        // The whole cache is sent, which covers attributes that arrived while the id was pending
        // and went only to guests.
        vdiMessageHandle.sendVdiHostAttributesChangeMessageToHost(this,getAttributes());
        logger.info("Exit updateEPIdForHost()::");
    }

    public String getHostName()
    {
        return hostName;
    }


    public Integer getEpId()
    {
        return epId;
    }

    public void setEpId(int epId)
    {
        this.epId = epId;
    }

    public void handleMeasurements(List<VdiMeasurementsEvent.VdiMeasurement> measurements)
    {
        // Measurements are dropped, not queued, while no id is assigned.
        if (epId == null || epId == 0)
            return;
        vdiMessageHandle.sendMeasurements(this,measurements);
    }
}
