/*
 * Base for the states of an activity state machine: each has a name, a Type and entry actions,
 * which actions() runs in array order whenever StateMachine enters the state. Subclasses decide
 * how events and timers choose the next transition, whether the gap to the next event is measured,
 * and which event filters they contribute to the activity model.
 */
package com.evvirex.mdg.jda.statemachine.states;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.OneLineDescription;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.mdg.jda.statemachine.transitions.EventTransition;
import com.evvirex.mdg.jda.statemachine.transitions.TimerTransition;

import java.util.List;

public abstract class State implements OneLineDescription {
    protected final String name;
    protected final Type type;
    protected final Action[] actions;


    /**
     * StateMachine.match and timerExpires return this value so that callers can react to the state
     * reached.
     */
    public enum Type {
        Regular,
        Match,
        NoMatch
    }

    public interface Action {
        void act(DaContext ctx, StateMachine sm);
    }

    protected State(String name, Type type, Action[] actions) {
        this.name = name;
        this.type = type;
        this.actions = actions;
    }

    public final String getName() {
        return name;
    }

    public final Type getType() {
        return type;
    }

    public abstract EventTransition matchFirstTransition(DaContext ctx, ApplicationEvent event, StateMachine sm);

    public abstract TimerTransition timerExpires(DaPathTracer tracer, StateMachine sm);

    public final void actions(DaContext ctx, StateMachine sm) {
        // Actions run in array order, so later actions see what earlier ones changed, such as
        // timers or availability.
        for (Action action : actions) {
            action.act(ctx, sm);
        }
    }

    public abstract boolean isMeasureTimeToNextState();

    public abstract List<TransitionAttributeFilters> getFilters(MobileActivityBuilder.ActivityModel model);

}
