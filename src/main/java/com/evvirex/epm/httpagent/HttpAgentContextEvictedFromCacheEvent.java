/*
 * An event object that carries the string identifier of an HTTP agent context evicted from the
 * cache, exposed through getUUId and printed by toString.
 */
package com.evvirex.epm.httpagent;

public class HttpAgentContextEvictedFromCacheEvent {
    private String uuId;

    public HttpAgentContextEvictedFromCacheEvent(String uuId) {
        this.uuId = uuId;
    }
    public HttpAgentContextEvictedFromCacheEvent(IdentifyingAttributes agentIdentifyingAttributes) {

    }

    public String getUUId() {
        return uuId;
    }

    @Override
    public String toString() {
        return "HttpAgentContextEvictedFromCacheEvent{" +
                "uuId='" + uuId + '\'' +
                '}';
    }
}
