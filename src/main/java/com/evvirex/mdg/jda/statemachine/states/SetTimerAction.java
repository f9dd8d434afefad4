/*
 * State entry action that stores a timer deadline, the current time plus a fixed duration, in the
 * machine's dictionary slot for its key. StateMachine.setTimer also registers the machine for
 * timer inspection.
 */
package com.evvirex.mdg.jda.statemachine.states;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.statemachine.StateMachine;
import com.evvirex.system.time.TimeManager;

import org.slf4j.Logger;

public class SetTimerAction implements State.Action {
    private static final Logger logger = DA.logger;

    private final String name;
    private final long duration;
    private final DictionaryKey timerKey;
    private final boolean setOnce;

    public SetTimerAction(String name, long duration, DictionaryKey timerKey, boolean setOnce) {
        this.name = name;
        this.duration = duration;
        this.timerKey = timerKey;
        this.setOnce = setOnce;
    }

    @Override
    public void act(DaContext ctx, StateMachine sm) {
        logger.trace("Setting timer {}", this);
        ctx.tracer.debug("Setting timer ", this);
        // With setOnce, an existing deadline is kept: a 3000 ms timer set at 10000 stays at 13000
        // when the state is re-entered at 12000, rather than moving to 15000.
        if (setOnce && sm.getTimer(timerKey) != null) {
            logger.trace("{} not redefining timer {}", sm, this);
            ctx.tracer.debug(this, " not redefining timer ", sm);
            return;
        }

        // Without setOnce, every entry restarts the timer from now.
        sm.setTimer(ctx, timerKey, TimeManager.currentTimeMillis() + duration);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
            "name='" + name + '\'' +
            ", duration=" + duration +
            ", setOnce=" + setOnce +
            '}';
    }
}
