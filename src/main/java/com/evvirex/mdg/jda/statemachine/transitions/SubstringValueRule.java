package com.evvirex.mdg.jda.statemachine.transitions;

public class SubstringValueRule extends AbstractDictionaryRelatedRule {
    private final String lowerCaseValue;

    public SubstringValueRule(String key, boolean caseSensitive, String value) {
        super(key, caseSensitive, value);
        lowerCaseValue = value.toLowerCase();
    }

    @Override
    protected boolean matchValue(String eventValue) {
        return caseSensitive ? eventValue.contains(value) : eventValue.toLowerCase().contains(lowerCaseValue);
    }
}
