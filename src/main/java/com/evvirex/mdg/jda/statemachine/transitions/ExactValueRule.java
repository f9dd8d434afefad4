package com.evvirex.mdg.jda.statemachine.transitions;

public class ExactValueRule extends AbstractDictionaryRelatedRule {
    public ExactValueRule(String key, boolean caseSensitive, String value) {
        super(key, caseSensitive, value);
    }

    @Override
    protected boolean matchValue(String eventValue) {
        return caseSensitive ? value.equals(eventValue) : value.equalsIgnoreCase(eventValue);
    }
}
