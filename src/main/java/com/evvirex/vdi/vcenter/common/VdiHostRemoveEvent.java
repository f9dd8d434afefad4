/*
 * Lists the UUID strings of VDI hosts that were removed; the list is kept as passed.
 */
package com.evvirex.vdi.vcenter.common;

import java.util.List;

public class VdiHostRemoveEvent {
    private List<String> removedHosts;

    public VdiHostRemoveEvent(List<String> removedHosts) {
        this.removedHosts = removedHosts;
    }

    public List<String> getRemovedHosts() {
        return removedHosts;
    }
}
