/*
 * Single-element Grouping, so neither the two-element minimum nor the same-kind check applies; its
 * type field is never.
 */
package com.evvirex.mdg.jda.activities.grouping;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;
import com.evvirex.mdg.jda.statemachine.model.BaseTransitionElement;

public class Never extends Grouping {
    public Never(BaseTransitionElement element) throws ActivityBuilderException {
        super(element);
    }

}
