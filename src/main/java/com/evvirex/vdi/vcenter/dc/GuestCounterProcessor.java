/*
 * Specialises `CounterProcessor` for guest VMs. Measurements are keyed by the guest's integer
 * endpoint id, which is looked up in the shared `VCenterContext`, and are wrapped in a
 * `GuestMeasurementsEvent`. Collecting counters and posting on the event bus is left to the base
 * class.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.evvirex.vdi.vcenter.config.VDIMonitoredAttribute;
import com.evvirex.vdi.vcenter.dc.counters.CounterProcessor;
import com.evvirex.vdi.vcenter.dc.counters.CountersMetaData;
import com.google.common.eventbus.EventBus;
import com.vmware.vim25.ManagedObjectReference;

import java.util.Map;

/**
 * Handles guest counters
 *
 */
public class GuestCounterProcessor extends CounterProcessor<Integer> {

    private VCenterContext vCenter;

    public GuestCounterProcessor(EventBus eventBus, VCenterContext vCenter, CountersMetaData metaData,
                                 Map<String, VDIMonitoredAttribute> counters) {
        super(eventBus, metaData, counters);
        this.vCenter = vCenter;
    }

    @Override
    protected VdiMeasurementsEvent<Integer> createMeasurementsEvent() {
        return new VdiMeasurementsEvent.GuestMeasurementsEvent();
    }

    /**
     * Relies on `AllGuestsObserver` having registered the guest; for a guest it has not
     * registered, the id comes back as whatever `getEpIdForGuest` gives for an unknown object.
     */
    @Override
    protected Integer extractID(ManagedObjectReference entity) {
        return vCenter.getEpIdForGuest(entity);
    }
}
