/*
 * Specialises `CounterProcessor` for hosts. Measurements are keyed by a string id extracted from
 * the host's managed object reference and are wrapped in a `HostMeasurementsEvent`. Collecting
 * counters and posting on the event bus is left to the base class.
 */
package com.evvirex.vdi.vcenter.dc;

import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.evvirex.vdi.vcenter.config.VDIMonitoredAttribute;
import com.evvirex.vdi.vcenter.dc.attributes.extractors.ValueExtractor;
import com.evvirex.vdi.vcenter.dc.counters.CounterProcessor;
import com.evvirex.vdi.vcenter.dc.counters.CountersMetaData;
import com.google.common.eventbus.EventBus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Map;

/**
 * Handles host counters
 *
 */
public class HostCounterProcessor extends CounterProcessor<String> {

    private ValueExtractor morValueExtractor;
    private ServiceInstance si;

    public HostCounterProcessor(EventBus eventBus, ValueExtractor morValueExtractor, ServiceInstance si,
                                CountersMetaData metaData, Map<String, VDIMonitoredAttribute> counters) {
        super(eventBus, metaData, counters);
        this.morValueExtractor = morValueExtractor;
        this.si = si;
    }

    @Override
    protected VdiMeasurementsEvent<String> createMeasurementsEvent() {
        return new VdiMeasurementsEvent.HostMeasurementsEvent();
    }

    @Override
    protected String extractID(ManagedObjectReference entity) {
        // The id is derived from the reference alone, with `null` as the third argument, so hosts
        // are identified the same way wherever this extractor is applied to them.
        return morValueExtractor.extractValue(si, entity, null);
    }
}
