package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.mdg.jda.statemachine.states.State;
import com.evvirex.system.time.TimeManager;

/**
 * A transition taken once the timer stored under timerKey (an absolute deadline set by
 * SetTimerAction) has passed. A timer that was never set, or a null key, never expires.
 */
public class TimerTransition {
    private final String name;
    private final State toState;
    private final DictionaryKey timerKey;

    public TimerTransition(String name, State toState, DictionaryKey timerKey) {
        this.name = name;
        this.toState = toState;
        this.timerKey = timerKey;
    }

    public boolean expires(DaPathTracer tracer, StateMachine sm) {
        final Long deadline = timerKey == null ? null : sm.getTimer(timerKey);
        final boolean expired = deadline != null && TimeManager.currentTimeMillis() >= deadline;
        tracer.debug("Timer ", timerKey, " deadline ", deadline, expired ? " expired" : " not expired");
        return expired;
    }

    public State getToState() {
        return toState;
    }

    @Override
    public String toString() {
        return "TimerTransition{" + name + " to " + toState.getName() + ", timer=" + timerKey + '}';
    }
}
