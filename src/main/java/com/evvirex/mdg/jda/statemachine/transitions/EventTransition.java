package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.mdg.jda.statemachine.states.State;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transition taken on an event. Dictionary values captured while matching are written to the
 * state machine only when the whole condition matched.
 */
public class EventTransition {
    private final String name;
    private final State toState;
    private final Matchable matchable;

    public EventTransition(String name, State toState, Matchable matchable) {
        this.name = name;
        this.toState = toState;
        this.matchable = matchable;
    }

    public boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm) {
        final Map<DictionaryKey, Object> captured = new LinkedHashMap<>();
        if (!matchable.match(ctx, event, sm, captured)) {
            return false;
        }
        for (Map.Entry<DictionaryKey, Object> entry : captured.entrySet()) {
            entry.getKey().set(sm, entry.getValue());
        }
        return true;
    }

    public State getToState() {
        return toState;
    }

    /**
     * A new instance on every call, filled with the event names and attribute values this
     * transition needs.
     */
    public TransitionAttributeFilters getFilters() {
        final TransitionAttributeFilters filters = new TransitionAttributeFilters();
        matchable.collectFilters(filters, false);
        return filters;
    }

    @Override
    public String toString() {
        return "EventTransition{" + name + " to " + toState.getName() + ", " + matchable + '}';
    }
}
