/*
 * Decides where the context goes after an attribute collection failure event. The base class has
 * already added one to ATTRIBUTES_COLLECTION_FAIL before handleError runs. A connection exception
 * keeps the current state, and any other error type restarts the context.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.dc.fsm.events.CollectAttributeFailed;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleCollectAttributeFail extends HandleVCenterMonitorError<CollectAttributeFailed> {
    private static Logger LOG = LoggerFactory.getLogger(HandleCollectAttributeFail.class);

    public HandleCollectAttributeFail() {
        super(TrafficStatsType.ATTRIBUTES_COLLECTION_FAIL);
    }

    @Override
    protected VCenterContextState handleError(VCenterContext context, CollectAttributeFailed error) {
        VCenterContextState nextState;
        // For CONNECTION_EXCEPTION, returning context.getState() makes the transition a self-loop,
        // so the context remains in whatever collecting state it already has.
        switch (error.getErrorType()) {
            case CONNECTION_EXCEPTION:
                // connection error occurred , stays in the current state
                // so collection is retried
                nextState = context.getState();
                break;
            default:
                nextState = VCenterContextState.RESTART;
        }
        return nextState;
    }

}
