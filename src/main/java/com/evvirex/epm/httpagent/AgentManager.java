/*
 * Finds HTTP agent contexts by identifying attributes or by epId, and registers a new agent from a
 * registration message.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;

public interface AgentManager {
    HttpAgentContext getAgentContext(IdentifyingAttributes identifyingAttributes);

    HttpAgentContext getAgentContext(int epId);

    HttpAgentContext registerAgent(RegisterAgentMessage registerAgentMessage);
}
