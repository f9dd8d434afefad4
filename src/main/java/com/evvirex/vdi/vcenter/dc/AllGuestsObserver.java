/*
 * Keeps `VCenterContext`'s registry of guest VMs in step with property-filter updates from
 * vCenter. An enter registers the guest under the single reported property value, taken as its
 * host name. A leave unregisters it and posts a `VdiGuestRemoveEvent` for its endpoint id. A
 * modify unregisters and then re-registers the guest under the new value. Converting property
 * changes to attribute values is inherited from `AttributesUpdateObserver`.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.common.projections.AttributeValue;
import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.evvirex.vdi.vcenter.common.VdiGuestRemoveEvent;
import com.evvirex.vdi.vcenter.config.VDIConfiguration;
import com.evvirex.vdi.vcenter.dc.attributes.AttributesUpdateObserver;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractorFactory;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.EventBus;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible to handle changes of all Guests
 * <p/>
 */
class AllGuestsObserver extends AttributesUpdateObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(AllGuestsObserver.class);

    /**
     * Shared registry that maps a guest's managed object to its host name and endpoint id; this
     * observer writes to it and `GuestCounterProcessor` reads from it.
     */
    private VCenterContext vCenter;
    private EventBus eventBus;

    public AllGuestsObserver(VCenterContext vCenter, EventBus eventBus, ServiceInstance si, ValueExtractorFactory valueExtractorFactory,
                             ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> endpointAttributeMap) {
        super(si, valueExtractorFactory, endpointAttributeMap);
        this.vCenter = vCenter;
        this.eventBus = eventBus;
    }

    @Override
    public void handleAttributesUpdate(PropertyFilterUpdate propertyFilterUpdate) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enter handleAttributesUpdate():: {}", VCenterToStringUtils.toString(propertyFilterUpdate));
        }

        // Updates are handled in batch order and nothing here catches exceptions, so a failure on
        // one object leaves the rest of the batch unprocessed.
        for (ObjectUpdate objectUpdate : propertyFilterUpdate.getObjectSet()) {
            switch (objectUpdate.getKind()) {
                case enter:
                    addToAllGuests(objectUpdate);
                    break;
                case leave:
                    // The guest's endpoint is looked up before its mapping is dropped: the
                    // interesting guests filter may report the same leave later and find none.
                    Integer epId = vCenter.getEpIdForGuest(objectUpdate.getObj());
                    removeFromAllGuests(objectUpdate);
                    // A guest that was never registered, or has no endpoint id, leaves without any
                    // remove event being posted.
                    if (epId != null) {
                        eventBus.post(new VdiGuestRemoveEvent(Collections.singletonList(epId)));
                    }
                    break;
                case modify:
                    // A modify is treated as a host-name change, and unlike a leave it posts no
                    // remove event for the old registration.
                    guestIdChanged(objectUpdate);
                    break;
            } // switch
        } // for object updates

        LOGGER.trace("Enter handleAttributesUpdate()::");
    }

    private void removeFromAllGuests(ObjectUpdate objectUpdate) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enter removeFromAllGuests():: {}", VCenterToStringUtils.toString(objectUpdate));
        }
        vCenter.unRegisterGuestVM(objectUpdate.getObj());
        LOGGER.trace("Exit removeFromAllGuests()::");
    }

    private void addToAllGuests(ObjectUpdate objectUpdate) throws Exception {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Enter addToAllGuests():: {}", VCenterToStringUtils.toString(objectUpdate));
        }

        // only updates carrying exactly one changed property are handled
        if ((objectUpdate.getChangeSet() == null) || (objectUpdate.getChangeSet().length != 1)) {
            return;
        }

        // Only the first value in the map's iteration order is used as the guest's host name.
        Map<Integer, AttributeValue> attributeValues = transformToAttributeValues(objectUpdate);

        if (attributeValues.size() > 0) {
            AttributeValue guestHostName = attributeValues.values().iterator().next();
            // A missing or empty name skips registration, so an enter for a nameless guest is
            // ignored.
            if (StringUtils.isNotEmpty(guestHostName.getValue())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("adding new Guest VM [{}]", guestHostName);
                }
                vCenter.registerGuestVM(guestHostName.getValue(), objectUpdate.getObj());
            } else {
                LOGGER.debug("Guest VM wont be registered since host name of Guest VM is empty");
            }
        }


        LOGGER.trace("Exit addToAllGuests()::");
    }


    private void guestIdChanged(ObjectUpdate objectUpdate) throws Exception {
        LOGGER.trace("Enter guestIdChanged():: {}", VCenterToStringUtils.toString(objectUpdate));
        // The removal runs first; if the new name is empty, the guest stays unregistered after a
        // modify.
        removeFromAllGuests(objectUpdate);
        addToAllGuests(objectUpdate);
        LOGGER.trace("Exit guestIdChanged()::");
    }
}
