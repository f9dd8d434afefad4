/*
 * Represents one guest endpoint for reporting and tracks which host context it is linked to.
 * Attribute updates strip out the host UUID. When that UUID differs from the linked host, the
 * guest unlinks, bumps a version counter and sends a host change message. The link is completed
 * later by handleHostChange with a matching version. Both entry points are synchronized on the
 * guest, so the version check and the link update never interleave.
 */
package com.evvirex.vdi.vcenter.da;

import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.common.projections.AttributeValue;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;
import com.evvirex.vdi.vcenter.config.StaticConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdiGuestContext implements ReportingComponentContext
{
    private static Logger LOG = LoggerFactory.getLogger(VdiGuestContext.class);
    private int epId;
    private int vdiHostContextVersion = 1;
    private static EndpointTypeDescriptor endpointTypeDescriptor = new EndpointTypeDescriptor(EndPointType.WORKSTATION);
    private VdiHostContext vdiHostContext;
    private boolean firstReportMessage = false;
    private VdiMessageHandle vdiMessageHandle;

    public VdiGuestContext(int epId , VdiMessageHandle vdiMessageHandle)
    {
        this.epId= epId;
        this.vdiMessageHandle = vdiMessageHandle;
    }


    @Override
    public EndpointTypeDescriptor getEndpointTypeDescriptor()
    {
        return endpointTypeDescriptor;
    }

    public VdiHostContext getVdiHostContext()
    {
        return vdiHostContext;
    }

    public void setVdiHostContext(VdiHostContext vdiHostContext)
    {
        this.vdiHostContext = vdiHostContext;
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
        // Integer.MIN_VALUE prints as a dash; epId 42 gives (VdiGuest G42).
        return "(VdiGuest G" + (global == Integer.MIN_VALUE ? "-" : String.valueOf(global)) + ")";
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
        return "VdiGuestContext{" +
                "epId=" + epId +
                ", vdiHostContextVersion=" + vdiHostContextVersion +
                ", vdiHostContext=" + vdiHostContext +
                ", firstReportMessage=" + firstReportMessage +
                '}';
    }

    private String extractHostUUID(Map<Integer, AttributeValue> attributes)
    {
        AttributeValue attributeValue = attributes.get(StaticConfig.HOST_UUID);
        if (attributeValue != null)
        {
            // Removing the entry mutates the caller's map, so the host UUID is not forwarded with
            // the guest attributes sent afterwards.
            attributes.remove(StaticConfig.HOST_UUID);
            return attributeValue.getValue();
        }
        return null;
    }

    public synchronized void handleGuestAttributesChange(Map<Integer, AttributeValue> vdiAttributes)
    {
        String newHostUUID = extractHostUUID(vdiAttributes);
        if (newHostUUID != null)
        {
            // A guest with no host link, including one detached by host removal, treats any
            // reported UUID as a change.
            if (vdiHostContext == null || !newHostUUID.equals(vdiHostContext.getHostUUID()))
            {
                handleHostChange(newHostUUID);
            }
        }
        vdiMessageHandle.sendVdiGuestAttributesChangeMessage(this,vdiAttributes.values());
    }

    private void handleHostChange(String newHostUUID)
    {
        LOG.info("Enter handleHostChange():: [{}], newHostUUID [{}]",this, newHostUUID);
        if (vdiHostContext != null)
        {
            vdiHostContext.removeVdiGuestContext(this);
            vdiHostContext = null;
        }
        // The guest is unlinked before the message goes out, so it has no host until a link
        // request with this version arrives.
        vdiHostContextVersion++;
        vdiMessageHandle.sendVdiHostChangeMessage(this, newHostUUID, vdiHostContextVersion);
        LOG.info("Enter handleHostChange()::");

    }



    public synchronized void handleHostChange(final VdiHostContext vdiHostContext, final int vdiHostContextVersion)
    {
        // Only the newest request is applied. Example: the version starts at 1; a move to host A
        // sends 2, and a move to B before A's link arrives sends 3. A link request carrying 2 is
        // then ignored, and only the one carrying 3 links B.
        if (this.vdiHostContextVersion == vdiHostContextVersion)
        {
            this.vdiHostContext = vdiHostContext;
            vdiHostContext.addVdiGuestContext(this);
            // The guest receives the host's full cached attribute set, not only the most recent
            // changes.
            vdiMessageHandle.sendVdiHostAttributesChangeMessageToGuest(this, vdiHostContext.getAttributes());
        }
    }

    public void handleMeasurements(List<VdiMeasurementsEvent.VdiMeasurement> measurements)
    {
        // This method is not synchronized and does not depend on the host link, so measurements go
        // out even while the guest has no host.
        vdiMessageHandle.sendMeasurements(this,measurements);
    }

}
