/*
 * Handles a context error whose type does not matter. The base class counts one failure under the
 * stats type given to the constructor, and the context always goes to RESTART.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.dc.fsm.events.VCenterContextError;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleGeneralFail extends HandleVCenterMonitorError<VCenterContextError> {
    private static Logger LOG = LoggerFactory.getLogger(HandleGeneralFail.class);

    /**
     * The stats type is chosen by whoever builds the handler; passing null disables the failure
     * count.
     */
    public HandleGeneralFail(TrafficStatsType failStatsType) {
        super(failStatsType);
    }

    @Override
    protected VCenterContextState handleError(VCenterContext context, VCenterContextError error) {
        LOG.info("Enter handleError():: {}", error);
        // ignore the error type and restart
        VCenterContextState nextState = VCenterContextState.RESTART;
        LOG.info("Exit handleError():: {}", nextState);
        return nextState;
    }
}
