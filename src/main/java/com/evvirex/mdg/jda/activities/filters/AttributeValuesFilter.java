/*
 * Accumulates a sorted set of value strings for one attribute until any value arrives through a
 * not-condition, after which the flag stays set and the set stays empty.
 */
package com.evvirex.mdg.jda.activities.filters;

import java.util.Set;
import java.util.TreeSet;

public class AttributeValuesFilter {

    private Set<String> regexValues = new TreeSet<>();
    private boolean passedThroughNotCondition;

    /**
     * For example, adding b then a gives {a, b}; adding c with the flag true then clears the set,
     * and a later d without the flag is still dropped.
     */
    public void addValue(boolean passedThroughNotCondition, String value) {
        if (this.passedThroughNotCondition || passedThroughNotCondition) {
            this.passedThroughNotCondition = true;
            regexValues.clear();
        } else {
            regexValues.add(value);
        }
    }

    public void merge(AttributeValuesFilter other) {
        passedThroughNotCondition |= other.passedThroughNotCondition;
        if (passedThroughNotCondition) {
            regexValues.clear();
        } else {
            regexValues.addAll(other.regexValues);
        }
    }

    /**
     * Returns the live set, so changes a caller makes show up in this filter.
     */
    public Set<String> getRegexValues() {
        return regexValues;
    }

    @Override
    public String toString() {
        return "AttributeValuesFilter{" + ", regexValues=" + regexValues + ", passedThroughNotCondition=" + passedThroughNotCondition + '}';
    }
}
