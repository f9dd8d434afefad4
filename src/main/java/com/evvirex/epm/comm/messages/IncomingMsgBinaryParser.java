/*
 * Decodes one agent message from a stream. parse reads a single opcode byte, and construct maps it
 * to the message class whose constructor consumes the rest of the payload. The result is then
 * stamped with the supplied arrival timestamp. Tuple, arc-tuple and log-upload messages also
 * receive the agent version and configuration services, which their constructors use while
 * reading. Every failure, whether an unknown opcode, a short stream or an exception while parsing,
 * is logged and turned into a null return, so callers must check for null.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.epm.events.ContextNotFoundException;
import com.evvirex.epm.tcpagent.comm.BufferCollector;
import com.evvirex.epm.tcpagent.comm.BufferStreamer;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingMsgBinaryParser implements IncomingMsgParser
{
	private static Logger LOG = LoggerFactory.getLogger(IncomingMsgBinaryParser.class);

	private AgentConfigurationManager agentConfigurationManager;
	private final MonitorConfigurationService monitorConfigurationService;

	public IncomingMsgBinaryParser(AgentConfigurationManager agentConfigurationManager,
								   MonitorConfigurationService monitorConfigurationService)
	{
		this.agentConfigurationManager = agentConfigurationManager;
		this.monitorConfigurationService = monitorConfigurationService;
	}

	@Override
	public IncomingMessage parse(InputStream is, long timestamp, KnownNames.AGENT_VERSION agentVersion)
	{
		// Declared outside the try so the catch can log which opcode was being handled; it stays 0
		// if reading the opcode itself failed.
		byte opcode = 0;
		try
		{
			// The DataInputStream is used only to read one byte; construct receives the original
			// stream, now positioned just after the opcode.
			DataInputStream dis = new DataInputStream(is);
			opcode = dis.readByte();

			IncomingMessage msg = construct(opcode, is, timestamp, agentVersion);
			// construct returns null only for opcodes it does not recognise.
			if (msg == null)
			{
				LOG.error("received invalid opcode " + opcode);
				return null;
			}
			if (LOG.isDebugEnabled())
			{
				LOG.debug("constructed message of type " + msg.getClass().getName());
			}
			return msg;
		}
		catch (Exception e)
		{
			LOG.error("error while constructing message: opCode [" + opcode + "]", e);
			// After a failure on a BufferCollector stream a clean is attempted; an error while
			// cleaning is only logged, and null is still returned.
			if(is instanceof BufferCollector)
			{
				try
				{
					((BufferStreamer)is).clean();
				}
				catch (IOException cleanException)
				{
					LOG.error("unable to clean BufferStreamer: ", cleanException);
				}
			}
			return null;
		}
	}

	private IncomingMessage construct(byte opcode, InputStream is, long timestamp, KnownNames.AGENT_VERSION agentVersion)
			throws IOException, IncomingAgentTupleMessageBase.TupleMessageException, ContextNotFoundException
	{
		// Stays null for unmatched opcodes, which is how parse detects an invalid opcode.
		IncomingMessage incomingMessage = null;

		// opcode -> message type
		switch (opcode)
		{
			case 68:
				incomingMessage = new IncomingCommandResponseMessage(is);
				break;
			case 76:
				incomingMessage = new IncomingLogMessage(is);
				break;
			case 99:
				incomingMessage = new IncomingChallengeMessage(is);
				break;
			case 114:
				incomingMessage = new IncomingChallengeResponseMessage(is);
				break;
			case 67:
				incomingMessage = new IncomingChallengeSequenceLengthMessage(is);
				break;
			case 77:
				incomingMessage = new IncomingKeepaliveMessage();
				break;
			case 82:
				incomingMessage = new IncomingAgentReportMessage(is);
				break;
			case 116:
				incomingMessage = new IncomingEndpointAttributeMessage(is);
				break;
			case 71:
				incomingMessage = new IncomingConfigurationRequestMessage(is);
				break;
			case 84:
				// Opcodes 84 and 88 build the same class, differing only in the final boolean
				// flag.
				incomingMessage = new IncomingAgentTupleMessage(agentVersion, is, agentConfigurationManager, false);
				break;
			case 120:
				incomingMessage = new IncomingAgentArcTupleMessage(agentVersion, is, agentConfigurationManager, monitorConfigurationService);
				break;
			case 88:
				incomingMessage = new IncomingAgentTupleMessage(agentVersion, is, agentConfigurationManager, true);
				break;
			case 73:
				incomingMessage = new IncomingVersionIdentificationMessage(is);
				break;
			case 98:
				incomingMessage = new IncomingTupleLogUploadMessage(is);
				break;
			case 101:
				incomingMessage = new IncomingConfigurationErrorsMessage(is);
				break;
			case 100:
				incomingMessage = new IncomingPathDisconnectionMessage(is);
				break;
			case 112:
				// Opcode 112 reads progress counters depending on agentVersion; opcode 98 uses
				// IncomingTupleLogUploadMessage, which ignores the agent version.
				incomingMessage = new IncomingLogUploadMessage(agentVersion, is);
				break;
			case 85:
				incomingMessage = new IncomingUnmonitoredUsersMessage(is);
				break;
			case 110:
				incomingMessage = new IncomingFilesListMessage(is);
				break;
			case 86:
				incomingMessage = new IncomingAttributeValueListMessage(is);
				break;
			case 70:
				incomingMessage = new IncomingAgentStopRequestMessage();
				break;
			case 79:
				incomingMessage = new IncomingAgentDisconnectedMessage();
				break;
			case 102:
				incomingMessage = new IncomingAgentPermanentShutdownRequestMessage();
				break;
			case 72:
				incomingMessage = new IncomingUrlRequestMessage();
				break;
			case 75:
				incomingMessage = new IncomingSessionUpdateMessage(is);
				break;
			case 69:
				incomingMessage = new IncomingAgentEventLogMessage(is);
				break;
			// Unknown opcode: nothing is read beyond the opcode byte.
			default:
		}

		if (incomingMessage != null)
		{
			// Replaces the clock time each constructor took with the timestamp handed to parse.
			incomingMessage.setTimestamp(timestamp);
		}

		return incomingMessage;
	}
}
