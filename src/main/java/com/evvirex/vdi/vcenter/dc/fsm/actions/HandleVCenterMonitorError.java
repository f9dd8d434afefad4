/*
 * Common entry point for failure-event handlers. execute counts one failure under the configured
 * stats type, then casts the event to T and lets the subclass choose the next state. The cast is
 * unchecked, so a mismatched event throws ClassCastException inside the subclass override rather
 * than here.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HandleVCenterMonitorError<T> extends AbstractVCenterAction {
    private static Logger LOG = LoggerFactory.getLogger(HandleVCenterMonitorError.class);

    private TrafficStatsType failStatsType;

    protected HandleVCenterMonitorError(TrafficStatsType failStatsType) {
        this.failStatsType = failStatsType;
    }

    @Override
    public VCenterContextState execute(VCenterContext context, Object event) {
        LOG.info("Enter execute():: {} , {}", context, event);
        // A null stats type skips reporting, but the error is still handled.
        if (failStatsType != null) {
            context.reportStatsValue(failStatsType, 1L);
        }
        VCenterContextState nextState = handleError(context, (T) event);
        LOG.trace("Exit execute():: {}", nextState);
        return nextState;
    }

    protected abstract VCenterContextState handleError(VCenterContext context, T error);
}
