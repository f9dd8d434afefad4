/*
 * Handles a repeated registration from an agent that already has a context. It always drops every
 * session held by the context. It then compares the agent version in the message with the one in
 * the context. On a mismatch, it posts an event carrying both so another component can re-register
 * the agent, and it moves the context to AwaitingRegistration.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.fsm.events.RegisterAgentWithNewAgentVersion;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleAgentRegisterMessage implements Action<HttpAgentContext,HttpAgentContextState,RegisterAgentMessage>  {

    private static Logger LOG = LoggerFactory.getLogger(HandleAgentRegisterMessage.class);

    private EventBus eventBus;


    public HandleAgentRegisterMessage(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, RegisterAgentMessage registerAgentMessage) {
        // Sessions are cleared first, on both branches, so any re-registration starts with no
        // sessions.
        context.removeAllSessions();
        // The context must already hold an agent version, because equals is called on it; the
        // version in the message may be null, which counts as modified.
        boolean isAgentVersionModified = !context.getAgentVersion().equals(registerAgentMessage.getAgentVersion());
        if (isAgentVersionModified) {
            LOG.info("Agent Version is Modified during Registration, context [{}] , registerAgentMessage[{}] ",context,registerAgentMessage);
            eventBus.post(new RegisterAgentWithNewAgentVersion(context,registerAgentMessage));
            return HttpAgentContextState.AwaitingRegistration;
        }
        // With the same version, the agent stays in its current state and only the session
        // clearing takes effect.
        return context.getState();
    }

}
