/*
 * Contract for building a RegisterAgentMessage from raw registration data, the agent's protocol
 * version, the set of CN values taken from the client certificate, and the account ID.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Set;

public interface RegisterAgentMessageBuilder {

	RegisterAgentMessage build(IncomingMessageData msgData, KnownNames.AGENT_VERSION version, Set<String> agentCertificateCNValue, int accountId);
}
