/*
 * Drives the login phase of a vCenter context. Entering the state posts a connection creation
 * request on the event bus. A ConnectFailed event then either schedules a delayed retry and stays
 * in place, or stops the context. Each retried failure adds one to the login failure counter,
 * which HandleConnectionEstablished resets to zero on success. The base class counts every
 * ConnectFailed under VCENTER_LOGIN_FAIL, including the types that stop the context.
 */
package com.evvirex.vdi.vcenter.dc.fsm.actions;

import com.evvirex.common.fsm.AfterEnterAction;
import com.evvirex.common.model.sysconfig.configuration.VCenterConfig;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.vdi.vcenter.dc.CreateConnectionRequest;
import com.evvirex.vdi.vcenter.dc.VCenterContext;
import com.evvirex.vdi.vcenter.dc.fsm.VCenterContextState;
import com.evvirex.vdi.vcenter.dc.fsm.events.ConnectFailed;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitializingStateEventHandler extends HandleVCenterMonitorError<ConnectFailed> implements AfterEnterAction<VCenterContextState, VCenterContext> {

    private static Logger LOG = LoggerFactory.getLogger(InitializingStateEventHandler.class);

    private EventBus eventBus;
    private Scheduler scheduler;

    public InitializingStateEventHandler(EventBus eventBus, Scheduler scheduler) {
        super(TrafficStatsType.VCENTER_LOGIN_FAIL);
        this.eventBus = eventBus;
        this.scheduler = scheduler;
    }

    @Override
    protected VCenterContextState handleError(VCenterContext context, ConnectFailed error) {
        LOG.info("Enter handleError()::");

        VCenterContextState nextState;
        switch (error.getErrorType()) {
            case CONNECTION_EXCEPTION:
            case NOT_AUTHENTICATED:
            case GENERAL:
                // The counter only grows here, so after three failed attempts in a row it holds 3
                // until a connection succeeds.
                context.setLoginFailureCounter(context.getLoginFailureCounter() + 1);
                sendDelayedLoginRequest(context);
                //stays in the current state until the delayed login request is handled
                nextState = context.getState();
                break;
            default:
                LOG.info("dont know how to recover , stopping context");
                // No retry is scheduled for these types, so no further connection request is
                // posted.
                nextState = VCenterContextState.STOPPED;
        }

        LOG.info("Exit handleEvent():: {}", nextState);

        return nextState;
    }

    private void sendDelayedLoginRequest(final VCenterContext context) {
        LOG.info("failed to get a valid connection , trying to reconnect in 60 sec attempt number [{}]",
				context.getLoginFailureCounter());

        // The delay comes from the connection configuration, so an interval of 30 fires the retry
        // 30 seconds after this failure. The task reads the context name and configuration when it
        // runs, not when it is scheduled.
        Scheduler.schedule(new EvvirexTask(KpiModule.EPM, "VCenterContext Login Retry") {
			@Override
			public void run_internal() {
                sendConnectionCreationRequest(context.getName(), context.getConnectionConfiguration());
			}

            @Override
            protected long getTimeout(final TimeUnit unit) {
                // Caps a retry run at two minutes, expressed in whatever unit is asked for, e.g.
                // 120 for SECONDS.
                return unit.convert(2, TimeUnit.MINUTES);
            }
        }, context.getConnectionConfiguration().getLoginRetryIntervalInSeconds(), TimeUnit.SECONDS);

    }

    @Override
    public void afterEnter(VCenterContextState previousState, VCenterContext context, Object event) {
        LOG.info("Enter afterEnter():: from state[{}] with context[{}] even[{}]", previousState, context, event);

        // This is the first connection attempt on entering the state; later attempts come only
        // from the scheduled retry.
        sendConnectionCreationRequest(context.getName(), context.getConnectionConfiguration());
        LOG.info("Exit afterEnter()::");
    }

    private void sendConnectionCreationRequest(String contextName, VCenterConfig.VCenterConnection connectionConfiguration) {
        LOG.info("Requesting for Connection Creation {} , {}", contextName, connectionConfiguration);
        eventBus.post(new CreateConnectionRequest(contextName, connectionConfiguration));
    }
}
