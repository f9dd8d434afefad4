/*
 * Contract for turning an HttpServletRequest into a typed incoming message. T is bounded by the
 * raw IncomingMessage type, hence the rawtypes suppression.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("rawtypes")
public interface MessageParser <T extends IncomingMessage> {
	
	public T parse(HttpServletRequest request);
}
