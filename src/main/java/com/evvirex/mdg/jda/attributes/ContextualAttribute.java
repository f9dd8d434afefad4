/*
 * Turns one contextual attribute into message data. It looks up its dictionary key in a state
 * machine and pairs the value's string form with the type's numeric id. Instances sort by type
 * name, and subclasses can replace transform and add to toString through the toStringEx hook.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageContextualAttributeData;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import org.slf4j.Logger;

public class ContextualAttribute implements Comparable<ContextualAttribute> {
    protected static final Logger logger = DA.logger;
    protected final AttributeTypes.Contextual type;
    protected final DictionaryKey key;

    public ContextualAttribute(AttributeTypes.Contextual type, DictionaryKey key) {
        this.type = type;
        this.key = key;
    }

    public TupleMessageContextualAttributeData transform(StateMachine sm) {
        final Object value = key.get(sm);
        logger.trace("{} transforming {}", this, value);
        // A missing value yields null instead of a data tuple, so callers must handle and skip
        // null results.
        if (value == null) {
            return null;
        }
        return new TupleMessageContextualAttributeData(type.getID(), value.toString());
    }

    public DictionaryKey getKey() {
        return key;
    }

    @Override
    public int compareTo(ContextualAttribute o) {
        // Ordering uses the enum constant name, not its id, so two attributes of the same type
        // compare as equal even when their keys differ.
        return type.name().compareTo(o.type.name());
    }

    @Override
    public final String toString() {
        // This method is final, so subclasses add fields only through toStringEx, whose text goes
        // just before the closing brace.
        return getClass().getSimpleName() + '{' + type + '(' + type.getID() + ")" + ", '" + key.getKey() + '\'' + toStringEx() + '}';
    }

    protected String toStringEx() {
        return "";
    }
}
