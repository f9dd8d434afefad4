/*
 * State entry action that sets the machine's availability flag to a fixed value; the private
 * constructor limits it to the two shared instances.
 */
package com.evvirex.mdg.jda.statemachine.states;

import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import org.slf4j.Logger;

public class SetAvailabilityAction implements State.Action {

    public static final State.Action SET_TRUE = new SetAvailabilityAction(true);
    public static final State.Action SET_FALSE = new SetAvailabilityAction(false);
    private static final Logger logger = DA.logger;
    private final boolean availabilityValue;

    private SetAvailabilityAction(boolean availabilityValue) {
        this.availabilityValue = availabilityValue;
    }

    @Override
    public void act(DaContext ctx, StateMachine sm) {
        logger.trace("Setting availability {}", this);
        ctx.tracer.debug("Setting availability ", this);
        // Overwrites any earlier value, so the last state entered decides availability.
        sm.setAvailable(availabilityValue);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + availabilityValue + '}';
    }
}
