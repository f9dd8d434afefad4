/*
 * Routes a payload received from an HTTP agent according to the agent's platform. Windows agent
 * payloads are parsed as binary messages and handed to the incoming message consumer with the
 * agent context attached. For other agents, only Report and Tuple payloads go on: they are decoded
 * as UTF-8 text and passed to the DA component together with a view of the endpoint. Any exception
 * is logged and swallowed, and the context's current state is returned.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;
import com.evvirex.epm.httpagent.messages.incoming.builders.WindowsAgentBinaryMessageParser;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DaRawEvents;
import com.evvirex.mdg.jda.ReportingEndpointContext;
import com.evvirex.wellknownplaces.DeviceType;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectMessageToEventQueue implements Action<HttpAgentContext,HttpAgentContextState,IncomingEndpointMessage>{

    private static Logger LOG = LoggerFactory.getLogger(InjectMessageToEventQueue.class);
    private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser ;
    private IncomingMessageConsumer incomingMessageConsumer;
    private DA javaDA;

    public InjectMessageToEventQueue(WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser, IncomingMessageConsumer incomingMessageConsumer , DA javaDA) {
        this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
        this.incomingMessageConsumer = incomingMessageConsumer;
        this.javaDA = javaDA;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, IncomingEndpointMessage message) {
        LOG.trace("Enter execute()::  msg[{}]",message);

        // Catching Exception keeps a payload that fails to parse or decode from leaving the
        // action; that message is dropped after logging.
        try {
            // Any agent that is not a Windows agent takes the Mac path.
            if (context.getAgentVersion().isWindowsAgent()) {
                processWindowsAgentMessage(context, message);
            } else {
                processMacAgentMessage(context, message);
            }
        } catch (Exception e)
        {
            LOG.error("fail to handle message["+message+"] for context["+context+"]",e);
        }

        HttpAgentContextState state = context.getState();
        LOG.trace("Exit execute():: {}",state);
        return state;
    }

    private void processMacAgentMessage(final HttpAgentContext context , IncomingEndpointMessage message) throws UnsupportedEncodingException {

        // All other message types are dropped silently on this path.
        boolean shouldSendMsgToDA = IncomingMessageType.Report.equals(message.getMessageType()) ||
                                    IncomingMessageType.Tuple.equals(message.getMessageType());

        if (shouldSendMsgToDA)
        {
            // Each getter reads through to the agent context when it is called, so it returns the
            // context's values at call time, not at creation.
            ReportingEndpointContext endpointContext = new ReportingEndpointContext() {
                @Override
                public int getEpID() {
                    return context.getEpID();
                }

                @Override
                public int getAccountId() {
                    return context.getAccountId();
                }

                @Override
                public DeviceType getDeviceType() {
                    return context.getEndpointTypeDescriptor().getEndPointType().getDeviceType(false);
                }
            };

            // The payload bytes are decoded as UTF-8; only the text is supplied, and the other
            // three constructor arguments are null.
            javaDA.processEndpointEvents(endpointContext, new DaRawEvents(new String(message.getMessagePayload().toByteArray(), "UTF-8"), null, null, null));
        }

    }

    private void processWindowsAgentMessage(HttpAgentContext context ,IncomingEndpointMessage message) {
        IncomingMessage incomingMessage =
            windowsAgentBinaryMessageParser.parseMessageData(message.getMessagePayload(), context.getAgentVersion());
        // The context is attached before the handoff, so the message carries it when the consumer
        // receives it.
        incomingMessage.setReportingComponentContext(context);
        incomingMessageConsumer.handleMessage(incomingMessage);
    }
}
