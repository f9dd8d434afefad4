/* Stand-in for the platform's message-bus callback: the answer to a request, or its timeout (written from its callers). */
package com.evvirex.system.communicationlayer;

import java.io.Serializable;

public interface Callback {

    void onMessage(Serializable message);

    void onTimeout();
}
