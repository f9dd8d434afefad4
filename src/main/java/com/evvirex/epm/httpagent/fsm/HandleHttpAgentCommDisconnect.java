/*
 * Reacts to a lost communication channel with an HTTP agent by passing an
 * AgentCommDisconnectedEvent for the context to the ConnectivityEventConsumer. The state machine
 * state is left as it was. The consumer, not this action, handles whatever follows the
 * disconnection.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.consumers.ConnectivityEventConsumer;
import com.evvirex.epm.events.AgentCommDisconnectedEvent;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.fsm.events.HttpAgentCommDisconnect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action passes an {@link AgentCommDisconnectedEvent} to the connectivity event consumer.
 */
public class HandleHttpAgentCommDisconnect implements Action<HttpAgentContext, HttpAgentContextState, HttpAgentCommDisconnect> {
    private static Logger LOG = LoggerFactory.getLogger(HandleHttpAgentCommDisconnect.class);

    private ConnectivityEventConsumer connectivityEventConsumer;

    public HandleHttpAgentCommDisconnect(ConnectivityEventConsumer connectivityEventConsumer) {
        this.connectivityEventConsumer = connectivityEventConsumer;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, HttpAgentCommDisconnect event) {
        LOG.info("Sending Disconnection msg for agent [{}] ", context);
        // The event wraps the whole context, so the consumer can read the agent's identity and
        // state from it.
        connectivityEventConsumer.handle(new AgentCommDisconnectedEvent(context));
        return context.getState();
    }
}
