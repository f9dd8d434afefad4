/*
 * Declares one handler per VDI event kind: attribute changes for guests and for hosts, removal of
 * guests and of hosts, a guest moving to another host, and measurements for hosts and for guests.
 */
package com.evvirex.vdi.vcenter.da;

import com.evvirex.vdi.vcenter.common.VdiAttributesChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiGuestHostChangeEvent;
import com.evvirex.vdi.vcenter.common.VdiGuestRemoveEvent;
import com.evvirex.vdi.vcenter.common.VdiHostRemoveEvent;
import com.evvirex.vdi.vcenter.common.VdiMeasurementsEvent;

public interface VdiManager
{
    void onGuestAttributeChangeEvent(VdiAttributesChangeEvent.GuestAttributesChangeEvent vdiAttributesChangeEvent);

    void onHostAttributeChangeEvent(VdiAttributesChangeEvent.HostAttributesChangeEvent vdiAttributesChangeEvent);

    void onVdiGuestRemove(VdiGuestRemoveEvent vdiRemoveEvent);

    void onVdiHostRemove(VdiHostRemoveEvent vdiRemoveEvent);

    void onVdiGuestHostChangeEvent(VdiGuestHostChangeEvent vdiGuestHostChangeEvent);


    void onVdiHostMeasurement(VdiMeasurementsEvent.HostMeasurementsEvent event);


    void onVdiGuestMeasurement(VdiMeasurementsEvent.GuestMeasurementsEvent event);

}
