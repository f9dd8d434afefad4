/*
 * Pairs an event key with a dictionary key, and building one counts as a reference to that key.
 */
package com.evvirex.mdg.jda.activities.builder;

import com.evvirex.mdg.jda.statemachine.model.Rule;

public class ModelDictionaryCompareRule implements Rule {
    public final String eventKey;
    private final ModelDictionaryKey dictionaryKey;

    public ModelDictionaryCompareRule(String eventKey, ModelDictionaryKey dictionaryKey) {
        this.eventKey = eventKey;
        this.dictionaryKey = dictionaryKey;
        // Each construction raises the key's reference count, which
        // activityKeysDefinedAndReferences later checks against the key's definitions.
        dictionaryKey.reference();
    }

    public String getDictionaryKeyName() {
        return dictionaryKey.getName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
                "eventKey='" + eventKey + '\'' +
                ", dictionaryKey=" + dictionaryKey +
                '}';
    }
}
