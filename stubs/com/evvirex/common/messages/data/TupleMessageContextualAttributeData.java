/* Stand-in for the platform's TupleMessageContextualAttributeData: a contextual attribute of a tuple (written from its callers). */
package com.evvirex.common.messages.data;

public class TupleMessageContextualAttributeData extends TupleMessageAttributeData {
    private static final long serialVersionUID = 1L;

    private TupleMessageContextualAttributeData() {
    }

    public TupleMessageContextualAttributeData(Integer attributeId, Object value) {
        super(attributeId, value);
    }
}
