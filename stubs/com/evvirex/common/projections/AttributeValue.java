/* Stand-in for the platform's value of one endpoint attribute (written from its callers). */
package com.evvirex.common.projections;

import java.io.Serializable;

public class AttributeValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int attributeId;
    private final String value;

    public AttributeValue(int attributeId, String value) {
        this.attributeId = attributeId;
        this.value = value;
    }

    public int getAttributeId() {
        return attributeId;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return attributeId + "=" + value;
    }
}
