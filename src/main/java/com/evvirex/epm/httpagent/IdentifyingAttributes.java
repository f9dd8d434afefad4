package com.evvirex.epm.httpagent;

import java.util.Map;
import java.util.SortedMap;

/**
 * The identifying attributes of an agent or session within an account. Two instances are equal
 * when the account and every attribute id and value match, so an instance can key the context
 * caches.
 */
public class IdentifyingAttributes {
    private int accountId;
    private SortedMap<Integer, Object> attributes;

    public IdentifyingAttributes(int accountId, SortedMap<Integer, Object> attributes) {
        this.accountId = accountId;
        this.attributes = attributes;
    }

    public Map<Integer, Object> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IdentifyingAttributes)) return false;

        IdentifyingAttributes that = (IdentifyingAttributes) o;

        if (accountId != that.accountId) return false;
        return attributes != null ? attributes.equals(that.attributes) : that.attributes == null;
    }

    @Override
    public int hashCode() {
        int result = accountId;
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "IdentifyingAttributes{" +
                "accountId=" + accountId +
                ", attributes=" + attributes +
                '}';
    }
}
