/*
 * Drives a three-level data capping alarm (CLEARED, MINOR, MAJOR) through a state machine that
 * receives two kinds of input: the number of connected collectors, and how long a capping state
 * has lasted. Both public entry points wrap their input in an event and hand it to the same
 * machine, together with one shared context that holds the current level. The actions registered
 * for each level pick the next level from the configured thresholds, hysteresis and time limit.
 * Entering a level runs an action that logs the change and sends an SNMP system alarm, whose
 * severity comes from the new level and whose text names the threshold involved.
 */
package com.evvirex.mdg.datacapping;

import com.evvirex.common.fsm.Action;
import com.evvirex.common.fsm.AfterEnterAction;
import com.evvirex.common.fsm.StateMachine;
import com.evvirex.common.fsm.StateMachineBuilder;
import com.evvirex.common.fsm.StateMachineContext;
import com.evvirex.system.events.SystemEvent;
import com.evvirex.system.platforminvoker.PlatformEnvironmentProperties;
import com.evvirex.system.snmp.AlarmSender;
import com.evvirex.system.snmp.SnmpConstants;
import com.evvirex.system.snmp.SystemEventId;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileSaasDataCappingAlertManager {
    private static Logger LOG = LoggerFactory.getLogger(MobileSaasDataCappingAlertManager.class);
    private AlarmSender alarmSender;
    private DataCappingConfiguration config;
    /**
     * Shared with every handleEvent call as the holder of the current level; getState reports from
     * it, and it starts at CLEARED.
     */
    private DataCappingAlarmContext alarmContext;
    private StateMachine<DataCappingAlarmState> alarmStateMachine;

    public MobileSaasDataCappingAlertManager(AlarmSender alarmSender, DataCappingConfiguration config) {
        this.alarmSender = alarmSender;
        this.config = config;
        LOG.info("Setting DataCappingConfiguration [{}]", config);
        alarmContext = new DataCappingAlarmContext(DataCappingAlarmState.CLEARED);
        alarmStateMachine = createDataCappingAlarmStateMachine();
    }

    public DataCappingAlarmState getState() {
        return alarmContext.getState();
    }

    /**
     * Registers one entry per alarm level, each with the same enter action, a count validator with
     * that level's own thresholds, and a timing action. The two enum arguments of each count
     * validator are the target when the count reaches the upper threshold and the target when it
     * drops below the lower one.
     */
    private StateMachine<DataCappingAlarmState> createDataCappingAlarmStateMachine() {
        AfterEnterAction<DataCappingAlarmState, DataCappingAlarmContext> notifyStateChangeAction = new NotifyStateChangeAction();
        // Keeps whatever level the context already holds.
        Action<DataCappingAlarmContext, DataCappingAlarmState, DataCappingStateTime> doNothingAction = new Action<DataCappingAlarmContext, DataCappingAlarmState, DataCappingStateTime>() {
            public DataCappingAlarmState execute(DataCappingAlarmContext context,
                    DataCappingStateTime event) {
                return context.getState();
            }
        };

        // Each alarm state reacts to connection count changes and to time spent in a capping state
        return StateMachineBuilder.withState(DataCappingAlarmState.CLEARED)
                .onEnter(notifyStateChangeAction)
                .onEvent(DataCollectorCountUpdate.class,
                        new ValidateClearedAlarmState(DataCappingAlarmState.MINOR, DataCappingAlarmState.CLEARED))
                .onEvent(DataCappingStateTime.class, doNothingAction)
                .andState(DataCappingAlarmState.MINOR)
                .onEnter(notifyStateChangeAction)
                .onEvent(DataCollectorCountUpdate.class,
                        new ValidateMinorAlarmState(DataCappingAlarmState.MAJOR, DataCappingAlarmState.CLEARED))
                .onEvent(DataCappingStateTime.class, new ValidateAlarmStateByTime(DataCappingState.CAPPING_OFF))
                .andState(DataCappingAlarmState.MAJOR)
                .onEnter(notifyStateChangeAction)
                .onEvent(DataCollectorCountUpdate.class,
                        new ValidateMajorAlarmState(DataCappingAlarmState.MAJOR, DataCappingAlarmState.MINOR))
                .onEvent(DataCappingStateTime.class, new ValidateAlarmStateByTime(DataCappingState.CAPPING_ON))
                .createStateMachine(LoggerFactory.getLogger(MobileSaasDataCappingAlertManager.class.getName() + ".statemachine"));
    }

    /**
     * The current level's validator compares the new count with that level's thresholds and
     * returns the level to stay in or move to.
     */
    public void onConnectedDataCollectorCountChange(int newCount) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("Enter onConnectedDataCollectorCountChange():: newCount [{}]", newCount);
        }
        alarmStateMachine.handleEvent(alarmContext, new DataCollectorCountUpdate(newCount));
        LOG.trace("Exit onConnectedDataCollectorCountChange()::");
    }

    /**
     * Builds an alarm whose identifiers, event type, probable cause and originating component are
     * fixed; only the severity, taken from the alarm level, and the text vary. The machine id
     * comes from the platform environment singleton.
     */
    private SystemEvent createAlarmEvent(DataCappingAlarmState alarmState) {
        SnmpConstants.PerceivedSeverityX733 severity = alarmState.getSystemEventSeverity();
        String systemEventContent = getSystemEventContent(alarmState);

        return new SystemEvent(PlatformEnvironmentProperties.getInstance().getMachineId(), SystemEventId.MOBILE_DATA_CAPPING_IDS_DATA_CAPPING_THRESHOLD_EXCEEDED, SnmpConstants.EventTypeX733.DATA_CAPPING_ALERT, SnmpConstants.ProbableCauseX733.ConnectionThresholdReached, severity, SnmpConstants.OriginatingComponent.EPM, systemEventContent);
    }

    /**
     * Any exception from building or sending the alarm is logged and swallowed, so a failed send
     * does not propagate out of the enter action or to callers of the public update methods.
     */
    public void sendAlarmEvent(DataCappingAlarmState alarmState) {
        LOG.info("Enter sendAlarmEvent():: DataCappingAlarmState[{}]", alarmState);
        try {
            SystemEvent systemEvent = createAlarmEvent(alarmState);
            LOG.info("Generating System Alarm[{}]", systemEvent);
            alarmSender.sendSystemAlarm(systemEvent.getType(), systemEvent.getSystemEventId(), systemEvent.getProbableCause(),
                    systemEvent.getPerceivedSeverity(), systemEvent.getContent(), systemEvent.getOriginatingComponent());
        } catch (Exception e) {
            LOG.error("failed to send system event", e);
        }
        LOG.info("Exit sendAlarmEvent()::");
    }

    /**
     * CLEARED shares the lower-threshold text with MINOR, so a clear alarm also names the lower
     * bound; with a lower bound of 100 the text is "Connection lower threshold (100) reached".
     */
    private String getSystemEventContent(DataCappingAlarmState alarmState) {
        switch (alarmState) {
            case CLEARED:
            case MINOR:
                return "Connection lower threshold (" + config.getDataCappingLowerBound() + ") reached";
            case MAJOR:
                return "Connection upper threshold (" + config.getDataCappingUpperBound() + ") reached";
        }
        // Reached for any level other than the three handled above.
        throw new IllegalStateException("un supported DataCappingAlarmState" + alarmState);
    }

    /**
     * durationMillis is in milliseconds and is truncated to whole seconds before it is compared. Time events
     * are ignored while CLEARED.
     */
    public void updateStateDurationTime(DataCappingState state, long durationMillis) {
        // The event goes to the current level's timing action; in MINOR and MAJOR it lowers the
        // level only when the reported capping state is the one that level checks for.
        alarmStateMachine.handleEvent(alarmContext, new DataCappingStateTime(state, durationMillis));
    }

    class DataCappingAlarmContext implements StateMachineContext<DataCappingAlarmState> {
        private DataCappingAlarmState state;

        public DataCappingAlarmContext(DataCappingAlarmState state) {
            this.state = state;
        }

        @Override
        public DataCappingAlarmState getState() {
            return state;
        }

        @Override
        public void setState(DataCappingAlarmState state) {
            this.state = state;
        }
    }

    /**
     * Event carrying the new connected collector count, which the count validators compare against
     * their thresholds.
     */
    private static class DataCollectorCountUpdate {
        private int count;

        private DataCollectorCountUpdate(int count) {
            this.count = count;
        }

        private int getCount() {
            return count;
        }
    }

    /**
     * Event carrying a capping state and how long it has lasted in milliseconds; the timing action
     * reads the duration field directly.
     */
    private static class DataCappingStateTime {
        private DataCappingState dataCappingState;
        private long duration;

        private DataCappingStateTime(DataCappingState dataCappingState, long duration) {
            this.dataCappingState = dataCappingState;
            this.duration = duration;
        }

        private DataCappingState getDataCappingState() {
            return dataCappingState;
        }
    }


    /**
     * Shared count rule: a count at or above the upper threshold yields higherAlarmState, a count
     * strictly below the lower threshold yields lowerAlarmState, and anything in between keeps the
     * current level. The upper check runs first, so it wins if the two thresholds overlap.
     */
    private abstract class ValidateAlarmState implements Action<DataCappingAlarmContext, DataCappingAlarmState, DataCollectorCountUpdate> {
        private DataCappingAlarmState higherAlarmState;
        private DataCappingAlarmState lowerAlarmState;

        protected ValidateAlarmState(DataCappingAlarmState higherAlarmState, DataCappingAlarmState lowerAlarmState) {
            this.higherAlarmState = higherAlarmState;
            this.lowerAlarmState = lowerAlarmState;
        }

        public DataCappingAlarmState execute(DataCappingAlarmContext context, DataCollectorCountUpdate event) {
            if (event.getCount() >= getUpperboundThreshold()) {
                return higherAlarmState;
            } else if (event.getCount() < getLowerboundThreshold()) {
                return lowerAlarmState;
            }
            return context.getState();
        }

        protected abstract int getUpperboundThreshold();

        protected abstract int getLowerboundThreshold();
    }

    /**
     * Lowers the level by one step through getReducedState once the expected capping state has
     * lasted longer than the configured time.
     */
    private class ValidateAlarmStateByTime implements Action<DataCappingAlarmContext, DataCappingAlarmState, DataCappingStateTime> {

        private DataCappingState validationState;

        private ValidateAlarmStateByTime(DataCappingState validationState) {
            this.validationState = validationState;
        }

        public DataCappingAlarmState execute(DataCappingAlarmContext context, DataCappingStateTime event) {
            // The duration is truncated to whole seconds and must be strictly greater than the
            // limit. With a 60 s limit, 60999 ms gives 60 and keeps the level, while 61000 ms
            // gives 61 and reduces it. A different capping state never reduces the level.
            if (validationState.equals(event.getDataCappingState()) && config.getTimeInSecondsToReduceAlertSeverity() < TimeUnit.MILLISECONDS.toSeconds(event.duration)) {
                return context.getState().getReducedState();
            }
            return context.getState();
        }
    }

    /**
     * In CLEARED, a count reaching the lower bound moves to MINOR; only a negative count falls
     * below 0, and it maps back to CLEARED. Because the higher target is MINOR, a jump straight
     * past the upper bound still stops at MINOR, and reaching MAJOR needs a further update.
     */
    private class ValidateClearedAlarmState extends ValidateAlarmState {
        protected ValidateClearedAlarmState(DataCappingAlarmState higherAlarmState, DataCappingAlarmState lowerAlarmState) {
            super(higherAlarmState, lowerAlarmState);
        }

        protected int getUpperboundThreshold() {
            return config.getDataCappingLowerBound();
        }

        protected int getLowerboundThreshold() {
            return 0;
        }
    }

    /**
     * Example with lower bound 100, lower hysteresis 10 and upper bound 200: 200 or more goes to
     * MAJOR, below 90 goes to CLEARED, and 90 to 199 stays MINOR. A falling count must therefore
     * pass the hysteresis gap before the alarm clears.
     */
    private class ValidateMinorAlarmState extends ValidateAlarmState {
        protected ValidateMinorAlarmState(DataCappingAlarmState higherAlarmState,
                DataCappingAlarmState lowerAlarmState) {
            super(higherAlarmState, lowerAlarmState);
        }

        protected int getUpperboundThreshold() {
            return config.getDataCappingUpperBound();
        }

        protected int getLowerboundThreshold() {
            return config.getDataCappingLowerBound() - config.getLowerBoundHysteresis();
        }
    }

    /**
     * The higher target is MAJOR itself, so a count at or above the upper bound keeps the level.
     * Example with upper bound 200 and upper hysteresis 20: below 180 moves to MINOR, and 180 or
     * more stays MAJOR. Even a count below the lower bound steps down only to MINOR on this
     * update.
     */
    private class ValidateMajorAlarmState extends ValidateAlarmState {
        protected ValidateMajorAlarmState(DataCappingAlarmState higherAlarmState,
                DataCappingAlarmState lowerAlarmState) {
            super(higherAlarmState, lowerAlarmState);
        }

        protected int getUpperboundThreshold() {
            return config.getDataCappingUpperBound();
        }

        protected int getLowerboundThreshold() {
            return config.getDataCappingUpperBound() - config.getUpperBoundHysteresis();
        }
    }

    /**
     * Registered as the enter action of every level: it logs the previous and new level and sends
     * an alarm for the new one, so returning to CLEARED also sends an alarm, with CLEARED's
     * severity.
     */
    private class NotifyStateChangeAction implements AfterEnterAction<DataCappingAlarmState, DataCappingAlarmContext> {
        @Override
        public void afterEnter(DataCappingAlarmState previousState, DataCappingAlarmContext context, Object event) {
            LOG.info("DataCappingAlarmState change from  [{}] to [{}]", previousState, context.getState());
            sendAlarmEvent(context.getState());
        }
    }
}
