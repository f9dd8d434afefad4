/*
 * Event asking that a cached attribute, identified by its static attribute ID, be cleared from the
 * cache.
 */
package com.evvirex.epm.events;

public class ClearEPAFromCacheEvent implements Event {

    private int staticAttributeId;

    public ClearEPAFromCacheEvent(int staticAttributeId) {
        this.staticAttributeId = staticAttributeId;
    }

    public int getStaticAttributeId() {
        return staticAttributeId;
    }

    @Override
    public String toString() {
        // An ID of 5 prints as "ClearEPAFromCacheEvent {static Attribute Id=5}".
        return String.format("ClearEPAFromCacheEvent {static Attribute Id=%d}", staticAttributeId);
    }
}
