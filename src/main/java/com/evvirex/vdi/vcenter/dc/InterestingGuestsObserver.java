/*
 * Turns one vSphere property-filter update into at most two event-bus events, one for guest
 * attribute changes and one for guest removals. Each object update is mapped to an endpoint id
 * through the shared context and then sorted by kind into one of two lists. Both lists are posted
 * only after every object update has been handled, so subscribers get one batched event of each
 * kind per filter update.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.common.projections.AttributeValue;
import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.evvirex.vdi.vcenter.common.VdiAttributesChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiGuestRemoveEvent;
import com.evvirex.vdi.vcenter.config.VDIConfiguration;
import com.evvirex.vdi.vcenter.dc.attributes.AttributesUpdateObserver;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractorFactory;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.EventBus;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service instance, extractor factory and endpoint attribute map go to the superclass, which
 * supplies transformToAttributeValues used for enter and modify updates.
 */
class InterestingGuestsObserver extends AttributesUpdateObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(InterestingGuestsObserver.class);


    /**
     * Maps a vSphere managed object to its endpoint id; a null result means the guest is not
     * tracked and its update is skipped.
     */
    private VCenterContext vCenter;
    private EventBus eventBus;


    public InterestingGuestsObserver(VCenterContext vCenter, EventBus eventBus, ServiceInstance si, ValueExtractorFactory valueExtractorFactory, ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> endpointAttributeMap) {
        super(si, valueExtractorFactory, endpointAttributeMap);
        this.eventBus = eventBus;
        this.vCenter = vCenter;
    }

    @Override
    public void handleAttributesUpdate(PropertyFilterUpdate propertyFilterUpdate) throws Exception {
        LOGGER.info("Enter handleInterestingGuestsUpdate()::");
        ArrayList<VdiAttributesChangeEvent.GuestVdiAttributes> vdiAttributes = new ArrayList<>();
        ArrayList<Integer> removedVDIs =new ArrayList<>();
        for (ObjectUpdate objectUpdate : propertyFilterUpdate.getObjectSet()) {
            try {
                Integer epId = vCenter.getEpIdForGuest(objectUpdate.getObj());

                // Guests with no endpoint id appear in neither posted event.
                if (epId == null) {
                    LOGGER.info("failed to find EPId for {} skipping object update", VCenterToStringUtils.toString(objectUpdate));
                    continue;
                }

                switch (objectUpdate.getKind()) {
                    // There is no break here, so an enter update falls through to modify and a
                    // newly visible guest has its full attribute set posted just like a modified
                    // one.
                    case enter:
                        LOGGER.info("VM with EP_ID={} became visible to a filter for the first time", epId);
                    case modify:
                        Map<Integer, AttributeValue> attributeValues = transformToAttributeValues(objectUpdate);
                        vdiAttributes.add(new VdiAttributesChangeEvent.GuestVdiAttributes(epId, attributeValues));
                        break;
                    // A leave update reads no attributes; only the endpoint id is queued for the
                    // removal event.
                    case leave:
                        LOGGER.info("VM with EP_ID={} left the set of objects visible to a filter", epId);
                        removedVDIs.add(epId);
                        break;
                    default:
                        break;
                }


            } catch (Exception e) {
                // Errors are caught per object, so a bad update skips only that guest while the
                // others in the same filter update are still collected and posted.
                LOGGER.error("error handling object update {} for obj {}", objectUpdate.getKind(), objectUpdate.getObj(), e);
            }
        }

        //post model change event
        if (vdiAttributes.size() > 0) {
            // An empty list posts nothing, e.g. an update holding only leave objects posts a
            // VdiGuestRemoveEvent and no GuestAttributesChangeEvent.
            VdiAttributesChangeEvent.GuestAttributesChangeEvent vdiAttributesChangeEvent = new VdiAttributesChangeEvent.GuestAttributesChangeEvent(vdiAttributes);
            eventBus.post(vdiAttributesChangeEvent);
        }
        if (removedVDIs.size() > 0) {
            VdiGuestRemoveEvent vdiGuestRemoveEvent = new VdiGuestRemoveEvent(removedVDIs);
            eventBus.post(vdiGuestRemoveEvent);
        }
        LOGGER.info("Exit handleInterestingGuestsUpdate()::");
    }
}
