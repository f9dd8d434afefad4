/*
 * Grouping of two or more elements with no behavior of its own; its type field is anyOf.
 */
package com.evvirex.mdg.jda.activities.grouping;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;
import com.evvirex.mdg.jda.statemachine.model.BaseTransitionElement;

public class AnyOf extends Grouping {
    public AnyOf(BaseTransitionElement... elements) throws ActivityBuilderException {
        super(elements);
    }

}
