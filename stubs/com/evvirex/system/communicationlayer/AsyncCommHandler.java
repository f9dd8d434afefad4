/* Stand-in for the platform's message-bus client that components use to talk to EPM services (written from its callers). */
package com.evvirex.system.communicationlayer;

import java.io.Serializable;

public interface AsyncCommHandler {

    /**
     * A one-way message.
     */
    void sendMessage(Serializable message);

    /**
     * A request whose answer arrives on the component's event bus.
     */
    void sendRequestNoWait(Serializable request);

    /**
     * A request whose answer (or timeout) is given to the callback, on another thread.
     */
    void sendRequestNoWait(Serializable request, Callback callback);

    /**
     * A request answered on the caller's thread; null when no answer comes.
     */
    <T> T sendRequestAndWait(Serializable request);
}
