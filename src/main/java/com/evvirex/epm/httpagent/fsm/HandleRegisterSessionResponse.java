/*
 * Handles the reply to a session-id request for an HTTP agent as a state-machine action. execute
 * builds a key from the reply's request id and identifying attributes, finds the pending session
 * in the agent context, and branches on the reply type. A failure removes the session. A success
 * stores the path id and session id and, unless the reply is a rejection, publishes
 * session-report, connected and disconnect events through the event manager. The action returns
 * whatever state the context holds after this handling.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.epm.events.AgentCommDisconnectedEvent;
import com.evvirex.epm.events.AgentConnectedEvent;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.SessionReportingEvent;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.HttpAgentSessionContext;
import com.evvirex.epm.httpagent.RegisterSessionRequestIdentifier;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdFailed;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdMessage;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdResponse;
import com.evvirex.wellknownplaces.DeviceType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleRegisterSessionResponse implements Action<HttpAgentContext, HttpAgentContextState, GetSessionIdMessage> {

    private static Logger LOG = LoggerFactory.getLogger(HandleRegisterSessionResponse.class);

    private EventManager eventManager;

    public HandleRegisterSessionResponse(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, GetSessionIdMessage response) {
        LOG.trace("Enter execute()::");

        // The lookup and the later removal both use this pair of request id and identifying
        // attributes as the session key.
        RegisterSessionRequestIdentifier registerSessionRequestIdentifier = new RegisterSessionRequestIdentifier(response.getRequestId(), response.getSessionIdentifyingAttributes());

        HttpAgentSessionContext sessionContext = context.getSession(registerSessionRequestIdentifier);
        // A reply whose session is not found is only logged, and nothing is stored, removed or
        // published.
        if (sessionContext != null) {
            if (response instanceof GetSessionIdResponse) {
                handleGetSessionIdResponse(context, sessionContext, (GetSessionIdResponse) response);
            } else if (response instanceof GetSessionIdFailed) {
                handleGetSessionIdFailure(context, registerSessionRequestIdentifier);
            }

        } else {
            LOG.info("failed to update epId for session since i didnt find sessionContext for sessionIdentifyingAttributes[{}]", response.getSessionIdentifyingAttributes());
        }

        HttpAgentContextState state = context.getState();
        LOG.trace("Exit execute()::{}", state);
        return state;
    }

    private void handleGetSessionIdFailure(HttpAgentContext context, RegisterSessionRequestIdentifier registerSessionRequestIdentifier) {
        LOG.trace("Enter handleGetSessionIdFailure()::");

        context.removeSession(registerSessionRequestIdentifier);

        LOG.trace("Exit handleGetSessionIdFailure()::");
    }

    private void handleGetSessionIdResponse(HttpAgentContext context, HttpAgentSessionContext sessionContext, GetSessionIdResponse response) {
        LOG.trace("Enter handleGetSessionIdResponse()::");
        NewEPMessage.GetSessionIdResponse newSessionEPResponse = response.getNewSessionEPResponse();
        LOG.info("Setting SessionPathId [{}] for session[{}] from Agent [{}] ,SessiongId is [{}]", newSessionEPResponse.getEpId(), sessionContext, context.toShortDescription(), newSessionEPResponse.getSessionId());

        // The path id and session id are stored before the rejection check, so a rejected reply
        // still records them.
        sessionContext.setSessionPathId(newSessionEPResponse.getEpId(), newSessionEPResponse.getSessionId());

        // A RejectNewSessionResponse skips every event below, so no connect, report or disconnect
        // is published for it.
        boolean isProvisionedSession = !(newSessionEPResponse instanceof NewEPMessage.RejectNewSessionResponse);
        if (isProvisionedSession) {
            // Only a positive session id gets a report event; with zero or a negative id, the
            // connected and disconnect events are still sent.
            if (newSessionEPResponse.getSessionId() > 0) {
                // create new short lived session attributes map that will add agent device type to the
                // session attribute
                Map<Integer,Object> sessionAttributes = new HashMap<>(sessionContext.getSessionAttributes());
                // The put goes into the new HashMap copy, so the session context's own attribute
                // map keeps its contents.
                sessionAttributes.put(93,DeviceType.RemoteDevice.getValue());

                if (LOG.isDebugEnabled()) {
                    LOG.debug("sending session report event for session [{}] with attributes[{}]", newSessionEPResponse.getSessionId(), sessionAttributes);
                }
                eventManager.handle(
                        new SessionReportingEvent(context, newSessionEPResponse.getSessionId(), sessionAttributes));
            }
            // Sent after any report event, with the endpoint id from the reply.
            eventManager.handle(new AgentConnectedEvent(context, newSessionEPResponse.getEpId()));

            // Each id in disconnectEPs gets its own disconnect event after the connected event; an
            // empty list sends none.
            for (Integer endPointId : newSessionEPResponse.disconnectEPs) {
                LOG.info("disconnecting id [{}] due to session update", endPointId);
                eventManager.handle(new AgentCommDisconnectedEvent(context, endPointId) );
            }
        } else {
            LOG.info("Session [{}] is not allowed to connect", response.getSessionIdentifyingAttributes());
        }

        LOG.trace("Exit handleGetSessionIdResponse()::");
    }
}
