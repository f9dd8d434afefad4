/*
 * Collects, in insertion order, the outgoing messages a handler produces for one agent reply.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMessages {

    private static Logger LOG = LoggerFactory.getLogger(OutgoingMessages.class);

    /**
     * Starts empty, so isEmpty is true until the first message is added.
     */
    private List<OutgoingMessage> messages = new ArrayList<>();

    public void addOutgoingMessage(OutgoingMessage outgoingMessage) {
        messages.add(outgoingMessage);
    }

    public List<OutgoingMessage> getMessages() {
        // Returns the backing list itself, so changes made by callers alter this object.
        return messages;
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public String toString() {
        return "OutgoingMessages{" +
                "messages=" + messages +
                '}';
    }
}
