package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;

/**
 * implements Configuration Request Message according to message Decoder of Agent.
 *
 */
public class IncomingConfigurationRequestMessage  extends IncomingMessage {
	/**
	 * Replaced by the value read in the constructor.
	 */
	private int version = -1;
	
	public IncomingConfigurationRequestMessage(InputStream is) throws IOException {
		// The payload is one int.
		setVersion(readInt(is));
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
