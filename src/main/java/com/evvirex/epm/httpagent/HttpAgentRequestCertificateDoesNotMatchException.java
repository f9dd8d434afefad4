/*
 * Authentication failure whose message lists the endpoint id, the agent certificate CN value and
 * the accepted CN names, each in brackets.
 */
package com.evvirex.epm.httpagent;

import java.util.Set;

public class HttpAgentRequestCertificateDoesNotMatchException extends HttpAgentRequestAuthenticationException {

	public HttpAgentRequestCertificateDoesNotMatchException(final Integer epId, final String agentCertificateCNValue, final Set<String> certificateCNNames) {
		super("epId["+epId+"], agentCertificateCNValue["+agentCertificateCNValue+"], certificateCNNames["+ certificateCNNames+"]");
	}
}
