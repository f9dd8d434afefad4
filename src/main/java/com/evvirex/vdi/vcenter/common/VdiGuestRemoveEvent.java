/*
 * Lists the int ids of VDI guests that were removed; the list is kept as passed.
 */
package com.evvirex.vdi.vcenter.common;

import java.util.List;

public class VdiGuestRemoveEvent {
    private final List<Integer> removedVdis;

    public VdiGuestRemoveEvent(List<Integer> removedVdis) {
        this.removedVdis = removedVdis;
    }

    public List<Integer> getRemovedVdis() {
        return removedVdis;
    }
}
