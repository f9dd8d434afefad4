/*
 * Base for groupings of transition elements; it is itself a Literal, Entity and Rule, so groupings
 * can nest inside other groupings. The many-element constructor requires non-null elements, at
 * least two of them, and all of one kind, where a nested grouping counts as the kind of its first
 * leaf element. The single-element constructor only rejects null. Both the kind lookup and
 * isLiteral look through nested groupings by following the first element.
 */
package com.evvirex.mdg.jda.activities.grouping;

import com.evvirex.mdg.jda.exceptions.ActivityBuilderException;
import com.evvirex.mdg.jda.statemachine.model.BaseTransitionElement;
import com.evvirex.mdg.jda.statemachine.model.Entity;
import com.evvirex.mdg.jda.statemachine.model.Literal;
import com.evvirex.mdg.jda.statemachine.model.Rule;

public abstract class Grouping implements Literal, Entity, Rule {
    /**
     * The runtime subclass name with its first letter lowercased; for example, AnyOf gives anyOf.
     */
    public final String type = getClass().getSimpleName().substring(0, 1).toLowerCase() + getClass().getSimpleName().substring(1);
    public final BaseTransitionElement[] elements;

    protected Grouping(BaseTransitionElement[] elements) throws ActivityBuilderException {
        this.elements = elements;
        for (BaseTransitionElement element : elements) {
            if (element == null) {
                throw new IllegalArgumentException(getClass().getSimpleName() + " cannot contain a null element");
            }
        }
        if (elements.length < 2) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " must contain at least two elements");
        }
        // Uses the first element's kind as the reference, so mixing a Literal with an Entity fails
        // with ActivityBuilderException.
        validateSameType(getElementInterface(elements[0]));
    }

    private void validateSameType(Class<? extends BaseTransitionElement> expectedType) throws ActivityBuilderException {
        for (BaseTransitionElement element : elements) {
            Class<? extends BaseTransitionElement> type = getElementInterface(element);
            if (expectedType != type) {
                throw new ActivityBuilderException(
                        "Grouping element type mismatch:" + '\n' +
                                "Expected:" + expectedType.getSimpleName() + '\n' +
                                "Actual:" + '\n' +
                                type.getSimpleName());
            }
        }
    }


    protected Grouping(BaseTransitionElement element) throws ActivityBuilderException {
        elements = new BaseTransitionElement[]{element};
        if (element == null) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " cannot contain a null element");
        }
    }

    public boolean isLiteral() {
        BaseTransitionElement first = elements[0];
        if (first instanceof Grouping) {
            return ((Grouping) first).isLiteral();
        }

        return first instanceof Literal;
    }


    /**
     * Grouping must be tested first because it implements all three interfaces and would otherwise
     * always resolve to Literal. An element implementing several of them takes the first match, in
     * the order Literal, Entity, Rule.
     */
    private static Class<? extends BaseTransitionElement> getElementInterface(BaseTransitionElement element) throws ActivityBuilderException {
        if (element instanceof Grouping) {
            return getElementInterface(((Grouping) element).elements[0]);
        } else if (element instanceof Literal) {
            return Literal.class;
        } else if (element instanceof Entity) {
            return Entity.class;
        } else if (element instanceof Rule) {
            return Rule.class;
        } else {
            throw new ActivityBuilderException("Unknown element type " + element.getClass().getName() + ": " + element);
        }
    }
}
