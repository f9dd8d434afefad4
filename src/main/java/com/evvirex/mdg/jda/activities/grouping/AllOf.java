/*
 * Grouping of two or more elements with no behavior of its own; its type field is allOf.
 */
package com.evvirex.mdg.jda.activities.grouping;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;
import com.evvirex.mdg.jda.statemachine.model.BaseTransitionElement;

public class AllOf extends Grouping {
    public AllOf(BaseTransitionElement... elements) throws ActivityBuilderException {
        super(elements);
    }

}
