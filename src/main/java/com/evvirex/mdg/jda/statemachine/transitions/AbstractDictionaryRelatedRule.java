package com.evvirex.mdg.jda.statemachine.transitions;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.activities.builder.DictionaryRelationType;
import com.evvirex.mdg.jda.activities.filters.TransitionAttributeFilters;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.events.ApplicationEvent;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import java.util.Map;

/**
 * Tests one event value and optionally ties it to a dictionary key: define stores the value when
 * the key is still empty, redefine always stores it, reference requires the stored value, and
 * referenceOrDefine references a stored value or defines an empty key. A null key (unknown name,
 * logged when the activity was built) counts as empty and drops writes.
 */
public abstract class AbstractDictionaryRelatedRule implements Matchable {
    protected final String key;
    protected final boolean caseSensitive;
    protected final String value;
    private DictionaryRelationType relation = DictionaryRelationType.none;
    private DictionaryKey dictionaryKey;

    protected AbstractDictionaryRelatedRule(String key, boolean caseSensitive, String value) {
        this.key = key;
        this.caseSensitive = caseSensitive;
        this.value = value;
    }

    /**
     * idFormat is only used by regex rules; other rules capture the event value as is.
     */
    public AbstractDictionaryRelatedRule define(DictionaryKey dictionaryKey, String idFormat) {
        return bind(DictionaryRelationType.define, dictionaryKey);
    }

    public AbstractDictionaryRelatedRule redefine(DictionaryKey dictionaryKey) {
        return bind(DictionaryRelationType.redefine, dictionaryKey);
    }

    public AbstractDictionaryRelatedRule reference(DictionaryKey dictionaryKey) {
        return bind(DictionaryRelationType.reference, dictionaryKey);
    }

    public AbstractDictionaryRelatedRule referenceOrDefine(DictionaryKey dictionaryKey) {
        return bind(DictionaryRelationType.referenceOrDefine, dictionaryKey);
    }

    private AbstractDictionaryRelatedRule bind(DictionaryRelationType relation, DictionaryKey dictionaryKey) {
        this.relation = relation;
        this.dictionaryKey = dictionaryKey;
        return this;
    }

    protected abstract boolean matchValue(String eventValue);

    /**
     * The value stored under or compared with the dictionary key; null fails the rule.
     */
    protected String capture(DaContext ctx, String eventValue) {
        return eventValue;
    }

    @Override
    public final boolean match(DaContext ctx, ApplicationEvent event, StateMachine sm, Map<DictionaryKey, Object> captured) {
        final Object eventValue = event.get(key);
        if (eventValue == null || !matchValue(eventValue.toString())) {
            ctx.tracer.debug("No match ", this, " with ", eventValue);
            return false;
        }
        if (relation == DictionaryRelationType.none) {
            return true;
        }
        final String capturedValue = capture(ctx, eventValue.toString());
        if (capturedValue == null) {
            return false;
        }
        final Object current = current(dictionaryKey, sm, captured);
        switch (relation) {
            case define:
                if (current == null) {
                    store(captured, capturedValue);
                }
                return true;
            case redefine:
                store(captured, capturedValue);
                return true;
            case referenceOrDefine:
                if (current == null) {
                    store(captured, capturedValue);
                    return true;
                }
                // fall through to the reference test
            default:
                final boolean same = current != null && capturedValue.equals(current.toString());
                ctx.tracer.debug(same ? "Reference matches " : "Reference differs ", dictionaryKey, ": ", current);
                return same;
        }
    }

    private void store(Map<DictionaryKey, Object> captured, String capturedValue) {
        if (dictionaryKey != null) {
            captured.put(dictionaryKey, capturedValue);
        }
    }

    /**
     * The value of key as this transition sees it: captured earlier in the same match, or stored.
     */
    static Object current(DictionaryKey key, StateMachine sm, Map<DictionaryKey, Object> captured) {
        if (key == null) {
            return null;
        }
        return captured.containsKey(key) ? captured.get(key) : key.get(sm);
    }

    @Override
    public void collectFilters(TransitionAttributeFilters filters, boolean underNot) {
        filters.getFilter(key).addValue(underNot, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", caseSensitive=" + caseSensitive +
                (relation == DictionaryRelationType.none ? "" : ", " + relation + "=" + dictionaryKey) +
                '}';
    }
}
