/*
 * Base outgoing message holding the endpoint id and the type; subclasses fix the type in their
 * constructors and add payload fields.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMessage
{
	private static Logger LOG = LoggerFactory.getLogger(OutgoingMessage.class);

	private OutgoingMessageType messageType;

	private int epId;

	public OutgoingMessage (int epId, OutgoingMessageType messageType)
	{
		this.messageType = messageType;
		this.epId = epId;
	}

	public int getEpId()
	{
		return epId;
	}

	public OutgoingMessageType getMessageType ()
	{
		return messageType;
	}

	/**
	 * Most subclasses append this text after their own fields in toString.
	 */
	@Override
	public String toString ()
	{
		return "OutgoingMessage{" +
				"messageType=" + messageType +
				", epId=" + epId +
				"} ";
	}
}
