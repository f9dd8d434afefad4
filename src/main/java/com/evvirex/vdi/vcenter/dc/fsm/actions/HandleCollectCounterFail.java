/*
 * Maps a counter collection failure event to the next context state, after the base class has
 * counted one COUNTER_COLLECTION_FAIL. Only CONNECTION_EXCEPTION keeps the context where it is.
 * Every other error type sends it to RESTART.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.dc.fsm.events.CollectCounterFailed;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleCollectCounterFail extends HandleVCenterMonitorError<CollectCounterFailed> {
    private static Logger LOG = LoggerFactory.getLogger(HandleCollectCounterFail.class);

    public HandleCollectCounterFail() {
        super(TrafficStatsType.COUNTER_COLLECTION_FAIL);
    }

    @Override
    protected VCenterContextState handleError(VCenterContext context, CollectCounterFailed error) {
        VCenterContextState nextState;
        switch (error.getErrorType()) {
            case CONNECTION_EXCEPTION:
                // connection error occurred , stays in the current state
                // so collection is retried
                nextState = context.getState();
                break;
            default:
                // Covers every error type besides CONNECTION_EXCEPTION. The switch has no other
                // case, so no type stops the context here.
                nextState = VCenterContextState.RESTART;
        }
        return nextState;
    }

}
