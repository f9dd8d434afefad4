/*
 * Looks up the MessageParser registered for an incoming message type in the map supplied at
 * construction.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParsersFactory {
	
	private static Logger LOG = LoggerFactory.getLogger(ParsersFactory.class);
	
	/**
	 * Keyed by message type and used as given; nothing here copies it or checks it for null.
	 */
	Map<IncomingMessageType, MessageParser<IncomingMessage>> parsers;

	public ParsersFactory(Map<IncomingMessageType, MessageParser<IncomingMessage>> parsers) {
		this.parsers = parsers;
	}
	
	public MessageParser<IncomingMessage> getParser(IncomingMessageType messageType) {
		MessageParser<IncomingMessage> parser = parsers.get(messageType);
		// An unregistered type fails with ParserException instead of returning null, so callers
		// never get a null parser.
		if ( parser == null) {
			throw new ParserException("failed to find message parser for messageType:" + messageType);
		}
		return parser;
	}
}
