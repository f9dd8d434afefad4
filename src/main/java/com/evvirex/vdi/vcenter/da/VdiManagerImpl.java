/*
 * Receives VDI events from a Guava EventBus and routes each entry to a guest or host context from
 * the context manager, which creates contexts on first use. Both setters must run before init,
 * which registers this object and so starts delivery. The removal handlers catch failures entry by
 * entry, so one bad id does not stop the rest of the batch.
 */
package com.evvirex.vdi.vcenter.da;

import com.evvirex.vdi.vcenter.common.VdiAttributesChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiGuestHostChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiGuestRemoveEvent;
import com.evvirex.vdi.vcenter.common.VdiHostRemoveEvent;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdiManagerImpl implements VdiManager
{
    private EventBus eventBus;
    private VdiContextManager contextManager;
    private static Logger logger = LoggerFactory.getLogger(VdiManagerImpl.class);


    public void setEventBus(EventBus eventBus)
    {
        this.eventBus = eventBus;
    }

    public void setContextManager(VdiContextManager contextManager)
    {
        this.contextManager = contextManager;
    }

    public void init()
    {
        // Guava calls each of these Subscribe methods one call at a time, since none is marked
        // AllowConcurrentEvents, but different handlers may still run at once.
        eventBus.register(this);
    }

    @Override
    @Subscribe
    public void onGuestAttributeChangeEvent(VdiAttributesChangeEvent.GuestAttributesChangeEvent vdiAttributesChangeEvent)
    {
        if (logger.isTraceEnabled())
            logger.trace("Enter onGuestAttributeChangeEvent():: {}",vdiAttributesChangeEvent);
        for (VdiAttributesChangeEvent.GuestVdiAttributes vdiAttributes : vdiAttributesChangeEvent.getVdiAttributes())
        {
            // An unknown epId gets a new guest context here.
            VdiGuestContext context = contextManager.getOrCreateVdiGuestContext(vdiAttributes.getEpId());
            // The attribute map is handed over as is, and the guest removes the host UUID entry
            // from it.
            context.handleGuestAttributesChange(vdiAttributes.getAttributes());

        }
        if (logger.isTraceEnabled())
            logger.trace("Exit onGuestAttributeChangeEvent():: {}",vdiAttributesChangeEvent);

    }


    @Override
    @Subscribe
    public void onHostAttributeChangeEvent(VdiAttributesChangeEvent.HostAttributesChangeEvent vdiAttributesChangeEvent)
    {
        if (logger.isTraceEnabled())
            logger.trace("Enter onHostAttributeChangeEvent():: {}",vdiAttributesChangeEvent);

        for (VdiAttributesChangeEvent.HostVdiAttributes vdiAttributes : vdiAttributesChangeEvent.getVdiAttributes())
        {
            // The two-argument lookup also requests an endpoint id for a host seen for the first
            // time.
            VdiHostContext context = contextManager.getOrCreateVdiHostContext(vdiAttributes.getHostUUID(), vdiAttributes.getHostName());
            context.handleAttributesChange(vdiAttributes.getAttributes().values());
        }

        if (logger.isTraceEnabled())
            logger.trace("Exit onHostAttributeChangeEvent():: {}",vdiAttributesChangeEvent);

    }

    @Override
    @Subscribe
    public void onVdiGuestHostChangeEvent(VdiGuestHostChangeEvent vdiGuestHostChangeEvent)
    {
        logger.info("Enter onVdiGuestHostChangeEvent():: {}", vdiGuestHostChangeEvent);
        VdiGuestContext vdiGuestContext = contextManager.getVdiGuestContext(vdiGuestHostChangeEvent.getVdiGuestEpId());
        // An unknown guest is not created here; the event is logged and dropped.
        if (vdiGuestContext == null)
        {
            logger.info("Unable to handle HostChange Event since VdiGuestContext not found for epId {}", vdiGuestHostChangeEvent.getVdiGuestEpId());
            return;
        }
        // The one-argument lookup creates a missing host without requesting an endpoint id.
        VdiHostContext vdiHostContext = contextManager.getOrCreateVdiHostContext(vdiGuestHostChangeEvent.getNewHostUUID());

        // The guest applies the link only if the event's version equals its current one.
        vdiGuestContext.handleHostChange(vdiHostContext, vdiGuestHostChangeEvent.getVdiHostContextVersion());
        logger.info("Exit onVdiGuestHostChangeEvent():: ");
    }

    @Override
    @Subscribe
    public void onVdiGuestRemove(VdiGuestRemoveEvent vdiRemoveEvent)
    {
        if (logger.isTraceEnabled())
            logger.trace("Enter onVdiGuestRemove():: {}",vdiRemoveEvent);
        for (int epId : vdiRemoveEvent.getRemovedVdis())
        {
            // Each id is removed separately; a failure is logged and the loop continues.
            try
            {
                contextManager.removeVdiGuestContext(epId);
            }
            catch (Exception e)
            {
                logger.error("failed to remove vdiGuestContext",e);
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit onVdiGuestRemove():: {}",vdiRemoveEvent);

    }

    @Override
    @Subscribe
    public void onVdiHostRemove(VdiHostRemoveEvent vdiRemoveEvent)
    {
        if (logger.isTraceEnabled())
            logger.trace("Enter onVdiHostRemove():: {}",vdiRemoveEvent);
        for (String hostID : vdiRemoveEvent.getRemovedHosts())
        {
            try
            {
                // Each guest of the removed host stays cached but loses its host link.
                contextManager.removeVdiHostContext(hostID);
            }
            catch (Exception e)
            {
                logger.error("failed to remove vdi host context for hostId [" + hostID + "]", e);
            }
        }
        if (logger.isTraceEnabled())
            logger.trace("Exit onVdiHostRemove()::");

    }

    @Override
    @Subscribe
    public void onVdiHostMeasurement(VdiMeasurementsEvent.HostMeasurementsEvent event)
    {
        for (String hostUUID : event.getMeasurements().keySet())
        {
            // A host first seen here gets no endpoint id request, so its epId stays null and
            // handleMeasurements drops the batch. In this class, ids are requested only through
            // the attribute handler's lookup.
            VdiHostContext context = contextManager.getOrCreateVdiHostContext(hostUUID);
            List<VdiMeasurementsEvent.VdiMeasurement> measurements = event.getMeasurements().get(hostUUID);
            context.handleMeasurements(measurements);
        }
    }

    @Override
    @Subscribe
    public void onVdiGuestMeasurement(VdiMeasurementsEvent.GuestMeasurementsEvent event)
    {
        for (Integer epID : event.getMeasurements().keySet())
        {
            // Guests are created on demand and forward measurements whether or not they are linked
            // to a host.
            VdiGuestContext context = contextManager.getOrCreateVdiGuestContext(epID);
            List<VdiMeasurementsEvent.VdiMeasurement> measurements = event.getMeasurements().get(epID);
            context.handleMeasurements(measurements);
        }
    }

}
