/*
 * Serves as a reusable state-machine action that does no work on the context and always moves it
 * to the one state fixed at construction. Any event type is accepted; it is only logged. This lets
 * a transition table send several events to the same fixed target without a dedicated handler
 * class.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.httpagent.HttpAgentContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GotoState implements Action<HttpAgentContext,HttpAgentContextState,Object> {

    private static Logger LOG = LoggerFactory.getLogger(GotoState.class);
    /**
     * Target state returned by every call to execute; set once in the constructor and never
     * changed afterwards.
     */
    private HttpAgentContextState nextState;

    public GotoState(HttpAgentContextState nextState) {
        this.nextState = nextState;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, Object type) {
        LOG.debug("context[{}], Goto state state[{}] on event[{}]",context,nextState,type);
        return nextState;
    }
}
