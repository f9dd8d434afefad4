/*
 * Reports that a VDI guest, given by its int id, now sits on the host with the given UUID, tagged
 * with a host context version number; it is an immutable value with getters and toString.
 */
package com.evvirex.vdi.vcenter.common;

public class VdiGuestHostChangeEvent {
    private int vdiGuestEpId;
    private String newHostUUID;
    /**
     * Int version of the host context this change belongs to; it is only stored and returned here.
     */
    private int vdiHostContextVersion;

    public VdiGuestHostChangeEvent(int vdiGuestEpId, String newHostUUID, int vdiHostContextVersion) {
        this.vdiGuestEpId = vdiGuestEpId;
        this.newHostUUID = newHostUUID;
        this.vdiHostContextVersion = vdiHostContextVersion;
    }

    public int getVdiGuestEpId() {
        return vdiGuestEpId;
    }

    public String getNewHostUUID() {
        return newHostUUID;
    }

    public int getVdiHostContextVersion() {
        return vdiHostContextVersion;
    }

    @Override
    public String toString() {
        return "VdiGuestHostChangeEvent{" +
                "vdiGuestEpId=" + vdiGuestEpId +
                ", newHostUUID='" + newHostUUID + '\'' +
                ", vdiHostContextVersion=" + vdiHostContextVersion +
                '}';
    }
}
