/*
 * Contract for turning a raw agent input stream into an IncomingMessage, given its arrival
 * timestamp and the agent version.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.InputStream;

public interface IncomingMsgParser
{
	int MSG_SIZE_LENGTH = 4;

	IncomingMessage parse(InputStream is, long timestamp, KnownNames.AGENT_VERSION agentVersion);

}
