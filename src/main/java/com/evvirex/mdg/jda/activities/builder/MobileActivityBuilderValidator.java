/*
 * Static checks run while an activity's state-machine model is built. Each throws
 * ActivityBuilderException at the first violation. The exceptions are transition, which also
 * resolves and stores a transition's from and to states, and validMonitored, which only logs
 * warnings. The checks share a map from state name to ModelState. walkStatesAndTransitions fills a
 * caller-supplied set of visited names that allStatesTraversed then reads, so the walk must run
 * from the start state first.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class MobileActivityBuilderValidator {
    private static final Logger logger = DA.cfgLogger;

    /**
     * Rejects a negative duration, a timer action with no preceding state, one on the start state,
     * and one on a Match or NoMatch state; zero seconds is allowed. lastStateName must be a key of
     * states.
     */
    public static void stateTimer(String lastStateName, String startStateName, Map<String, ModelState> states,
                                  String actionName,
                                  String timerName, int durationSeconds) throws ActivityBuilderException {
        if (durationSeconds < 0) {
            throw new ActivityBuilderException("Timer [" + timerName + "] cannot have negative duration");
        }
        if (lastStateName == null) {
            throw new ActivityBuilderException("Must define action " + actionName + " [" + timerName + "] after state");
        }
        if (lastStateName.equals(startStateName)) {
            throw new ActivityBuilderException("Cannot define action " + actionName + " [" + timerName + "] on start state");
        }
        // Regular states fall through with no error, since this switch has no default.
        switch (states.get(lastStateName).type) {
            case Match:
            case NoMatch:
                throw new ActivityBuilderException("Cannot define or redefine timer on " + states.get(lastStateName).type + " state");
        }
    }



    /**
     * Checks each attribute separately. Device-metrics types accept any attribute, and
     * MobileUserActivity accepts only ActivityResponse and Availability. Any other attribute, or
     * any other monitor type, produces one warning per attribute, and nothing is thrown.
     */
    public static void validMonitored(int activityId, MonitorType type, Collection<ModelMonitoredAttribute> monitored) throws ActivityBuilderException {
        for (ModelMonitoredAttribute mon : monitored) {
            switch (type) {
                case MobileDeviceMetrics:
                case MacDeviceMetrics:
                    // This continue applies to the for loop and moves to the next attribute.
                    continue;
                case MobileUserActivity:
                    switch (mon.type) {
                        case ActivityResponse:
                        case Availability:
                            continue;
                        default:
                            logger.warn("Illegal monitored attribute " + mon.type + " in activity #" + activityId);
                            // Without this continue, control would fall through to the outer
                            // default and log a second warning.
                            continue;
                    }
                default:
                    logger.warn("Illegal monitored type " + type + " in activity #" + activityId);
            }
        }
    }

    public static void hasMonitored(int activityId, Collection<ModelMonitoredAttribute> monitored) throws ActivityBuilderException {
        if (monitored.isEmpty()) {
            throw new ActivityBuilderException("Activity " + activityId + " must contain monitored attributes");
        }
    }

    /**
     * Resolves the from state before the to state, so an unknown from name fails first.
     * Transitions into end states are allowed; only transitions out of Match or NoMatch states are
     * rejected.
     */
    public static void transition(Map<String, ModelState> states, ModelTransition transition) throws ActivityBuilderException {
        transition.setFromState(states.get(transition.fromStateName));
        if (transition.getFromState() == null) {
            throw new ActivityBuilderException("Unknown from state name [" + transition.fromStateName + "]");
        }
        transition.setToState(states.get(transition.toStateName));
        if (transition.getToState() == null) {
            throw new ActivityBuilderException("Unknown to state name [" + transition.toStateName + "]");
        }

        switch (transition.getFromState().type) {
            case NoMatch:
            case Match:
                throw new ActivityBuilderException("Transition [" + transition.name + "] start from an end state [" + transition.getFromState().name + "]");
            default:
        }
    }

    /**
     * Only Regular states must have an event or timer transition; end states may have none.
     */
    public static void regularStatesHaveTransitions(Map<String, ModelState> states) throws ActivityBuilderException {
        for (ModelState state : states.values()) {
            if (state.type == ModelState.Type.Regular && state.getEventTransitions().isEmpty() && state.getTimerTransitions().isEmpty()) {
                throw new ActivityBuilderException("State " + state.name + " has no transitions: " + state);
            }
        }
    }

    /**
     * A key must be both defined and referenced, or neither. A key defined twice but never
     * referenced fails, while one neither defined nor referenced passes because both tests are
     * false.
     */
    public static void activityKeysDefinedAndReferences(Collection<ModelDictionaryKey> keys) throws ActivityBuilderException {
        for (ModelDictionaryKey key : keys) {
            // The _endpoint. prefix is reserved, so activity keys may not use it.
            if (key.getName().startsWith("_endpoint.")) {
                throw new ActivityBuilderException("Activity key starts with endpoint key prefix: " + key);
            }
            if (key.isDefined() != key.isReferenced()) {
                throw new ActivityBuilderException("All dictionary keys must be defined and referenced: " + key);
            }
        }
    }

    /**
     * Checks only the start state's event transitions, not its timer transitions; the start state
     * and every target must be present in states.
     */
    public static void startStateDoesNotLeadToNoMatchState(Map<String, ModelState> states, String startStateName) throws ActivityBuilderException {
        ModelState state = states.get(startStateName);
        for (ModelEventTransition transition : state.getEventTransitions()) {
            if (states.get(transition.toStateName).type == ModelState.Type.NoMatch) {
                throw new ActivityBuilderException("Start state leads directly to an " + ModelState.Type.NoMatch + " state");
            }
        }
    }

    /**
     * Depth-first walk that marks each state on first visit, so cycles end. It returns true when a
     * Match state is reached among states first visited by this call; a state already in
     * traversedStates adds false.
     */
    public static boolean walkStatesAndTransitions(Set<String> traversedStates, Map<String, ModelState> states, String stateName) throws ActivityBuilderException {
        boolean reachedMatchState = false;
        ModelState state = states.get(stateName);
        if (!traversedStates.contains(state.name)) {
            traversedStates.add(state.name);
            if (state.type == ModelState.Type.Regular) {
                if (state.getEventTransitions().isEmpty() && state.getTimerTransitions().isEmpty()) {
                    throw new ActivityBuilderException("Broken state machine: there are no transitions from a non-end state " + stateName);
                }
                for (ModelEventTransition transition : state.getEventTransitions()) {
                    reachedMatchState |= walkStatesAndTransitions(traversedStates, states, transition.toStateName);
                }
                for (ModelTimerTransition transition : state.getTimerTransitions()) {
                    reachedMatchState |= walkStatesAndTransitions(traversedStates, states, transition.toStateName);
                }
            } else {
                if (!state.getEventTransitions().isEmpty() || !state.getTimerTransitions().isEmpty()) {
                    throw new ActivityBuilderException("Broken state machine: there's a transition from an end state " + stateName);
                }
                // A NoMatch end state adds false here.
                reachedMatchState |= state.type == ModelState.Type.Match;
            }
        }
        return reachedMatchState;
    }

    /**
     * Any state the walk did not visit is reported as unused. Every timer a state redefines must
     * appear in definedTimers.
     */
    public static void allStatesTraversed(Map<String, ModelState> states, Set<String> traversedStates, Set<String> definedTimers) throws ActivityBuilderException {
        for (ModelState state : states.values()) {
            if (!traversedStates.contains(state.name)) {
                throw new ActivityBuilderException("Unused state: " + state.name);
            }
            for (String redefinedTimer : state.getRedefinedTimers().keySet()) {
                if (!definedTimers.contains(redefinedTimer)) {
                    throw new ActivityBuilderException("Redefined undefined timer: " + redefinedTimer);
                }
            }
        }
    }

    public static void hasStartState(String startStateName) throws ActivityBuilderException {
        if (startStateName == null) {
            throw new ActivityBuilderException("there's no start state");
        }
    }

}
