/*
 * Waits for the agent to acknowledge the configurations sent to it, counting how many are still
 * pending. The count starts at one, for the configuration sent before this state was entered. Each
 * newer configuration that arrives meanwhile is sent and adds one; each successful acknowledgement
 * removes one. At zero, the last sent parameters become the active ones, an AgentConnectedEvent is
 * raised and the machine moves to ConnectionEstablishedState. Reports, tuples, session updates and
 * log entries are dropped, log uploads are handled in place, and other events go to the shared
 * control handler.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.epm.comm.messages.IncomingAgentDisconnectedMessage;
import com.evvirex.epm.comm.messages.IncomingConfigurationErrorsMessage;
import com.evvirex.epm.comm.messages.IncomingLogMessage;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.IncomingSessionUpdateMessage;
import com.evvirex.epm.comm.messages.IncomingTupleMessage;
import com.evvirex.epm.comm.messages.OutgoingConfigurationMessage;
import com.evvirex.epm.events.AgentConnectedEvent;
import com.evvirex.epm.events.EpConfigurationReadyEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.tcpagent.TcpAgentContext;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class AwaitingConfigurationErrorsState extends State
{
    private static final Logger logger = LoggerFactory.getLogger(AwaitingConfigurationErrorsState.class);
    /**
     * Never below one while this state is current, because reaching zero leaves the state.
     */
    private int numberOfPendingConfigurations = 1;

    public AwaitingConfigurationErrorsState(TcpAgentContext agentContext)
    {
        super(agentContext);
    }
        
    public State event(Object msg) throws StateMachineException, IOException
    {
        TcpAgentContext context = agentContext.get();
        if (context == null) /* Agent been disconnected */
            return null;

        if(msg instanceof IncomingConfigurationErrorsMessage)
        {
            IncomingConfigurationErrorsMessage response = (IncomingConfigurationErrorsMessage)msg;
            // Boolean.TRUE.equals counts a null result as failure. Any failure returns null and
            // leaves the pending count unchanged.
            boolean agentParsedConfiguration = Boolean.TRUE.equals(response.isSuccessful());
            if (!agentParsedConfiguration) {
                return null;
            }
            numberOfPendingConfigurations--;
            if (numberOfPendingConfigurations == 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("IncomingConfigurationErrorsMessage without errors. no more pending configurations. configId before: " + context.getConfigId() + ", configId after: " + context.getSentConfigParams().getConfigId());
                }
                // The last configuration sent wins. With two pending, the first acknowledgement
                // takes the count from 2 to 1 and the state stays; the second takes it to 0 and
                // adopts the sent parameters, which by then hold the newer configuration.
                context.setConfigParams(context.getSentConfigParams());
                context.setConfigId(context.getConfigParams().getConfigId());
                
                context.getEndpointManager().getEventManager().handle(new AgentConnectedEvent(context));
                
                // agent connected, and configured now the agent must be ready for use
                return new ConnectionEstablishedState(context);
            } else {
                logger.info("IncomingConfigurationErrorsMessage without errors. There are still " + numberOfPendingConfigurations + " pending configurations to be acked from agent.");
                return this;
            }
        }
        else if (msg instanceof EpConfigurationReadyEvent) {
            EpConfigurationReadyEvent event = (EpConfigurationReadyEvent) msg;
            WindowsEpConfigParams epConfigParams = event.getEpConfigParams();
            // Skips a configuration whose version is lower than the active or the last sent one;
            // an equal version is still sent. If 5 was sent, an incoming 4 is ignored, while 5 or
            // 6 is sent and adds one pending. Since && binds tighter than ||, each null check
            // guards only its own comparison.
            if (context.getConfigParams() != null && context.getConfigParams().getAgentConfigVersion() > epConfigParams.getAgentConfigVersion() ||
                    context.getSentConfigParams() != null && context.getSentConfigParams().getAgentConfigVersion() > epConfigParams.getAgentConfigVersion()) {
                logger.info("AgentConfigVersion with bigger version already sent. ignoring this one. configParamsAgentConfigVersion: " + epConfigParams.getAgentConfigVersion());
            } else {
                numberOfPendingConfigurations++;
                logger.info("sending new configuration to EP: " + event.toString() + ". Number of pending configurations: " + numberOfPendingConfigurations);
                // send the configuration to the client
                OutgoingConfigurationMessage cmsg = new OutgoingConfigurationMessage(context.getLocalAgentID(), event.getConfigBytes(), epConfigParams.getConfigId(), event.getEnabledMonitorConfiguration(), event.getEnabledMonitorConfigId(), context.getAgentVersion());
                context.getEndpointManager().getOutgoingMessageQueue().add(cmsg);
                // Recorded after queueing, so these parameters are the ones adopted when the count
                // reaches zero.
                context.setSentConfigParams(epConfigParams);
            }
            return this; // stay on the same state
        }
            else if(msg instanceof IncomingReportMessage)
        {
            if (logger.isDebugEnabled())
                logger.debug("ignoring report while in AwaitingConfigurationErrorsState state");
            return this;
        }
        else if(msg instanceof IncomingTupleMessage)
        {
            if (logger.isDebugEnabled())
                logger.debug("ignoring tuple while in AwaitingConfigurationErrorsState state");
            return this;
        }
        else if(msg instanceof IncomingSessionUpdateMessage)
        {
            if (logger.isDebugEnabled())
                logger.debug("ignoring IncomingSessionUpdateMessage while in AwaitingConfigurationErrorsState state");
            return this;
        }
          else if (msg instanceof IncomingLogMessage) {
              if (logger.isDebugEnabled())
                  logger.debug("ignoring log entry while in AwaitingConfigurationErrorsState state");
              return this;
          }
          else if(msg instanceof IncomingAgentDisconnectedMessage) {
              logger.info("recieved an agent disconnection notification");
              // A disconnect notice drops back to the comm-level state and abandons the pending
              // acknowledgements.
              return new CommConnectionEstablishedState(context);
          }
          // handle log upload message, stay on the same state
          else if (msg instanceof IncomingLogUploadMessage) {
              handleLogUploadMessage(msg, context);
              return this;
          }
        else if (msg instanceof Event)
        {
            // control message
            try
            {
                // Control events go to the base class handler. If it throws StateMachineException,
                // the event falls through and is reported as illegal for this state.
                return handleAgentControlMessage((Event) msg, context, logger);
            }
            catch (StateMachineException e)
            {
                // fall through
            }
        }
        
        throw new IllegalMessageException(this, msg);
    }

    private boolean wasSuccessful(IncomingConfigurationErrorsMessage response) {
        String message = response.getErrors();

        XPath xpath = XPathFactory.newInstance().newXPath();
        String attr = null;
        try {
            attr = (String) xpath.evaluate("//@fatalErrorOccured", new InputSource(new StringReader(message)) ,XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            logger.error("error parsing configuration errors string from Agent, the string is:\n" + message + "\n", e);
            return false;
        }
        boolean isSuccessful = "false".equalsIgnoreCase(attr);
        if (isSuccessful) {
            if (logger.isDebugEnabled()) {
                logger.debug("Configuration errors encountered by Agent: " + message);
            }
        } else {
            logger.warn("Configuration errors encountered by Agent: " + message);
        }

        return isSuccessful;
    }
}
