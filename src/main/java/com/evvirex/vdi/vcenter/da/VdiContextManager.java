/*
 * Declares lookup, creation and removal of guest contexts keyed by int endpoint id and of host
 * contexts keyed by host UUID.
 */
package com.evvirex.vdi.vcenter.da;

public interface VdiContextManager
{
    VdiGuestContext getOrCreateVdiGuestContext(int epId);

    void removeVdiGuestContext(int epId);

    VdiHostContext getOrCreateVdiHostContext(String hostUUID, String hostName);

    void removeVdiHostContext(String hostUUID);

    VdiGuestContext getVdiGuestContext(int epId);

    VdiHostContext getOrCreateVdiHostContext(String hostId);
}
