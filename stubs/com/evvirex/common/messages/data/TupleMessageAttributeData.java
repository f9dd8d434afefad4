/* Stand-in for the platform's TupleMessageAttributeData: an attribute id and its value inside a tuple (written from its callers). */
package com.evvirex.common.messages.data;

import java.io.Serializable;

public abstract class TupleMessageAttributeData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer attributeId;
    private Object value;

    protected TupleMessageAttributeData() {
    }

    protected TupleMessageAttributeData(Integer attributeId, Object value) {
        this.attributeId = attributeId;
        this.value = value;
    }

    public Integer getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "id=" + attributeId + ", value=" + value;
    }
}
