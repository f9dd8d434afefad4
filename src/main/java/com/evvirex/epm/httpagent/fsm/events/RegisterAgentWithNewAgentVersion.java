/*
 * Event object that pairs an HTTP agent context with a register-agent message. The constructor
 * sets both and the class has no setters, so each instance keeps the same pair for its lifetime.
 * The getters return the stored references, and toString prints both values.
 */
package com.evvirex.epm.httpagent.fsm.events;

import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;

public class RegisterAgentWithNewAgentVersion {
    private HttpAgentContext httpAgentContext;
    private RegisterAgentMessage registerAgentMessage ;

    public RegisterAgentWithNewAgentVersion(HttpAgentContext httpAgentContext, RegisterAgentMessage registerAgentMessage) {
        this.httpAgentContext = httpAgentContext;
        this.registerAgentMessage = registerAgentMessage;
    }


    public RegisterAgentMessage getRegisterAgentMessage() {
        return registerAgentMessage;
    }

    public HttpAgentContext getHttpAgentContext() {
        return httpAgentContext;
    }

    @Override
    public String toString() {
        return "RegisterAgentWithNewAgentVersion{" +
                "httpAgentContext=" + httpAgentContext +
                ", registerAgentMessage=" + registerAgentMessage +
                '}';
    }
}
