/*
 * On a successful connection, clears the login failure count and then runs collector creation
 * synchronously. It returns MONITORING if that succeeds, or STOPPED or RESTART from the collector
 * action's error mapping.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.dc.fsm.events.ConnectionEstablished;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleConnectionEstablished extends AbstractEventHandler<ConnectionEstablished> {
    private static Logger LOG = LoggerFactory.getLogger(HandleConnectionEstablished.class);

    @Override
    protected VCenterContextState handleEvent(VCenterContext context, ConnectionEstablished event) {
        LOG.info("Enter handleEvent():: context [{}] [{}]", context, event);

        // Resetting here means a later connect failure starts counting retries again from 1.
        context.setLoginFailureCounter(0);
        //creates the collectors right away and goes to the monitoring state on success
        VCenterContextState nextState = new CreateCollectors().execute(context, event);

        LOG.info("Exit handleEvent():: {}", nextState);

        return nextState;
    }
}
