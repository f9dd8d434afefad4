/*
 * Adapts IncomingMessageData to the stream-based IncomingMsgParser. It opens the data as one
 * stream, drops a fixed prefix, and parses the rest for the given agent version, stamped with the
 * current time in milliseconds. A null result is turned into ParserException, so callers always
 * get a message or an exception.
 */
package com.evvirex.epm.httpagent.messages.incoming.builders;

import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.comm.messages.IncomingMsgParser;
import com.evvirex.epm.httpagent.messages.incoming.parsers.IncomingMessageData;
import com.evvirex.epm.httpagent.messages.incoming.parsers.ParserException;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert the incoming binary raw message to {@link IncomingMessage} instance
 * by utilize the IncomingMsgParser logic
 */
public class WindowsAgentBinaryMessageParser {
	private static Logger LOG = LoggerFactory.getLogger(WindowsAgentBinaryMessageParser.class);

	/**
	 * Does the actual decoding; this class only prepares the stream and checks the result.
	 */
	private IncomingMsgParser incomingMsgParser;

	public WindowsAgentBinaryMessageParser(IncomingMsgParser incomingMsgParser) {
		this.incomingMsgParser = incomingMsgParser;
	}

	public IncomingMessage parseMessageData(IncomingMessageData msgData, KnownNames.AGENT_VERSION agent_version) {
		LOG.trace("Enter parseMessageData():: [{}]", agent_version);
		IncomingMessage message = null;
		InputStream is = msgData.toInputStream();
		try {
			// skip the leading 4 bytes before the message body
			is.skip(4);
		} catch (IOException e) {
			throw new ParserException("failed to parse message data", e);
		}
		// Each call passes its own System.currentTimeMillis value, taken after the prefix is
		// skipped.
		message = incomingMsgParser.parse(is, System.currentTimeMillis(), agent_version);
		// closeQuietly discards any IOException raised while closing.
		IOUtils.closeQuietly(is);

		// A null result counts as failure; the exception text points to the error log for the
		// cause.
		if (message == null) {
			throw new ParserException("failed to parse message data, message is null " + "pls check error log for exact reason");
		}

		LOG.trace("Exit parseMessageData():: {}", message);
		return message;
	}
}
