/*
 * Terminal state: it has a name, a type and entry actions, but no transitions. Matching an event
 * or firing a timer throws IllegalStateException, so callers must stop feeding a machine once it
 * reaches this state. It contributes no event filters.
 */
package com.evvirex.mdg.jda.statemachine.states;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.mdg.jda.statemachine.transitions.EventTransition;
import com.evvirex.mdg.jda.statemachine.transitions.TimerTransition;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EndState extends State {
    public EndState(String name, Type type, Action[] actions) {
        super(name, type, actions);
    }

    @Override
    public boolean isMeasureTimeToNextState() {
        // No next state exists, so there is no gap to measure.
        return false;
    }

    @Override
    public EventTransition matchFirstTransition(DaContext ctx, ApplicationEvent event, StateMachine sm) {
        // Reaching this call means an event was fed to a machine that is already in a terminal
        // state.
        throw new IllegalStateException("Cannot match " + type + " state " + getName() + " with " + event);
    }

    @Override
    public TimerTransition timerExpires(DaPathTracer tracer, StateMachine sm) {
        throw new IllegalStateException(type + " state  [" + name + "] has no timers");
    }

    @Override
    public final void appendOneLineDescription(StringBuilder s) {
        s.append(type).append("State{").append(name).append('}');
    }

    @Override
    public List<TransitionAttributeFilters> getFilters(MobileActivityBuilder.ActivityModel model) {
        // A terminal state contributes nothing to the activity's event filtering.
        return Collections.emptyList();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '{' +
            "name='" + name + '\'' +
            ", type=" + type +
            ", actions=" + Arrays.toString(actions) +
            '}';
    }
}
