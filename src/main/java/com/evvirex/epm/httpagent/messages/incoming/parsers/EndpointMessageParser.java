/*
 * Handles one endpoint HTTP request. It reads epId and looks up the agent context through
 * HttpAgentManager. When that context has a certificate CN value, the request's certificate CN
 * names must include it. It then reads the two configuration ids and the msgData body through
 * MessageParserBase, and delegates construction of the typed message to the EndpointMessageBuilder
 * fixed at construction. Finally, non-empty body sizes are reported per message type to
 * AgentRequestsStatsAccumulator.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.httpagent.HttpAgentByEPIdNotFoundException;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.HttpAgentManager;
import com.evvirex.epm.httpagent.HttpAgentRequestCertificateDoesNotMatchException;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.builders.EndpointMessageBuilder;
import com.evvirex.system.common.utils.HttpUtils;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointMessageParser extends MessageParserBase implements MessageParser<IncomingEndpointMessage> {

	private static Logger LOG = LoggerFactory.getLogger(EndpointMessageParser.class);

	/**
	 * Decides which message type this parser produces and whether the body is decoded.
	 */
	private EndpointMessageBuilder endpointMessageBuilder;
	private HttpAgentManager httpAgentManager;
	private AgentRequestsStatsAccumulator agentRequestsStatsAccumulator;

	public EndpointMessageParser(EndpointMessageBuilder endpointMessageBuilder, HttpAgentManager httpAgentManager, AgentRequestsStatsAccumulator agentRequestsStatsAccumulator) {
		this.endpointMessageBuilder = endpointMessageBuilder;
		this.httpAgentManager = httpAgentManager;
		this.agentRequestsStatsAccumulator = agentRequestsStatsAccumulator;
	}

	@Override
	public IncomingEndpointMessage parse(HttpServletRequest request) {
		LOG.trace("Enter parse()::");

		// A missing or non-numeric epId throws NumberFormatException before any lookup takes
		// place.
		Integer epId = getEpId(request);
		HttpAgentContext agentContext = httpAgentManager.getAgentContext(epId);
		// An epId without a registered agent context ends the request with
		// HttpAgentByEPIdNotFoundException.
		if (agentContext == null) {
			throw new HttpAgentByEPIdNotFoundException(epId);
		}

		// check certificate cn value
		if (StringUtils.isNotBlank(agentContext.getAgentCertificateCNValue())) {
			Set<String> certificateCNNames = HttpUtils.getCertificateCNNames(request);
			// The check is skipped when the context's CN value is blank. Otherwise a request with
			// no certificate names, or without an exact, case-sensitive match, is rejected before
			// its body is read.
			if (certificateCNNames.isEmpty() || !certificateCNNames.contains(agentContext.getAgentCertificateCNValue())) {
				throw new HttpAgentRequestCertificateDoesNotMatchException(epId, agentContext.getAgentCertificateCNValue(), certificateCNNames);
			}
		}

		// Missing or empty configuration ids default to 0 instead of failing, but a present
		// non-numeric value throws NumberFormatException.
		Integer configId = getConfigId(request);
		Integer enabledMonitorsConfigId = getEnabledMonitorsConfigId(request);
		// The body is read only after the agent lookup and CN check succeed, so rejected requests
		// never buffer their msgData.
		IncomingMessageData msgData = extractMsgData(request);

		// Builders that decode the body, such as the session-disconnect builder, may throw from
		// here; no exception is caught in this method.
		IncomingEndpointMessage endpointMessage = endpointMessageBuilder.build(epId, agentContext, configId, enabledMonitorsConfigId, msgData);
		if (LOG.isDebugEnabled()) {
			LOG.debug("message [{}] was created for builder epId:[{}] configId:[{}] enabledMonitorsConfigId:[{}],msgData size[{}]", endpointMessage.getMessageType(), epId, configId,
					enabledMonitorsConfigId, msgData.size());
		}

		// Empty bodies are left out of the size statistics. The metric key is the enum name of the
		// built message's type.
		if (msgData.size() > 0) {
			agentRequestsStatsAccumulator.reportAgentRequestMsgSize(endpointMessage.getMessageType().name(), msgData.size());
		}

		LOG.trace("Exit parse()::{}", endpointMessage);
		return endpointMessage;
	}

	/**
	 * Integer.parseInt(null) also throws NumberFormatException, so a missing epId is logged and
	 * rethrown the same way as a malformed one.
	 */
	private int getEpId(HttpServletRequest request) {
		String epIdParamValue = request.getParameter("epId");
		try {
			return Integer.parseInt(epIdParamValue);
		} catch (NumberFormatException e) {
			LOG.error("failed to parse epId from epIdParamValue [{}]", epIdParamValue);
			throw e;
		}
	}

	/**
	 * Both null and the empty string count as absent, giving 0 with a warning.
	 */
	private int getConfigId(HttpServletRequest request) {
		int configId = 0;
		String paramValue = request.getParameter("configId");
		LOG.debug("parsing configId->{}", paramValue);
		if (StringUtils.isNotEmpty(paramValue)) {
			return Integer.parseInt(paramValue);
		}

		// getEpId parses the epId parameter again here only for the warning text; in parse it has
		// already succeeded.
		LOG.warn("configId was not send for request[{}], epId=[{}]", request.getRequestURI(), getEpId(request));
		return configId;
	}

	/**
	 * Follows the same rules as getConfigId, applied to the enabledMonitorsConfigId parameter.
	 */
	private int getEnabledMonitorsConfigId(HttpServletRequest request) {
		int configId = 0;
		String paramValue = request.getParameter("enabledMonitorsConfigId");
		LOG.debug("parsing enabledMonitorsConfigId->{}", paramValue);
		if (StringUtils.isNotEmpty(paramValue)) {
			return Integer.parseInt(paramValue);
		}

		LOG.warn("enabledMonitorsConfigId  was not send for request[{}], epId=[{}]", request.getRequestURI(), getEpId(request));
		return configId;
	}
}
