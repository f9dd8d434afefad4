package com.evvirex.mdg.jda.statemachine.entities;

import com.evvirex.mdg.jda.statemachine.model.Entity;
import com.evvirex.mdg.jda.statemachine.model.Rule;

/**
 * A call reported by the mobile SDK, described by its rule.
 */
public class MobileSdkCallEntity implements Entity {
    public final Rule rule;

    public MobileSdkCallEntity(Rule rule) {
        this.rule = rule;
    }

    @Override
    public String toString() {
        return "sdk(" + rule + ')';
    }
}
