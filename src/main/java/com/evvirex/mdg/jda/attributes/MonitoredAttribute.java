/*
 * Abstract base for monitored attributes. It holds the attribute id, the monitored type, an
 * optional OID and an optional dictionary key, and each subclass computes a measurement from a
 * state machine in transform. Instances sort by attribute id, and the id and type getters are
 * final, so subclasses cannot change either one.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.common.messages.data.TupleMessageMeasurement;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.statemachine.StateMachine;

import org.slf4j.Logger;

public abstract class MonitoredAttribute implements Comparable<MonitoredAttribute> {

    protected static final Logger logger = DA.logger;

    protected final int attributeId;
    protected final AttributeTypes.Monitored type;
    protected final String oid;
    protected final DictionaryKey dictionaryKey;

    protected MonitoredAttribute(int attributeId, AttributeTypes.Monitored type, String oid, DictionaryKey dictionaryKey) {
        this.attributeId = attributeId;
        this.type = type;
        this.oid = oid;
        this.dictionaryKey = dictionaryKey;
    }

    /**
     * The subclasses here return null when the source value is missing or unavailable, so callers
     * must handle a null measurement.
     */
    public abstract TupleMessageMeasurement transform(StateMachine sm);

    public final int getAttributeId() {
        return attributeId;
    }

    public final AttributeTypes.Monitored getType() {
        return type;
    }

    public String getOid() {
        return oid;
    }

    public DictionaryKey getDictionaryKey() {
        return dictionaryKey;
    }

    @Override
    public final int compareTo(MonitoredAttribute o) {
        // Subtraction gives the sign of the id difference: comparing ids 3 and 7 gives -4, so id 3
        // sorts first.
        return this.attributeId - o.attributeId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + attributeId + ", " + getType() + ", " + getDictionaryKey() + '}';
    }
}
