/*
 * Counts connected data collectors from added and removed events received on the event bus, and
 * maps the total to one of three states. Below the lower bound capping is off, between the bounds
 * it is on, and at or above the upper bound the policy is at max capacity. canAcceptNewConnection
 * uses the per-app policy of the current state for the collector's app key. Entering a state
 * resets a timer and posts a change event back on the bus, and a scheduled task periodically
 * reports the state and its duration to the alert manager. init must run after the four required
 * setters.
 */
package com.evvirex.mdg.datacapping;

import static com.evvirex.mdg.datacapping.DataCappingState.CAPPING_OFF;
import static com.evvirex.mdg.datacapping.DataCappingState.CAPPING_ON;
import static com.evvirex.mdg.datacapping.DataCappingState.MAX_CAPACITY;
import static com.evvirex.system.kpi.KpiModule.EPM;
import static java.util.concurrent.TimeUnit.MINUTES;

import com.evvirex.common.fsm.Action;
import com.evvirex.common.fsm.AfterEnterAction;
import com.evvirex.common.fsm.StateMachine;
import com.evvirex.common.fsm.StateMachineBuilder;
import com.evvirex.common.fsm.StateMachineContext;
import com.evvirex.mdg.dc.DataCollectorAddedEvent;
import com.evvirex.mdg.dc.DataCollectorEvent;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.mdg.dc.DataCollectorRemovedEvent;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;
import com.evvirex.system.time.TimeUtils;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class MobileSaasCappingPolicy implements DataCollectorCappingPolicy{

    private static final Logger LOG = LoggerFactory.getLogger(MobileSaasCappingPolicy.class);
    private EventBus eventBus;
    private Scheduler scheduler;
    /**
     * Holds the current state behind a lock; the event handlers change it through the state
     * machine while connection checks read it from other threads.
     */
    private CappingContext cappingContext = new CappingContext();

    /**
     * Reset on each state entry, so the alert task reports how long the current state has lasted.
     */
    private long stateStartTime = TimeUtils.currentTimeMillis(); // used to keep track of time spent in each state
    private DataCollectorCounts dataCollectorCounts = new DataCollectorCounts();
    private DataCappingConfiguration config;
    private StateMachine<DataCappingState> stateMachine;
    private Map<DataCappingState, MobileAppCappingPolicy> statePolicies;
    private MobileSaasDataCappingAlertManager alertManager;

    @Required
    public void setAlertManager(MobileSaasDataCappingAlertManager alertManager) {
        this.alertManager = alertManager;
    }

    @Required
    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Required
    public void setConfig(DataCappingConfiguration config) {
        this.config = config;
    }

    @Required
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * The alert task first runs after 2 minutes and then every alarmUpdateFrequencyInMinutes
     * minutes; that value is read only here, so later configuration updates leave the period
     * unchanged.
     */
    public void init() {
        eventBus.register(this);
        initStatePolicies();
        stateMachine = buildStateMachine();
        scheduler.scheduleAtFixedRate(new AlertNotification(), 2,
                config.getAlarmUpdateFrequencyInMinutes(), MINUTES);
    }

    /**
     * One per-app policy for each of the three states: accept all, cap per application, reject
     * all.
     */
    private void initStatePolicies() {
        statePolicies = new HashMap<DataCappingState, MobileAppCappingPolicy>(3);
        statePolicies.put(CAPPING_OFF,  new AcceptNewConnectionPolicy());
        statePolicies.put(CAPPING_ON,   new ApplicationCappingPolicy());
        statePolicies.put(MAX_CAPACITY, new RejectNewConnectionPolicy());
    }

    /**
     * Every state reacts to the same two events with the same count actions, so the state returned
     * depends only on the new total count, not on the state the machine is in; each state runs
     * StateChangedAction on entry.
     */
    private StateMachine<DataCappingState> buildStateMachine() {
        UpdateDcCount incCountAction = new UpdateDcCount(+1);
        UpdateDcCount decrementCountAction = new UpdateDcCount(-1);
        StateChangedAction stateChangedAction = new StateChangedAction();

        return StateMachineBuilder.withState(CAPPING_OFF)
                .onEnter(stateChangedAction)
                .onEvent(DataCollectorAddedEvent.class).execute(incCountAction)
                .onEvent(DataCollectorRemovedEvent.class).execute(decrementCountAction)
            .andState(CAPPING_ON)
                .onEnter(stateChangedAction)
                .onEvent(DataCollectorAddedEvent.class).execute(incCountAction)
                .onEvent(DataCollectorRemovedEvent.class).execute(decrementCountAction)
            .andState(MAX_CAPACITY)
                .onEnter(stateChangedAction)
                .onEvent(DataCollectorAddedEvent.class).execute(incCountAction)
                .onEvent(DataCollectorRemovedEvent.class).execute(decrementCountAction)
            .createStateMachine(LoggerFactory.getLogger(MobileSaasCappingPolicy.class.getName() + ".statemachine"));
    }

    @Subscribe
    public void handleDataCollectorAdded(DataCollectorAddedEvent event) {
        stateMachine.handleEvent(cappingContext, event);    // context includes the current state
    }

    @Subscribe
    public void handleDataCollectorRemoved(DataCollectorRemovedEvent event) {
        stateMachine.handleEvent(cappingContext, event); // context includes the current state
    }

    @Override
    public boolean canAcceptNewConnection(DataCollectorKey dataCollectorKey) {
        // Reads the state once under the read lock and delegates to that state's policy; a state
        // change made right after the read is not seen by this call.
        return statePolicies.get(cappingContext.getState()).canAcceptNewConnection(dataCollectorKey.getAppKey());
    }

    // called periodically to report the current state and the time spent in it
    protected void updateAlertManager()
    {
        // Elapsed milliseconds since the last state entry, or since construction if no state has
        // been entered yet.
        alertManager.updateStateDurationTime(cappingContext.getState(), TimeUtils.currentTimeMillis() - stateStartTime);
    }

    public DataCappingState getState() {
        return cappingContext.getState();
    }

    private class StateChangedAction implements AfterEnterAction<DataCappingState, StateMachineContext<DataCappingState>> {

        @Override
        public void afterEnter(DataCappingState previousState, StateMachineContext<DataCappingState> context, Object event) {
            // Restarting the timer here makes the reported duration cover only the newly entered
            // state.
            stateStartTime = TimeUtils.currentTimeMillis();
            eventBus.post(new DataCappingStateChangedEvent(previousState, context.getState()));
        }
    }

    /**
     * Applies a fixed delta, +1 for an added collector and -1 for a removed one, to the per-app
     * and total counts, then maps the new total to a state.
     */
    private class UpdateDcCount implements Action<CappingContext, DataCappingState, DataCollectorEvent> {

        private int countDelta;

        private UpdateDcCount(int countDelta) {
            this.countDelta = countDelta;
        }

        @Override
        public DataCappingState execute(CappingContext context, DataCollectorEvent event) {
            LOG.trace("Enter UpdateDcCount.execute():: event [{}]", event);
            DataCappingState nextState;
            dataCollectorCounts.updateCount(event.getDataCollectorKey().getAppKey(), countDelta);
            nextState = CAPPING_OFF;
            final int connectedDataCollectorCount = dataCollectorCounts.getConnectedDataCollectorCount();
            // E.g. with lower bound 100 and upper bound 200, a total of 99 stays CAPPING_OFF, 150
            // gives CAPPING_ON, and 200 or more gives MAX_CAPACITY.
            if (connectedDataCollectorCount >= config.getDataCappingLowerBound()) {
                if (connectedDataCollectorCount >= config.getDataCappingUpperBound()) {
                    nextState = MAX_CAPACITY;
                } else {
                    nextState = CAPPING_ON;
                }
            }
            // The alert manager gets the new total on every event, whether or not the state
            // changes.
            alertManager.onConnectedDataCollectorCountChange(connectedDataCollectorCount);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Exit execute():: connectedDataCollectorCount [{}] , next DataCappingState [{}]", connectedDataCollectorCount, nextState);
            }
            return nextState;
        }
    }

    /**
     * Used in CAPPING_ON: an app is accepted only while its own collector count is below
     * appDataCappingLowerThreshold, so apps with few collectors keep connecting while larger ones
     * are held back.
     */
    private class ApplicationCappingPolicy implements MobileAppCappingPolicy {

        @Override
        public boolean canAcceptNewConnection(final String appKey) {
            // An app key not seen before gets a new zero counter, so a new app is accepted
            // whenever the threshold is above zero.
            final int counter = dataCollectorCounts.getConnectedDataCollectorCount(appKey);
            if (LOG.isTraceEnabled()) {
                LOG.trace("ApplicationCappingPolicy.canAcceptNewConnection():: appKey [{}], ConnectedDataCollectorCount[{}] ", appKey, counter);
            }
            return (counter < config.getAppDataCappingLowerThreshold());
        }
    }

    private class RejectNewConnectionPolicy implements MobileAppCappingPolicy {

        @Override
        public boolean canAcceptNewConnection(String appKey) {
            // we stop allowing new connections from all apps
            return false;
        }
    }

    /**
     * Scheduled task that forwards the current state and its duration to the alert manager.
     */
    private class AlertNotification extends EvvirexTask {

        public AlertNotification() {
            super(EPM, "data.capping.AlertNotification");
        }

        @Override
        public void run_internal() {
            updateAlertManager();
        }

        /**
         * One minute in the caller's unit, e.g. 60 for SECONDS.
         */
        protected long getTimeout(TimeUnit unit)
        {
            return unit.convert(1, MINUTES);
        }
    }

    /**
     * Starts in CAPPING_OFF, so every connection is accepted until the total first reaches the
     * lower bound.
     */
    private class CappingContext implements StateMachineContext<DataCappingState> {
        private DataCappingState dataCappingState = CAPPING_OFF;
        /**
         * A read-write lock lets many connection checks read the state at once, while a state
         * update writes it alone.
         */
        private ReadWriteLock lock = new ReentrantReadWriteLock();

        @Override
        public DataCappingState getState() {
            try {
                lock.readLock().lock();
                return dataCappingState;
            } finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public void setState(DataCappingState state) {
            try {
                lock.writeLock().lock();
                dataCappingState = state;
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
}
