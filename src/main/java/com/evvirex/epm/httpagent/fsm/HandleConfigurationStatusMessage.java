/*
 * Decodes a configuration status report sent by the agent and logs its result; the context and its
 * state are left unchanged. The binary payload is parsed by WindowsAgentBinaryMessageParser, using
 * the context's agent version, and the result is treated as an IncomingConfigurationErrorsMessage.
 * The error list is logged at debug level on success and at warn level otherwise.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.comm.messages.IncomingConfigurationErrorsMessage;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.messages.incoming.ConfigurationStatusMessage;
import com.evvirex.epm.httpagent.messages.incoming.builders.WindowsAgentBinaryMessageParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleConfigurationStatusMessage implements Action<HttpAgentContext,HttpAgentContextState,ConfigurationStatusMessage> {

    private static Logger LOG = LoggerFactory.getLogger(HandleConfigurationStatusMessage.class);

    private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser;


    public HandleConfigurationStatusMessage(WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser) {
        this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, ConfigurationStatusMessage event) {
        LOG.trace("Enter execute()::");
        // The state is captured before parsing and returned on every path, including a parse
        // failure, so a bad report never moves the machine.
        HttpAgentContextState state = context.getState();

        try {
            // The agent version is passed so the parser can decode the payload layout for that
            // agent; a result of another message type throws a ClassCastException, which the catch
            // below logs.
            IncomingConfigurationErrorsMessage incomingMessage = (IncomingConfigurationErrorsMessage)windowsAgentBinaryMessageParser.parseMessageData(event.getMessagePayload(),context.getAgentVersion());
            // Boolean.TRUE.equals also treats a null success flag as a failure, so that case is
            // logged at warn level instead of throwing.
            if (Boolean.TRUE.equals(incomingMessage.isSuccessful())) {
                LOG.debug("ConfigurationStatus send from agent:[{}]",incomingMessage.getErrors());
            } else {
                LOG.warn("ConfigurationStatus send from agent:[{}]",incomingMessage.getErrors());
            }

        } catch (Exception e) {
            LOG.error("error while parsing message",e);
        }

        LOG.trace("Exit execute()::{}", state);
        return state;
    }
}
