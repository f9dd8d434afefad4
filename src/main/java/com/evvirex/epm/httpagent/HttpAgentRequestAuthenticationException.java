/*
 * Unchecked exception for rejected agent requests; its protected constructor only passes the
 * message to the parent, so callers create subclasses instead.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.resources.exceptions.EvvirexRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentRequestAuthenticationException  extends EvvirexRuntimeException{

	private static Logger LOG = LoggerFactory.getLogger(HttpAgentRequestAuthenticationException.class);

	protected HttpAgentRequestAuthenticationException(String message) {
		super(message);
	}
}
