/*
 * Token reply carrying a single string.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

public class OutgoingTokenMessage extends OutgoingMessage
{
	private String token;

	public OutgoingTokenMessage (String token)
	{
		// Endpoint id is fixed at 0, so this message is not tied to any endpoint.
		super(0, OutgoingMessageType.ResponseToken);
		this.token = token;
	}

	public String getToken ()
	{
		return token;
	}

	@Override
	public String toString ()
	{
		return "OutgoingTokenMessage{" +
				"token='" + token + '\'' +
				"} " + super.toString();
	}
}
