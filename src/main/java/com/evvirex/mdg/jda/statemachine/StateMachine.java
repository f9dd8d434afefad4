/*
 * Tracks one run of an activity for one endpoint: the current state, the last accepted event, a
 * dictionary of attribute values and timer deadlines, an availability flag and the accumulated
 * response time. The constructor runs the initial state's actions and then stores attributes from
 * the start event. match feeds each later event through the current state's first matching event
 * transition, and timerExpires does the same for timer transitions. Each moves to the new state,
 * runs its actions and returns its State.Type to the caller.
 */
package com.evvirex.mdg.jda.statemachine;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.OneLineDescription;
import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.attributes.MonitoredAttribute;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.dictionaries.EndpointDictionary;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.states.State;
import com.evvirex.mdg.jda.statemachine.transitions.EventTransition;
import com.evvirex.mdg.jda.statemachine.transitions.TimerTransition;
import com.evvirex.system.time.TimeManager;

import java.util.Arrays;

public class StateMachine implements OneLineDescription {
    private static final Object[] EMPTY_DICTIONARY = {};
    private final long expiration;
    private final long startEventTimestampForTupleGeneration;
    private final int endpointId;
    private final EndpointDictionary endpointDictionary;
    private final Activity activity;
    private final Object[] dictionary;

    private State currentState;
    private ApplicationEvent lastEvent;
    private boolean available = true;
    private boolean transitioned;
    private int activityResponseMs = 0;

    public StateMachine(DaContext ctx, EndpointDictionary endpointDictionary, Activity activity, ApplicationEvent startEvent, State currentState, long stateMachineOvertime) {
        // Example: now 1000, timeout 5000 and overtime 500 give 6500; expired() turns true only
        // once the clock passes 6500.
        this.expiration = TimeManager.currentTimeMillis() + activity.getTimeout() + stateMachineOvertime;
        this.endpointDictionary = endpointDictionary;
        this.activity = activity;
        this.lastEvent = startEvent;
        // Dictionary keys index into this array, so every key's index must be below the activity's
        // dictionary size; activities with a size of zero share one empty array.
        this.dictionary = activity.getDictionarySize() > 0 ? new Object[activity.getDictionarySize()] : EMPTY_DICTIONARY;
        this.startEventTimestampForTupleGeneration = startEvent.getTimestamp();
        this.endpointId = startEvent.getEndpointId();

        this.currentState = currentState;
        // The actions run before the start event's attributes are stored, so a setOnce timer
        // action here finds its slot still null.
        currentState.actions(ctx, this);
        storeAttributeValuesFromEvent(startEvent);
    }

    public EndpointDictionary getEndpointDictionary() {
        return endpointDictionary;
    }

    public Activity getActivity() {
        return activity;
    }

    public boolean isTransitioned() {
        return transitioned;
    }

    public State.Type match(DaContext ctx, ApplicationEvent event) {
        // An out-of-order event is only logged, and processing continues.
        if (event.getTimestamp() < lastEvent.getTimestamp()) {
            logger.error("Event misorder {} - {}", lastEvent, event);
            ctx.tracer.debug("SM: event misorder with ", lastEvent);
        }
        // an expired state machine does not match the event
        if (expired()) {
            logger.trace("SM timed out {}", this);
            ctx.tracer.debug("SM: timed out");
            // The current state is left unchanged.
            return State.Type.NoMatch;
        }
        EventTransition transition = currentState.matchFirstTransition(ctx, event, this);
        if (transition != null) {
            logger.trace("Match {}\n{}", event, this);
            ctx.tracer.debug("SM: match ", transition);

            if (currentState.isMeasureTimeToNextState()) {
                // Example: last event at 1200 and this one at 1450 add 250 ms; the long gap is
                // cast to int.
                long eventsTimestampDifference = event.getTimestamp() - lastEvent.getTimestamp();
                activityResponseMs += (int) eventsTimestampDifference;
                ctx.tracer.debug("SM: added ", eventsTimestampDifference, "ms to activity response (total is ", getActivityResponseMs(), ")");
            }
            // lastEvent and the stored attributes are updated before the new state's actions run,
            // so those actions see the triggering event's values.
            lastEvent = event;
            storeAttributeValuesFromEvent(event);
            ctx.tracer.debug("SM: new state: ", transition.getToState());
            // Once set, this stays true; timer transitions never set it.
            transitioned = true;
            currentState = transition.getToState();
            currentState.actions(ctx, this);
        } else {
            logger.trace("No match {}\n{}", event, this);
            ctx.tracer.debug("SM: no match");
        }
        // Returns the type of the state after this step, which is the unchanged state when nothing
        // matched.
        return currentState.getType();
    }

    public State.Type timerExpires(DaContext ctx) {
        // EndState throws IllegalStateException here, so this must only be called while the
        // current state can have timers.
        TimerTransition transition = currentState.timerExpires(ctx.tracer, this);
        if (transition == null) {
            ctx.tracer.debug("Nothing to do with timer: ", this);
        } else {
            ctx.tracer.debug("Timer expired, setting new state ", transition.getToState(), ": ", transition);
            // Timer transitions change neither lastEvent nor activityResponseMs.
            currentState = transition.getToState();
            currentState.actions(ctx, this);
        }
        return currentState.getType();
    }

    public boolean expired() {
        return TimeManager.currentTimeMillis() > expiration;
    }

    public State.Type getCurrentStateType() {
        return currentState.getType();
    }

    public final Object get(DictionaryKey key) {
        // An index outside the dictionary throws ArrayIndexOutOfBoundsException.
        return dictionary[key.getDictionaryIndex()];
    }

    public void set(DictionaryKey key, Object value) {
        dictionary[key.getDictionaryIndex()] = value;
    }

    public int getEndpointId() {
        return endpointId;
    }

    public long getStartEventTimestamp() {
        return startEventTimestampForTupleGeneration;
    }


    private void storeAttributeValuesFromEvent(ApplicationEvent event) {
        for (DictionaryKey key : activity.getContextualAttributesWithSmDictionaryKeys()) {
            // contextual attributes are stored first, so monitored attributes
            // sharing the same dictionary index take precedence
            Object value = event.get(key.getKey());
            // Null values are skipped, so a value stored by an earlier event is kept.
            if (value != null) {
                set(key, value);
            }
        }
        for (MonitoredAttribute mon : activity.getMonitoredAttributes()) {
            // Monitored attributes without a dictionary key are not stored.
            if (mon.getDictionaryKey() != null) {
                Object value = event.get(mon.getOid());
                if (value != null) {
                    set(mon.getDictionaryKey(), value);
                }
            }
        }
    }

    public void setTimer(DaContext ctx, DictionaryKey timer, long expirationTimestamp) {
        // Timer deadlines live in the same dictionary as attribute values, as Long timestamps.
        dictionary[timer.getDictionaryIndex()] = expirationTimestamp;
        // Registers this machine so that timer processing will inspect it.
        ctx.onTimer.markStateMachineForTimerInspection(this);
    }

    public Long getTimer(DictionaryKey timer) {
        // Null means no timer has been set, which SetTimerAction relies on; a slot holding a
        // non-Long value would throw ClassCastException.
        return (Long) dictionary[timer.getDictionaryIndex()];
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getActivityResponseMs() {
        return activityResponseMs;
    }

    @Override
    public final void appendOneLineDescription(StringBuilder s) {
        // The identity hash tells machines apart in one-line logs.
        s.append("SM#").append(System.identityHashCode(this)).append("{")
                .append("EP#").append(endpointId)
                .append(',')
                .append(activity.getActivityIdForLogging())
                .append(",state=").append(currentState.getName())
                .append(",activityResponseMs=").append(activityResponseMs).append("ms")
                .append(',')
                .append(available ? "available" : "unavailable")
                .append(',')
                .append(dictionary.length > 0 ? Arrays.toString(dictionary) : "[]")
                .append('}');
    }

    public boolean matchPackageName(DaContext ctx, ApplicationEvent event) {
        // Only events from one of the activity's package names are relevant to this machine.
        if (activity.getPackageNames().contains(event.getPackageName())) {
            ctx.tracer.debug("Package name matches for state machine ", this);
            return true;
        } else {
            ctx.tracer.debug("Uninteresting event for state machine ", this);
            return false;
        }
    }

    @Override
    public String toString() {
        return "StateMachine{" +
                "expiration=" + expiration +
                ", startEventTimestampForTupleGeneration=" + startEventTimestampForTupleGeneration +
                ", endpointId=" + endpointId +
                ", activity=" + activity.getActivityIdForLogging() +
                ", values=" + Arrays.asList(dictionary) +
                ", currentState=" + currentState +
                ", lastEvent=" + lastEvent +
                ", " + (available ? "available" : "unavailable") +
                ", activityResponseMs=" + activityResponseMs +
                '}';
    }
}
