package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import java.util.Map;

/**
 * The runtime form of a transition condition, built by ActivityFactory from the model elements.
 */
public interface Matchable {
    /**
     * Dictionary values captured by the match go into captured, never straight into the state
     * machine. When this returns false the caller throws captured away, so only a transition that
     * matched as a whole writes its values (EventTransition commits them).
     */
    boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm, Map<DictionaryKey, Object> captured);

    /**
     * Adds the attribute values this condition needs to the white list. underNot is true below a
     * negation, where any value of the attribute must be let through.
     */
    void collectFilters(TransitionAttributeFilters filters, boolean underNot);
}
