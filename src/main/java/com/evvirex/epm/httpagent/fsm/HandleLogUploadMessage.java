/*
 * Receives a log file uploaded by an agent. The binary payload is decoded through
 * WindowsAgentBinaryMessageParser using the context's agent version. The result is tagged with the
 * reporting context and handed to LogCollectionHandler under the endpoint id. Both collaborators
 * are injected through setters, so both must be set before execute is called. Any failure is
 * caught and logged, and the context state never changes.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.LogCollectionHandler;
import com.evvirex.epm.httpagent.messages.incoming.LogUploadMessage;
import com.evvirex.epm.httpagent.messages.incoming.builders.WindowsAgentBinaryMessageParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleLogUploadMessage implements Action<HttpAgentContext,HttpAgentContextState,LogUploadMessage> {

    private static Logger LOG = LoggerFactory.getLogger(HandleLogUploadMessage.class);

    private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser;
    private LogCollectionHandler logCollectionHandler;

    /**
     * Setter injection only; there is no constructor argument, so this must be called before the
     * first execute.
     */
    public void setBinaryMsgParser(WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser) {
        this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
    }

    /**
     * Must be set before execute; if it is missing, the resulting exception is caught by execute
     * and the upload is dropped.
     */
    public void setLogCollectionHandler(LogCollectionHandler logCollectionHandler) {
        this.logCollectionHandler = logCollectionHandler;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, LogUploadMessage message) {
        LOG.trace("Enter execute()::");

        try {
            // The cast assumes the parser yields an IncomingLogUploadMessage for this payload;
            // another type ends in the catch below.
            IncomingLogUploadMessage logUploadMessage = (IncomingLogUploadMessage) windowsAgentBinaryMessageParser.parseMessageData(message.getMessagePayload(),context.getAgentVersion());
            // The context is attached before delivery so the log handler can tell which agent
            // reported the file.
            logUploadMessage.setReportingComponentContext(context);
            logCollectionHandler.receiveLogFile(context.getEpID(), logUploadMessage);
        } catch (Exception e) {
            LOG.error("error in handling log upload for context::"+context,e);
        }

        // The state is returned unchanged whether delivery succeeded or failed.
        return context.getState();
    }

}
