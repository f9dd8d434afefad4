package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import java.util.Map;

/**
 * Matches when the event value equals the value stored under the dictionary key. Nothing stored,
 * or a null key, never matches.
 */
public class DictionaryCompareRule implements Matchable {
    private final String eventKey;
    private final DictionaryKey dictionaryKey;

    public DictionaryCompareRule(String eventKey, DictionaryKey dictionaryKey) {
        this.eventKey = eventKey;
        this.dictionaryKey = dictionaryKey;
    }

    @Override
    public boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm, Map<DictionaryKey, Object> captured) {
        final Object eventValue = event.get(eventKey);
        final Object stored = AbstractDictionaryRelatedRule.current(dictionaryKey, sm, captured);
        final boolean same = eventValue != null && stored != null && eventValue.toString().equals(stored.toString());
        ctx.tracer.debug(same ? "Match " : "No match ", this, ": ", eventValue, " vs ", stored);
        return same;
    }

    /**
     * Any value may be needed, so the attribute is let through without a value restriction.
     */
    @Override
    public void collectFilters(TransitionAttributeFilters filters, boolean underNot) {
        if (!ApplicationEvent.EVENT_NAME.equals(eventKey)) {
            filters.getFilter(eventKey).addValue(true, "");
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + eventKey + "==" + dictionaryKey + '}';
    }
}
