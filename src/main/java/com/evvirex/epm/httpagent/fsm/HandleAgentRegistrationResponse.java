/*
 * Applies the response to an endpoint-id request to a registering agent. The action copies the
 * endpoint id and agent state into the context. It then picks the next state machine state by
 * mapping that agent state through HttpAgentContextState.getStateByAgentState.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.epm.httpagent.HttpAgentContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleAgentRegistrationResponse implements Action<HttpAgentContext,HttpAgentContextState,NewEPMessage.GetEpIdResponse> {

    private static Logger LOG = LoggerFactory.getLogger(HandleAgentRegistrationResponse.class);

    public HandleAgentRegistrationResponse() {
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, NewEPMessage.GetEpIdResponse event) {
        LOG.trace("Enter execute()::");

        // The id and state are stored before the mapping, so the logged context already shows the
        // registered values.
        context.setEpId(event.getEpId());
        context.setAgentState(event.getAgentState());

        LOG.info("Agent registration completed [{}]", context);

        // The next state depends only on the agent state in the response, not on the state the
        // context was in before.
        HttpAgentContextState nextState = HttpAgentContextState.getStateByAgentState(event.getAgentState());
        LOG.trace("Exit execute()::");
        return nextState;
    }
}
