/*
 * Model transition that carries a Literal; its payload text is that literal's toString.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.statemachine.model.Literal;

public class ModelEventTransition extends ModelTransition {
    public final Literal literal;

    public ModelEventTransition(String name, String fromStateName, String toStateName, Literal literal) {
        super(name, fromStateName, toStateName);
        this.literal = literal;
    }

    @Override
    protected String payload() {
        return literal.toString();
    }
}
