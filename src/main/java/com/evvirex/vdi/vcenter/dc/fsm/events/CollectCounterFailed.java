/*
 * Failure event that wraps an exception, which VCenterContextError classifies into an error type.
 */
package com.evvirex.vdi.vcenter.dc.fsm.events;

public class CollectCounterFailed extends VCenterContextError {
    public CollectCounterFailed(Exception exception) {
        super(exception);
    }
}
