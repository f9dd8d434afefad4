/*
 * Registers agent sessions on demand. A session register message is keyed by its
 * RegisterSessionRequestIdentifier. When the context has no session for that key, a new
 * HttpAgentSessionContext is stored under it. A GetSessionIdRequest with the agent's endpoint,
 * account and device details is then posted on the EventBus. A known key only logs. The context
 * state is never changed.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.HttpAgentSessionContext;
import com.evvirex.epm.httpagent.RegisterSessionRequestIdentifier;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdRequest;
import com.evvirex.epm.httpagent.messages.incoming.RegisterSessionMessage;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleRegisterSessionRequest implements Action<HttpAgentContext,HttpAgentContextState,RegisterSessionMessage> {

    private static Logger LOG = LoggerFactory.getLogger(HandleRegisterSessionRequest.class);

    private EventBus eventBus;

    public HandleRegisterSessionRequest(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, RegisterSessionMessage registrationMessage) {
        LOG.trace("Enter execute()::");

        RegisterSessionRequestIdentifier registerSessionRequestIdentifier = registrationMessage.getRegisterSessionRequestIdentifier();

        // Lookup is by the full request identifier, so the same identifying attributes with a
        // different identifier count as a new session.
        HttpAgentSessionContext session = context.getSession(registerSessionRequestIdentifier);
        if (session == null) {
            LOG.info("Session is not found for identifyingAttributes[{}], sending registration request. agent epId[{}]",registerSessionRequestIdentifier,context.getEpID());
            // The new session holds only the identifying attributes until a session id arrives in
            // reply to the request posted below.
            session = new HttpAgentSessionContext(registerSessionRequestIdentifier.getIdentifyingAttributes());
            // The session is stored before the request is posted, so a repeated message with the
            // same identifier finds it and does not post a duplicate request.
            context.addSession(registerSessionRequestIdentifier, session);
            // The device type comes from the endpoint type in the context, chosen by the context's
            // VDI flag. The request id lets the reply be matched back to this registration.
            eventBus.post(new GetSessionIdRequest(context.getEpID(),
                    context.getAccountId(),
                    context.getEndpointTypeDescriptor().getEndPointType().getDeviceType(context.isVdi()),
                    registerSessionRequestIdentifier.getRequestId(),
                    registerSessionRequestIdentifier.getIdentifyingAttributes()));
        } else {
            LOG.debug("Session [{}] is found for identifyingAttributes[{}], agent epId[{}]",session, registerSessionRequestIdentifier,context.getEpID());
        }

        HttpAgentContextState state = context.getState();
        LOG.trace("Exit execute()::{}", state);
        return state;
    }
}
