/*
 * Turns host property-filter updates into two batched event-bus events. Enter and modify updates
 * become `HostVdiAttributes` that pair the host id with its converted attributes, all posted in
 * one `HostAttributesChangeEvent`. Leave updates add the host id to one `VdiHostRemoveEvent`. A
 * failure on one object is logged and skipped, so the rest of the batch is still reported.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.common.projections.AttributeValue;
import com.evvirex.vdi.vcenter.VCenterToStringUtils;
import com.evvirex.vdi.vcenter.common.VdiAttributesChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiHostRemoveEvent;
import com.evvirex.vdi.vcenter.config.VDIConfiguration;
import com.evvirex.vdi.vcenter.dc.attributes.AttributesUpdateObserver;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractor;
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
 * Responsible to handle changes of all hosts
 * <p/>
 */
class HostObserver extends AttributesUpdateObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(HostObserver.class);

    private final EventBus eventBus;

    public HostObserver(ServiceInstance si, ValueExtractorFactory valueExtractorFactory, EventBus eventBus,
                        ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> endpointAttributeMap) {
        super(si, valueExtractorFactory, endpointAttributeMap);
        this.eventBus = eventBus;
    }

    @Override
    public void handleAttributesUpdate(PropertyFilterUpdate propertyFilterUpdate) throws Exception {
        LOGGER.info("Enter handleHostChange()::");

        ArrayList<VdiAttributesChangeEvent.HostVdiAttributes> updateHosts = new ArrayList<>();
        ArrayList<String> removedHosts = new ArrayList<>();

        for (ObjectUpdate objectUpdate : propertyFilterUpdate.getObjectSet()) {
            try {
                // Looked up inside the per-object try, so a failing lookup is logged against that
                // object instead of aborting the batch.
                ValueExtractor morValueExtractor = valueExtractorFactory.getValueExtractor("MORValue");
                // Computed before the switch so that leave events carry the same identifier as
                // enter and modify events.
                String hostUUID = morValueExtractor.extractValue(serviceInstance, objectUpdate.getObj(), null);

                switch (objectUpdate.getKind()) {
                    case enter:
                    // A modify yields the same full attribute record as an enter, so subscribers
                    // cannot tell a new host from a changed one.
                    case modify:
                        Map<Integer, AttributeValue> attributeValues = transformToAttributeValues(objectUpdate);
                        VdiAttributesChangeEvent.HostVdiAttributes hostVdiAttributes = new
                                VdiAttributesChangeEvent.HostVdiAttributes(hostUUID, attributeValues);

                        updateHosts.add(hostVdiAttributes);
                        LOGGER.info("[{}] host [{}] with hostName [{}]", objectUpdate.getKind(), hostUUID,
                                hostVdiAttributes.getHostName());
                        break;
                    case leave:
                        LOGGER.info("Remove host - '{}'", hostUUID);
                        removedHosts.add(hostUUID);
                        break;
                    // Any other update kind is ignored without logging.
                    default:
                        break;
                }
            } catch (Exception e) {
                LOGGER.error("fail to handle ObjectUpdate[" + VCenterToStringUtils.toString(objectUpdate) + "]", e);
            }
        }

        // Each event is posted only when its list is non-empty, and updates go out before
        // removals; a host that both changes and leaves in one batch appears in both events.
        if (updateHosts.size() > 0) {
            VdiAttributesChangeEvent.HostAttributesChangeEvent vdiAttributesChangeEvent =
                    new VdiAttributesChangeEvent.HostAttributesChangeEvent(updateHosts);

            eventBus.post(vdiAttributesChangeEvent);
        }

        if (removedHosts.size() > 0) {
            VdiHostRemoveEvent vdiHostRemoveEvent = new VdiHostRemoveEvent(removedHosts);
            eventBus.post(vdiHostRemoveEvent);
        }

        LOGGER.info("Exit handleHostChange()::");
    }
}
