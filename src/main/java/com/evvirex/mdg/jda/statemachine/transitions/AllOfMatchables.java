package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import java.util.Arrays;
import java.util.Map;

/**
 * Matches when every child matches, tested in order; later children see what earlier ones
 * captured.
 */
public class AllOfMatchables implements Matchable {
    private final Matchable[] matchables;

    public AllOfMatchables(Matchable[] matchables) {
        this.matchables = matchables;
    }

    @Override
    public boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm, Map<DictionaryKey, Object> captured) {
        for (Matchable matchable : matchables) {
            if (!matchable.match(ctx, event, sm, captured)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void collectFilters(TransitionAttributeFilters filters, boolean underNot) {
        for (Matchable matchable : matchables) {
            matchable.collectFilters(filters, underNot);
        }
    }

    @Override
    public String toString() {
        return "allOf" + Arrays.toString(matchables);
    }
}
