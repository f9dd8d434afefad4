/*
 * Adapts the callback interface to a generic event-driven state machine for vCenter contexts.
 * Begin callbacks start a traffic-stats timer of the phase's type on the context's stats manager,
 * and success callbacks stop it; a successful connect is the only success that also sends an
 * event. Failures stop the same timer and then send an error event that wraps the exception.
 * Configuration changes, restart and destroy only send events. Every event reaches the generic
 * machine together with the context it belongs to.
 */
package com.evvirex.vdi.vcenter.dc.fsm;

import com.evvirex.vdi.vcenter.dc.VCenterContext;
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
import com.evvirex.vdi.vcenter.dc.fsm.events.VCenterContextError;
import com.evvirex.vdi.vcenter.stats.TrafficStatsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCenterStateMachine implements StateMachine {

	private static Logger LOG = LoggerFactory.getLogger(VCenterStateMachine.class);

	/**
	 * The generic transition engine that events are forwarded to together with the context; the
	 * factory gives the same one to every wrapper it creates.
	 */
	private com.evvirex.common.fsm.StateMachine stateMachine;

	public VCenterStateMachine(com.evvirex.common.fsm.StateMachine stateMachine) {
		this.stateMachine = stateMachine;
	}

	@Override
	public void onConnectBegin(VCenterContext vCenter) {
		vCenter.getTrafficStatsManager().startCollecting(TrafficStatsType.VCENTER_LOGIN);
	}

	@Override
	public void onConnectSuccess(VCenterContext vCenter) {
		vCenter.getTrafficStatsManager().stopCollecting(TrafficStatsType.VCENTER_LOGIN);
		// The login timer is stopped before the event is sent, so the measurement ends at connect
		// success and does not include the transition work; the context name travels with the
		// event.
		handleEvent(vCenter, new ConnectionEstablished(vCenter.getName()));
	}

	@Override
	public void onConnectFail(VCenterContext vCenter, Exception e) {
		handleFail(vCenter, TrafficStatsType.VCENTER_LOGIN, new ConnectFailed(e));
	}

	/**
	 * The only path into the generic machine. It is synchronized on this wrapper, so events passed
	 * through one wrapper are handled one at a time.
	 */
	private synchronized void handleEvent(VCenterContext vCenter, Object event) {
		VCenterStateMachine.LOG.info("Enter handleEvent():: context[{}] , event [{}]", vCenter.getContextDescription(),
				event);

		stateMachine.handleEvent(vCenter, event);
	}

	@Override
	public void onCollectAttributesBegin(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onCollectAttributesBegin()::");

		vCenter.getTrafficStatsManager().startCollecting(TrafficStatsType.ATTRIBUTES_COLLECTION);
	}

	@Override
	public void onCollectAttributesSuccess(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onCollectAttributesSuccess()::");

		vCenter.getTrafficStatsManager().stopCollecting(TrafficStatsType.ATTRIBUTES_COLLECTION);
	}

	@Override
	public void onCollectAttributesFail(VCenterContext vCenter, Exception e) {
		handleFail(vCenter, TrafficStatsType.ATTRIBUTES_COLLECTION, new CollectAttributeFailed(e));
	}

	@Override
	public void onCollectCountersBegin(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onCollectCountersBegin()::");

		vCenter.getTrafficStatsManager().startCollecting(TrafficStatsType.COUNTER_COLLECTION);
	}

	@Override
	public void onCollectCountersSuccess(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onCollectCountersSuccess()::");

		vCenter.getTrafficStatsManager().stopCollecting(TrafficStatsType.COUNTER_COLLECTION);
	}

	@Override
	public void onCollectCountersFail(VCenterContext vCenter, Exception e) {
		VCenterStateMachine.LOG.trace(" onCollectCountersFail()::");

		handleFail(vCenter, TrafficStatsType.COUNTER_COLLECTION, new CollectCounterFailed(e));
	}

	/**
	 * Shared failure path. The timer of the failed phase is stopped first, so it does not keep
	 * running after the error, and then the error event is handed over. For example, a counter
	 * failure stops COUNTER_COLLECTION and sends CollectCounterFailed.
	 */
	private void handleFail(VCenterContext vCenter, TrafficStatsType trafficStatsType,
			VCenterContextError vCenterContextError) {
		VCenterStateMachine.LOG.trace(" handleFail():: {} , {}", trafficStatsType, vCenterContextError);

		vCenter.getTrafficStatsManager().stopCollecting(trafficStatsType);
		handleEvent(vCenter, vCenterContextError);
	}

	@Override
	public void onGuestAddBegin(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onGuestAddBegin()::");

		vCenter.getTrafficStatsManager().startCollecting(TrafficStatsType.GUEST_ADD);
	}

	@Override
	public void onGuestAddSuccess(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onGuestAddSuccess()::");

		vCenter.getTrafficStatsManager().stopCollecting(TrafficStatsType.GUEST_ADD);
	}

	@Override
	public void onGuestAddFail(VCenterContext vCenter, Exception e) {
		VCenterStateMachine.LOG.trace(" onGuestAddFail()::");

		handleFail(vCenter, TrafficStatsType.GUEST_ADD, new GuestAddFailed(e));
	}

	@Override
	public void onGuestRemoveBegin(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onGuestRemoveBegin()::");

		vCenter.getTrafficStatsManager().startCollecting(TrafficStatsType.GUEST_REMOVE);
	}

	@Override
	public void onGuestRemoveSuccess(VCenterContext vCenter) {
		VCenterStateMachine.LOG.trace(" onGuestRemoveSuccess()::");

		vCenter.getTrafficStatsManager().stopCollecting(TrafficStatsType.GUEST_REMOVE);
	}

	@Override
	public void onGuestRemoveFail(VCenterContext vCenter, Exception e) {
		VCenterStateMachine.LOG.trace(" onGuestRemoveFail()::");

		handleFail(vCenter, TrafficStatsType.GUEST_REMOVE, new GuestRemoveFailed(e));
	}

	@Override
	public void onConnectionConfigurationChange(VCenterContext vCenter) {
		// Connection changes and general configuration changes become distinct events; in the
		// factory's table, INITIALIZING reacts only to the connection one.
		handleEvent(vCenter, new ConnectionConfigurationChanged());
	}

	@Override
	public void onConfigurationChange(VCenterContext vCenter) {
		handleEvent(vCenter, new ConfigurationChanged());
	}

	@Override
	public void onRestart(VCenterContext vCenter) {
		handleEvent(vCenter, new Restart());
	}

	/**
	 * Destroy only sends an event; no timers are stopped here.
	 */
	@Override
	public void onDestroy(VCenterContext vCenter) {
		handleEvent(vCenter, new Destroy());
	}
}
