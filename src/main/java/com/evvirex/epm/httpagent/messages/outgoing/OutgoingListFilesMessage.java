/*
 * ListFiles message carrying only the endpoint id, with no payload.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

public class OutgoingListFilesMessage extends OutgoingMessage
{
	public OutgoingListFilesMessage(int epId) {
		super(epId, OutgoingMessageType.ListFiles);
	}

}
