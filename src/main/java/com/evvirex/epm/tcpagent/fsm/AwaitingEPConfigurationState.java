/*
 * Waits for the endpoint's configuration to become ready, then sends it to the agent, records it
 * as sent and moves to AwaitingConfigurationErrorsState to wait for the acknowledgement. Until
 * then, reports, log entries and configuration requests from the agent are ignored, and log
 * uploads are handled without leaving the state. A disconnect notice falls back to
 * CommConnectionEstablishedState. Other events go to the shared control handler; anything it
 * rejects, and any other message, raises IllegalMessageException.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.epm.comm.messages.IncomingAgentDisconnectedMessage;
import com.evvirex.epm.comm.messages.IncomingConfigurationRequestMessage;
import com.evvirex.epm.comm.messages.IncomingLogMessage;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.OutgoingConfigurationMessage;
import com.evvirex.epm.events.EpConfigurationReadyEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.tcpagent.TcpAgentContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwaitingEPConfigurationState extends State
{
    private static final Logger logger = LoggerFactory.getLogger(AwaitingEPConfigurationState.class);

    public AwaitingEPConfigurationState(TcpAgentContext agentContext)
    {
        super(agentContext);
    }
        
    public State event(Object msg) throws StateMachineException, IOException
    {
        // With an empty context reference nothing is sent, and null is returned.
        TcpAgentContext context = agentContext.get();
        if (context == null) /* Agent been disconnected */
            return null;
        
        if(msg instanceof EpConfigurationReadyEvent)
        {
            EpConfigurationReadyEvent event = (EpConfigurationReadyEvent)msg;
            logger.info("sending new configuration to EP: " + context.getStringizedID() + "," + event.toString());
            // send the configuration to the client
            OutgoingConfigurationMessage cmsg = new OutgoingConfigurationMessage(context.getLocalAgentID(), event.getConfigBytes(), event.getEpConfigParams().getConfigId(), event.getEnabledMonitorConfiguration(), event.getEnabledMonitorConfigId(), context.getAgentVersion());
            context.getEndpointManager().getOutgoingMessageQueue().add(cmsg);
            // The next state adopts these recorded parameters as active once the agent
            // acknowledges them. It starts with one pending acknowledgement, for this message.
            context.setSentConfigParams(event.getEpConfigParams());
            return new AwaitingConfigurationErrorsState(context);
        }
        else if(msg instanceof IncomingAgentDisconnectedMessage) {
            logger.info("recieved an agent disconnection notification");
            return new CommConnectionEstablishedState(context);
        }
        else if(msg instanceof IncomingReportMessage)
        {
            if (logger.isDebugEnabled())
                logger.debug("ignoring report while in AwaitingEPConfigurationState state");
            return this; // ignore
        }
        else if (msg instanceof IncomingLogMessage) {
            if (logger.isDebugEnabled())
                logger.debug("ignoring log entry while in AwaitingEPConfigurationState state");
            return this; // ignore
        }
        // handle log upload message, stay on the same state
        else if (msg instanceof IncomingLogUploadMessage) {
            handleLogUploadMessage(msg, context);
            return this;
        }
        else if(msg instanceof IncomingConfigurationRequestMessage)
        {
            if (logger.isDebugEnabled())
                logger.debug("ignoring IncomingConfigurationRequestMessage while in AwaitingEPConfigurationState state");
            return this; // ignore
        }
        else if (msg instanceof Event)
        {
            // control message
            try
            {
                // The shared handler deals with control events. If it throws
                // StateMachineException, execution falls through to the illegal-message exception
                // below.
                return handleAgentControlMessage((Event) msg, context, logger);
            }
            catch (StateMachineException e)
            {
                // fall through
            }
        }

        throw new IllegalMessageException(this, msg);
    }
}
