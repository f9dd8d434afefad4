package com.evvirex.epm.comm.messages;

import java.io.IOException;

/** Message carrying a length-prefixed EPM list to the tcp-agent. */
public class OutgoingEPMListMessage extends OutgoingMessage {



	/**
	 * list must not be null; an empty list sends a zero prefix.
	 */
	public OutgoingEPMListMessage(int epid, byte[] list) throws IOException {
		super((byte) 117, epid);
		writeLengthPrefix(list.length);
		dos.write(list);

	}
}
