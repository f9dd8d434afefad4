package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import java.util.HashMap;
import java.util.Map;

/**
 * Negation: matches when the child does not. Whatever the child captures is dropped.
 */
public class NeverMatchable implements Matchable {
    private final Matchable matchable;

    public NeverMatchable(Matchable matchable) {
        this.matchable = matchable;
    }

    @Override
    public boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm, Map<DictionaryKey, Object> captured) {
        return !matchable.match(ctx, event, sm, new HashMap<>(captured));
    }

    @Override
    public void collectFilters(TransitionAttributeFilters filters, boolean underNot) {
        matchable.collectFilters(filters, true);
    }

    @Override
    public String toString() {
        return "never(" + matchable + ')';
    }
}
