/*
 * Handles an agent-down message by logging it against the context and returning the context's
 * current state. Nothing on the context is changed, so this action never moves the state machine.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.AgentDownMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleAgentDownMessage implements Action<HttpAgentContext,HttpAgentContextState,AgentDownMessage> {

    private static Logger LOG = LoggerFactory.getLogger(HandleAgentDownMessage.class);

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, AgentDownMessage event) {
        LOG.trace("Enter execute()::");
        LOG.info("Got Agent Down Message for Http Agent[{}]",context);
        // The current state is read and returned as is, so the machine stays where it was when the
        // down message arrived.
        HttpAgentContextState state = context.getState();
        LOG.trace("Exit execute()::{}", state);
        return state;
    }


}
