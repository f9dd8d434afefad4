package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Matches with the first child that matches; only that child's captured values are kept.
 */
public class AnyOfMatchables implements Matchable {
    private final Matchable[] matchables;

    public AnyOfMatchables(Matchable[] matchables) {
        this.matchables = matchables;
    }

    @Override
    public boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm, Map<DictionaryKey, Object> captured) {
        for (Matchable matchable : matchables) {
            final Map<DictionaryKey, Object> attempt = new HashMap<>(captured);
            if (matchable.match(ctx, event, sm, attempt)) {
                captured.putAll(attempt);
                return true;
            }
        }
        return false;
    }

    @Override
    public void collectFilters(TransitionAttributeFilters filters, boolean underNot) {
        for (Matchable matchable : matchables) {
            matchable.collectFilters(filters, underNot);
        }
    }

    @Override
    public String toString() {
        return "anyOf" + Arrays.toString(matchables);
    }
}
