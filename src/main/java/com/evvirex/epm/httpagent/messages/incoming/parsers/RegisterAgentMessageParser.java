/*
 * Turns an agent's registration HTTP request into a RegisterAgentMessage. parse validates the
 * agentVersion parameter first, then resolves the account parameter to an id, reads the CN names
 * from the client certificate, and extracts the body through the inherited extractMsgData. It
 * hands all four to the builder, then reports the body size to the stats accumulator under the
 * built message's type name.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.builders.RegisterAgentMessageBuilder;
import com.evvirex.system.common.utils.HttpUtils;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterAgentMessageParser extends MessageParserBase implements MessageParser<RegisterAgentMessage>
{
	private static Logger LOG = LoggerFactory.getLogger(RegisterAgentMessageParser.class);

	private RegisterAgentMessageBuilder registerAgentMessageBuilder;
	private AgentRequestsStatsAccumulator agentRequestsStatAccumulator;
	private AccountIdentificationService accountIdentificationService;

	public RegisterAgentMessageParser (RegisterAgentMessageBuilder registerAgentMessageBuilder, AgentRequestsStatsAccumulator agentRequestsStatAccumulator, AccountIdentificationService accountIdentificationService)
	{
		this.registerAgentMessageBuilder = registerAgentMessageBuilder;
		this.agentRequestsStatAccumulator = agentRequestsStatAccumulator;
		this.accountIdentificationService = accountIdentificationService;
	}

	@Override
	public RegisterAgentMessage parse (HttpServletRequest request)
	{
		// Runs first, so a missing or unknown version throws ParserException before the account
		// lookup or body extraction happens.
		KnownNames.AGENT_VERSION agentVersion = getAgentVersion(request);

		String accountKey = getAccountKey(request);
		// The key is null when the request has no account parameter, and it goes to the service as
		// is.
		int accountId = accountIdentificationService.getAccountId(accountKey);
		Set<String> agentCertificateCNValues = HttpUtils.getCertificateCNNames(request);

		IncomingMessageData msgData = extractMsgData(request);

		RegisterAgentMessage registerAgentMessage = registerAgentMessageBuilder.build(msgData, agentVersion, agentCertificateCNValues, accountId);

		// Size is recorded only after a successful build, so a request that throws earlier is not
		// counted.
		agentRequestsStatAccumulator.reportAgentRequestMsgSize(registerAgentMessage.getMessageType().name(), msgData.size());

		LOG.trace("Exit parse()::{}", registerAgentMessage);
		return registerAgentMessage;
	}

	public String getAccountKey (HttpServletRequest request)
	{
		return request.getParameter("account");
	}

	private KnownNames.AGENT_VERSION getAgentVersion (HttpServletRequest request)
	{
		String agentVersion = request.getParameter("agentVersion");
		KnownNames.AGENT_VERSION agent_version = KnownNames.AGENT_VERSION.getFromIncomingVersionIdentification(agentVersion);
		// A null lookup result becomes a ParserException quoting the raw parameter, which prints
		// as null when the parameter is absent.
		if (agent_version == null)
			throw new ParserException("agent version is not valid[" + agentVersion + "]");
		return agent_version;
	}
}
