/*
 * Abstract transition between two states, named by name, fromStateName and toStateName, which
 * later receives a resolved ModelState object for each end. Each end can be assigned only once
 * while it holds a non-null state. toString is fixed here but includes a payload that each
 * subclass supplies.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;

public abstract class ModelTransition {
    public final String name;
    public final String fromStateName;
    public final String toStateName;
    private ModelState fromState;
    private ModelState toState;

    protected ModelTransition(String name, String fromStateName, String toStateName) {
        this.name = name;
        this.fromStateName = fromStateName;
        this.toStateName = toStateName;
    }

    public ModelState getFromState() {
        return fromState;
    }

    /**
     * Rejects a second assignment once a non-null state is held; assigning null leaves the slot
     * open for a later call.
     */
    public void setFromState(ModelState fromState) throws ActivityBuilderException {
        if (this.fromState != null) {
            throw new ActivityBuilderException("Can't set from state twice");
        }
        this.fromState = fromState;
    }

    public ModelState getToState() {
        return toState;
    }

    public void setToState(ModelState toState) throws ActivityBuilderException {
        if (this.toState != null) {
            throw new ActivityBuilderException("Can't set to state twice");
        }
        this.toState = toState;
    }

    /**
     * Subclass-specific text that toString appends after the state names.
     */
    protected abstract String payload();

    @Override
    public final String toString() {
        return getClass().getSimpleName() + '{' +
                "name='" + name + '\'' +
                ", fromStateName='" + fromStateName + '\'' +
                ", toStateName='" + toStateName + '\'' +
                ", payload=" + payload() +
                '}';
    }
}
