/*
 * Declares the outgoing calls used by guest and host contexts. They report guest attributes, send
 * host attributes to a guest or to the host, announce a guest's host change with its version,
 * request a host endpoint id, and send measurements for either kind of context.
 */
package com.evvirex.vdi.vcenter.da;

import com.evvirex.common.projections.AttributeValue;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.evvirex.vdi.vcenter.config.DAConfiguration;

import java.util.Collection;
import java.util.List;

public interface VdiMessageHandle
{
    void updateConfiguration(final DAConfiguration daConfiguration);
    void sendVdiGuestAttributesChangeMessage(VdiGuestContext vdiGuestContext, Collection<AttributeValue> vdiAttributes);
    void sendVdiHostAttributesChangeMessageToGuest(VdiGuestContext vdiGuestContext,Collection<AttributeValue> hostAttributes);
    void sendVdiHostChangeMessage(VdiGuestContext vdiGuestContext, String newHostUUID, int vdiHostContextVersion);
    void sendVdiHostAttributesChangeMessageToHost(VdiHostContext hostContext,Collection<AttributeValue> attributes);
    void requestEPIdForVdiHost(VdiHostContext hostContext, int counter);

    void sendMeasurements(ReportingComponentContext actualContext, List<VdiMeasurementsEvent.VdiMeasurement> measurements);
}
