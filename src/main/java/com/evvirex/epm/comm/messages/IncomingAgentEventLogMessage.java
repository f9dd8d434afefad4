package com.evvirex.epm.comm.messages;

import com.evvirex.common.messages.epmservices.OriginalAgentEventLogMessage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IncomingAgentEventLogMessage extends IncomingMessage {
	
	private OriginalAgentEventLogMessage message;
	
	public IncomingAgentEventLogMessage(InputStream is) throws IOException {

		message = new OriginalAgentEventLogMessage();

		// this frame only: once its last byte is read, the stream goes on to the next frame
		byte[] frame = new byte[is.available()];
		new DataInputStream(is).readFully(frame);
		is = new ByteArrayInputStream(frame);
		
		message.setTimestamp(readLong(is)); // timestamp
		message.setPathId(readInt(is)); // path id
		message.setEventType(readInt(is)); // event type

		// read strings 
		while (is.available() > 0) {
			message.getParameters().add(readLPString(is));
		}
	}
	
	public OriginalAgentEventLogMessage getMessage(){
		return message;
	}
 }
