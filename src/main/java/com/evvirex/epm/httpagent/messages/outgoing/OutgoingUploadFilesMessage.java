/*
 * UploadFiles reply carrying the files list taken from the pending upload event.
 */
package com.evvirex.epm.httpagent.messages.outgoing;

import com.evvirex.common.messages.data.FilesListMessage;

public class OutgoingUploadFilesMessage extends OutgoingMessage
{
	private FilesListMessage filesListMessage;

	public FilesListMessage getFilesListMessage() {
		return filesListMessage;
	}

	public OutgoingUploadFilesMessage(int epId, FilesListMessage filesListMessage) {

		super(epId, OutgoingMessageType.UploadFiles);
		this.filesListMessage = filesListMessage;
	}

	@Override
	public String toString() {
		// Unlike its siblings, this omits super.toString, so the type and endpoint id do not
		// appear.
		return "OutgoingUploadFilesMessage{" +
				"filesListMessage=" + filesListMessage +
				'}';
	}
}
