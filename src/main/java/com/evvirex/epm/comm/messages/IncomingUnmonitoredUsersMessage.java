/*
 * Decodes a JSON payload from the agent into UnmonitoredUsersMessages, using a Jackson
 * ObjectMapper shared by all instances.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.messages.data.UnmonitoredUsersMessages;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingUnmonitoredUsersMessage extends IncomingMessage
{
	private static Logger logger = LoggerFactory.getLogger(IncomingUnmonitoredUsersMessage.class);
	/**
	 * An ObjectMapper is thread-safe once configured, so one static instance serves every message.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private UnmonitoredUsersMessages unmonitoredUsersMessages;

    public IncomingUnmonitoredUsersMessage(InputStream is) throws IOException
    {
        readMessage(is);
    }

	public UnmonitoredUsersMessages getUnmonitoredUsersMessages() {
		return unmonitoredUsersMessages;
	}

	private void readMessage(InputStream is) throws IOException
	{
		// The stream carries an extra four-byte value before the string's own length prefix. It is
		// read and discarded so that the string read starts at the right place.
		this.readLengthPrefix(is); //length not in use.
		String message = this.readLPString(is);
		try
		{
			this.unmonitoredUsersMessages = MAPPER.readValue(message, UnmonitoredUsersMessages.class);
		}
		catch (IOException e)
		{
			logger.error("failed to parse message [{}] with exception [{}]", message, e.getMessage());
			// Rethrown after logging, so the parser's catch turns the failure into a null message.
			throw e;
		}
	}
}
