package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.statemachine.model.Entity;
import com.evvirex.mdg.jda.statemachine.model.Literal;

/**
 * A transition literal of the mobile cartridge holding one entity.
 */
public class ModelSingleMobileLiteral implements Literal {
    public final Entity entity;

    public ModelSingleMobileLiteral(Entity entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        return "mobile.literal(" + entity + ')';
    }
}
