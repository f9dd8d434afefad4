/*
 * Non-terminal state holding ordered event and timer transitions, which are added one at a time
 * while the model is built. matchFirstTransition and timerExpires test the transitions in
 * insertion order and return the first hit, or null, which StateMachine treats as staying in the
 * current state. getFilters gathers the attribute filters of each event transition for the
 * activity model.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegularState extends State {
    /**
     * Shared empty arrays; addTransition replaces the field with a copy, so these are never
     * written.
     */
    private static final EventTransition[] NO_EVENT_TRANSITIONS = new EventTransition[0];
    private static final TimerTransition[] NO_TIMER_TRANSITIONS = new TimerTransition[0];
    /**
     * When true, StateMachine adds the time from the last event to the matching event onto the
     * activity response time.
     */
    private final boolean measureTimeToNextState;
    private EventTransition[] eventTransitions = NO_EVENT_TRANSITIONS;
    private TimerTransition[] timerTransitions = NO_TIMER_TRANSITIONS;

    public RegularState(String name, Type type, boolean measureTimeToNextState, Action[] actions) {
        super(name, type, actions);
        this.measureTimeToNextState = measureTimeToNextState;
    }

    @Override
    public boolean isMeasureTimeToNextState() {
        return measureTimeToNextState;
    }

    public void addTransition(EventTransition transition) {
        // Growing by one on each add keeps the insertion order, which is the matching priority:
        // adding A then B gives [A, B], and A is tested first.
        eventTransitions = Arrays.copyOf(eventTransitions, eventTransitions.length + 1);
        eventTransitions[eventTransitions.length - 1] = transition;
    }

    public void addTransition(TimerTransition transition) {
        timerTransitions = Arrays.copyOf(timerTransitions, timerTransitions.length + 1);
        timerTransitions[timerTransitions.length - 1] = transition;
    }

    @Override
    public EventTransition matchFirstTransition(DaContext ctx, ApplicationEvent event , StateMachine sm) {
        ctx.tracer.debug("State[", name, "]: search for first matching event");
        for (EventTransition transition : eventTransitions) {
            ctx.tracer.debug("Matching ", transition);
            // An earlier transition wins even if a later one would also match.
            if (transition.match(ctx, event, sm)) {
                ctx.tracer.debug("Matched transition ", transition);
                return transition;
            } else {
                ctx.tracer.debug("Did not match transition ", transition);
            }
        }
        ctx.tracer.debug("No transition match");
        return null;
    }

    @Override
    public TimerTransition timerExpires(DaPathTracer tracer, StateMachine sm) {
        for (TimerTransition timer : timerTransitions) {
            tracer.debug("Testing timer ", timer);
            // Only the first expired timer is returned; the others wait for a later check.
            if (timer.expires(tracer, sm)) {
                return timer;
            }
        }
        tracer.debug("No timers expired");
        return null;
    }

    @Override
    public final void appendOneLineDescription(StringBuilder s) {
        s.append(type).append("State{").append(name).append('}');
    }

    @Override
    public List<TransitionAttributeFilters> getFilters(MobileActivityBuilder.ActivityModel model) {
        List<TransitionAttributeFilters> filters = new ArrayList<>();
        for(EventTransition transition : eventTransitions) {
            TransitionAttributeFilters filter = transition.getFilters();
            // A filter with no event names is logged against the activity's name and packages and
            // then left out.
            if(filter.getEventNames().isEmpty()) {
                logger.error("Empty event names for activity [{}] in packages {}",model.name, model.packageNames);
            } else {
                filters.add(filter);
            }
        }
        return filters;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '{' +
            "name='" + name + '\'' +
            ", type=" + type +
            ", measure=" + measureTimeToNextState +
            ", actions=" + Arrays.toString(actions) +
            '}';
    }
}
