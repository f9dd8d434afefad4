/* Stand-in for the platform's state machine: a transition table (state, event class) -> action, with on-entry actions per state (written from its callers). */
package com.evvirex.common.fsm;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Holds no per-context data, so one instance may serve many contexts: the current state lives in
 * the {@link StateMachineContext}. Built by {@link StateMachineBuilder}.
 */
public class StateMachine<S> {

    private final Map<S, Map<Class<?>, Action<?, S, ?>>> transitions;
    private final Map<S, List<AfterEnterAction<S, ?>>> enterActions;
    private final Logger log;

    StateMachine(Map<S, Map<Class<?>, Action<?, S, ?>>> transitions, Map<S, List<AfterEnterAction<S, ?>>> enterActions,
            Logger log) {
        this.transitions = transitions;
        this.enterActions = enterActions;
        this.log = log;
    }

    /**
     * Runs the action bound to the event's class in the context's current state and stores the
     * state it returns. When that state differs from the previous one, the on-entry actions of the
     * new state run after the context holds it. Events with no binding in the current state are
     * ignored; exceptions thrown by actions reach the caller.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void handleEvent(StateMachineContext<S> context, Object event) {
        S previousState = context.getState();
        Map<Class<?>, Action<?, S, ?>> stateTransitions = transitions.get(previousState);
        Action action = stateTransitions == null || event == null ? null : stateTransitions.get(event.getClass());
        if (action == null) {
            log.debug("state [{}] has no transition for event [{}], ignored", previousState, event);
            return;
        }

        log.debug("state [{}] handling event [{}] with [{}]", new Object[] { previousState, event, action });
        S nextState = (S) action.execute(context, event);
        if (nextState == null) {
            log.warn("action [{}] returned no state for event [{}], staying in [{}]",
                    new Object[] { action, event, previousState });
            return;
        }

        context.setState(nextState);
        if (nextState.equals(previousState)) {
            return;
        }

        log.info("[{}] -> [{}] on event [{}] for [{}]", new Object[] { previousState, nextState, event, context });
        List<AfterEnterAction<S, ?>> actions = enterActions.get(nextState);
        for (AfterEnterAction enterAction : actions == null ? Collections.<AfterEnterAction<S, ?>> emptyList() : actions) {
            enterAction.afterEnter(previousState, context, event);
        }
    }
}
