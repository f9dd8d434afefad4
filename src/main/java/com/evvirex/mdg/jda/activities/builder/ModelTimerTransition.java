/*
 * Model transition tied to a named timer; the timer name is also its payload text.
 */
package com.evvirex.mdg.jda.activities.builder;

public class ModelTimerTransition extends ModelTransition {
    public final String timerName;

    public ModelTimerTransition(String name, String fromStateName, String toStateName, String timerName) {
        super(name, fromStateName, toStateName);
        this.timerName = timerName;
    }

    @Override
    protected String payload() {
        return timerName;
    }
}
