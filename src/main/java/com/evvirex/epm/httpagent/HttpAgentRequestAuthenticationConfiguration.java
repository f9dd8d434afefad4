/*
 * Exposes one flag: whether a registering host must match the agent certificate.
 */
package com.evvirex.epm.httpagent;

public interface HttpAgentRequestAuthenticationConfiguration {

	public boolean shouldValidateRegistrationHostWithCertificate();

}
