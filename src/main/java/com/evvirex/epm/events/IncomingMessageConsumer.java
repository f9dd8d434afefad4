/*
 * Accepts incoming messages; EventManager queues them as events.
 */
package com.evvirex.epm.events;

import com.evvirex.epm.comm.messages.IncomingMessage;

public interface IncomingMessageConsumer {

    void handleMessage(IncomingMessage incomingMessage);

}
