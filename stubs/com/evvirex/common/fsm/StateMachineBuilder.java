/* Stand-in for the platform's fluent state-machine builder (written from its callers). */
package com.evvirex.common.fsm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Fluent table builder: {@code withState(A).onEnter(x).onEvent(E.class).execute(y).andState(B)...
 * .createStateMachine(log)}. onEnter and onEvent apply to the state last named.
 */
public class StateMachineBuilder<S> {

    private final Map<S, Map<Class<?>, Action<?, S, ?>>> transitions = new LinkedHashMap<S, Map<Class<?>, Action<?, S, ?>>>();
    private final Map<S, List<AfterEnterAction<S, ?>>> enterActions = new HashMap<S, List<AfterEnterAction<S, ?>>>();
    private S currentState;

    private StateMachineBuilder() {
    }

    public static <S> StateMachineBuilder<S> withState(S state) {
        return new StateMachineBuilder<S>().andState(state);
    }

    public StateMachineBuilder<S> andState(S state) {
        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }
        currentState = state;
        if (!transitions.containsKey(state)) {
            transitions.put(state, new HashMap<Class<?>, Action<?, S, ?>>());
            enterActions.put(state, new ArrayList<AfterEnterAction<S, ?>>());
        }
        return this;
    }

    public StateMachineBuilder<S> onEnter(AfterEnterAction<S, ?> action) {
        enterActions.get(currentState).add(action);
        return this;
    }

    public StateMachineBuilder<S> onEvent(Class<?> eventClass, Action<?, S, ?> action) {
        Map<Class<?>, Action<?, S, ?>> stateTransitions = transitions.get(currentState);
        if (stateTransitions.containsKey(eventClass)) {
            throw new IllegalStateException("state " + currentState + " already handles " + eventClass.getName());
        }
        stateTransitions.put(eventClass, action);
        return this;
    }

    public EventBinding onEvent(Class<?> eventClass) {
        return new EventBinding(eventClass);
    }

    public StateMachine<S> createStateMachine(Logger log) {
        Map<S, Map<Class<?>, Action<?, S, ?>>> table = new HashMap<S, Map<Class<?>, Action<?, S, ?>>>();
        for (Map.Entry<S, Map<Class<?>, Action<?, S, ?>>> entry : transitions.entrySet()) {
            table.put(entry.getKey(), Collections.unmodifiableMap(new HashMap<Class<?>, Action<?, S, ?>>(entry.getValue())));
        }
        Map<S, List<AfterEnterAction<S, ?>>> onEnter = new HashMap<S, List<AfterEnterAction<S, ?>>>();
        for (Map.Entry<S, List<AfterEnterAction<S, ?>>> entry : enterActions.entrySet()) {
            onEnter.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<AfterEnterAction<S, ?>>(entry.getValue())));
        }
        return new StateMachine<S>(table, onEnter, log);
    }

    /**
     * The event half of {@code onEvent(E.class).execute(action)}.
     */
    public class EventBinding {
        private final Class<?> eventClass;

        private EventBinding(Class<?> eventClass) {
            this.eventClass = eventClass;
        }

        public StateMachineBuilder<S> execute(Action<?, S, ?> action) {
            return onEvent(eventClass, action);
        }
    }
}
