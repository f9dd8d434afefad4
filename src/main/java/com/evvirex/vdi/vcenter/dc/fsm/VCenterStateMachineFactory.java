/*
 * Builds one transition table for vCenter contexts at construction and hands out wrappers around
 * it. The constructor stores the event bus and scheduler before building, because the entry and
 * event handlers made in buildStateMachine are given them. Every getStateMachine call returns a
 * new VCenterStateMachine over the same built machine, so all contexts share one table and each
 * one passes itself in with every event. State actions either move to another state or, on
 * entering RESTART or STOPPED, send a request of the listed type on the event bus.
 */
package com.evvirex.vdi.vcenter.dc.fsm;

import com.evvirex.common.fsm.StateMachineBuilder;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.vdi.vcenter.dc.BasicVCenterContextRequest;
import com.evvirex.vdi.vcenter.dc.fsm.actions.GotoState;
import com.evvirex.vdi.vcenter.dc.fsm.actions.HandleCollectAttributeFail;
import com.evvirex.vdi.vcenter.dc.fsm.actions.HandleCollectCounterFail;
import com.evvirex.vdi.vcenter.dc.fsm.actions.HandleConnectionEstablished;
import com.evvirex.vdi.vcenter.dc.fsm.actions.HandleGeneralFail;
import com.evvirex.vdi.vcenter.dc.fsm.actions.InitializingStateEventHandler;
import com.evvirex.vdi.vcenter.dc.fsm.actions.SendVCenterContextRequest;
import com.evvirex.vdi.vcenter.dc.fsm.events.CollectAttributeFailed;
import com.evvirex.vdi.vcenter.dc.fsm.events.CollectCounterFailed;
import com.evvirex.vdi.vcenter.dc.fsm.events.ConfigurationChanged;
import com.evvirex.vdi.vcenter.dc.fsm.events.ConnectFailed;
import com.evvirex.vdi.vcenter.dc.fsm.events.ConnectionConfigurationChanged;
import com.evvirex.vdi.vcenter.dc.fsm.events.ConnectionEstablished;
import com.evvirex.vdi.vcenter.dc.fsm.events.Destroy;
import com.evvirex.vdi.vcenter.dc.fsm.events.GuestAddFailed;
import com.evvirex.vdi.vcenter.dc.fsm.events.GuestRemoveFailed;
import com.evvirex.vdi.vcenter.dc.fsm.events.Restart;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCenterStateMachineFactory implements StateMachineFactory {

	private static Logger LOG = LoggerFactory.getLogger(VCenterStateMachineFactory.class);

	private com.evvirex.common.fsm.StateMachine stateMachine;
	private EventBus eventBus;
	private Scheduler scheduler;

	/**
	 * Neither argument is checked for null here; both are only passed on to the handlers.
	 */
	public VCenterStateMachineFactory(EventBus eventBus, Scheduler scheduler) {
		this.eventBus = eventBus;
		this.scheduler = scheduler;
		// This must come after the two assignments, because the handlers built here are given
		// eventBus and scheduler, which would otherwise still be null.
		this.stateMachine = buildStateMachine();
	}

	@Override
	public StateMachine getStateMachine() {
		return new VCenterStateMachine(stateMachine);
	}

	/**
	 * Each call builds a fresh machine with new handler instances; the factory itself calls it
	 * only once, from the constructor.
	 */
	public com.evvirex.common.fsm.StateMachine<VCenterContextState> buildStateMachine() {
		// One instance serves as both INITIALIZING's entry action and its ConnectFailed handler,
		// so any state it keeps is seen by both.
		InitializingStateEventHandler initializingStateEventHandler = new InitializingStateEventHandler(eventBus,
				scheduler);

		// Transition table. RESTART sends a Restart request on entry and moves to INITIALIZING on
		// Restart. INITIALIZING handles connect results and goes back to RESTART on connection
		// changes. MONITORING restarts on either configuration change and maps guest add and
		// remove failures to their _FAIL stats types. STOPPED sends a Stop request on entry and
		// goes directly to INITIALIZING on configuration changes. Destroy from INITIALIZING or
		// MONITORING goes to DESTROYED. The transition logger is named after the package plus
		// ".statemachine", giving "com.evvirex.vdi.vcenter.dc.fsm.statemachine".
		return StateMachineBuilder.<VCenterContextState> withState(VCenterContextState.RESTART)
				.onEnter(
						new SendVCenterContextRequest(eventBus, BasicVCenterContextRequest.RequestType.Restart))
				.onEvent(Restart.class).execute(new GotoState(VCenterContextState.INITIALIZING))

				.andState(VCenterContextState.INITIALIZING).onEnter(initializingStateEventHandler)
				.onEvent(ConnectionEstablished.class).execute(new HandleConnectionEstablished())
				.onEvent(ConnectFailed.class).execute(initializingStateEventHandler)
				.onEvent(ConnectionConfigurationChanged.class).execute(new GotoState(VCenterContextState.RESTART))
				.onEvent(Destroy.class).execute(new GotoState(VCenterContextState.DESTROYED))

				.andState(VCenterContextState.MONITORING)
				.onEvent(ConnectionConfigurationChanged.class).execute(new GotoState(VCenterContextState.RESTART))
				.onEvent(ConfigurationChanged.class).execute(new GotoState(VCenterContextState.RESTART))
				.onEvent(Destroy.class).execute(new GotoState(VCenterContextState.DESTROYED))
				.onEvent(CollectAttributeFailed.class).execute(new HandleCollectAttributeFail())
				.onEvent(CollectCounterFailed.class).execute(new HandleCollectCounterFail())
				.onEvent(GuestAddFailed.class).execute(new HandleGeneralFail(TrafficStatsType.GUEST_ADD_FAIL))
				.onEvent(GuestRemoveFailed.class).execute(new HandleGeneralFail(TrafficStatsType.GUEST_REMOVE_FAIL))

				.andState(VCenterContextState.STOPPED)
				.onEnter(
						new SendVCenterContextRequest(eventBus, BasicVCenterContextRequest.RequestType.Stop))
				.onEvent(ConnectionConfigurationChanged.class).execute(new GotoState(VCenterContextState.INITIALIZING))
				.onEvent(ConfigurationChanged.class).execute(new GotoState(VCenterContextState.INITIALIZING))

				.andState(VCenterContextState.DESTROYED).onEvent(VCenterContextState.DESTROYED.getClass())
				.execute(new GotoState(VCenterContextState.DESTROYED))

				.createStateMachine(LoggerFactory.getLogger(VCenterStateMachineFactory.class.getPackage().getName()
						+ ".statemachine"));

	}

}
