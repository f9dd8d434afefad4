/*
 * Drives the session-disconnect round trip for an agent, with one action that takes three event
 * types and leaves the context state unchanged. A disconnect message from the agent is turned into
 * a DisconnectSessionRequest posted on the EventBus. The reply comes back here either as a
 * PathDisconnectedMessage.Response or as a DisconnectSessionFailed. Both replies raise a
 * PathDisconnectedEvent through the EventManager. A successful response also raises a
 * SessionDisconnectedEvent when it carries a session id.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.common.messages.epmservices.PathDisconnectedMessage;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.PathDisconnectedEvent;
import com.evvirex.epm.events.SessionDisconnectedEvent;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.fsm.requests.DisconnectSessionFailed;
import com.evvirex.epm.httpagent.fsm.requests.DisconnectSessionRequest;
import com.evvirex.epm.httpagent.messages.incoming.SessionDisconnectMessage;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleDisconnectSessionRequest implements Action<HttpAgentContext,HttpAgentContextState, Object> {

    private static Logger LOG = LoggerFactory.getLogger(HandleDisconnectSessionRequest.class);

    /**
     * Bus used to send the disconnect request out; its replies come back into execute.
     */
    private EventBus eventBus;

    /**
     * Receives the path and session disconnected events produced from the replies.
     */
    private EventManager eventManager;


    public HandleDisconnectSessionRequest(EventBus eventBus, EventManager eventManager) {
        this.eventBus = eventBus;
        this.eventManager = eventManager;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, Object message) {
        LOG.trace("Enter execute()::");

        // Dispatch is by runtime type; an event of any other type falls through and only the
        // unchanged state is returned.
        if (message instanceof SessionDisconnectMessage) {
            handleSessionDisconnectMessage(context, (SessionDisconnectMessage) message);
        } else if (message instanceof PathDisconnectedMessage.Response) {
            handlePathDisconnectedMessageResponse(context, (PathDisconnectedMessage.Response) message);
        } else if (message instanceof DisconnectSessionFailed) {
            handleSessionDisconnectMessageFailure(context, (DisconnectSessionFailed) message);
        }

        HttpAgentContextState state = context.getState();
        LOG.trace("Exit execute()::{}", state);
        return state;
    }

    /**
     * Handles a failed session disconnect by disconnecting the path it refers to.
     */
    private void handleSessionDisconnectMessageFailure(HttpAgentContext context, DisconnectSessionFailed message) {
        // Even when the session disconnect fails, the path is still reported as disconnected, so
        // consumers of path events see the path closed either way.
        LOG.info("Enter handleSessionDisconnectMessageFailure()::");
        disconnectPath(context, message.getPathId());
    }

    /**
     * Reports the path as disconnected, then the session if the response names one. A session id
     * of zero or below, for example 0, produces only the path event.
     */
    private void handlePathDisconnectedMessageResponse(HttpAgentContext context, PathDisconnectedMessage.Response message) {
        LOG.trace("Enter handlePathDisconnectedMessageResponse()::[{}]");

        disconnectPath(context, message.getPathId());

        if (message.getSessionId() > 0) {
            LOG.info("Sending SessionDisconnectedEvent [{}]", message.getSessionId());
            eventManager.handle(new SessionDisconnectedEvent(context, message.getSessionId()));
        }
        LOG.trace("Exit handlePathDisconnectedMessageResponse()::");
    }

    /**
     * Shared by the success and failure replies, so both publish the same PathDisconnectedEvent
     * shape for the given path id.
     */
    private void disconnectPath(HttpAgentContext context, int pathId) {
        LOG.info("sending PathDisconnectedEvent pathId[{}]", pathId);
        eventManager.handle(new PathDisconnectedEvent(context, pathId));
    }

    /**
     * The request uses the endpoint id taken from the context, not from the message, together with
     * the path id from the agent's message.
     */
    private void handleSessionDisconnectMessage(HttpAgentContext context, SessionDisconnectMessage message) {
        LOG.info("Sending DisconnectSessionRequest epId[{}] , pathId[{}]", context.getEpID(), message.getPathId());
        eventBus.post(new DisconnectSessionRequest(context.getEpID(), message.getPathId()));
    }

}
