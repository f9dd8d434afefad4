/* Stand-in for the platform's message-bus envelope around a payload (written from its callers). */
package com.evvirex.system.communicationlayer;

import java.io.Serializable;

public class CLMessage implements Serializable {
    private final Serializable payload;
    private final boolean persistent;

    public CLMessage(Serializable payload) {
        this(payload, false);
    }

    public CLMessage(Serializable payload, boolean persistent) {
        this.payload = payload;
        this.persistent = persistent;
    }

    public Serializable getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "CLMessage{" + (payload == null ? null : payload.getClass().getSimpleName()) + ", persistent=" + persistent + '}';
    }
}
