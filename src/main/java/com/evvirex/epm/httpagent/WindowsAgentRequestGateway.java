/*
 * Servlet entry point for Windows agents on the /Httpagent/ URLs, which add UnmonitoredUsers,
 * FileUpload and FilesList to the set the Mac gateway serves. It plugs the binary outgoing
 * serializer and the Windows parser factory bean names into AgentRequestGateway, and takes the
 * message type from the path segment after the prefix.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessageType;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessageSerializer;
import com.evvirex.webappcore.restapi.RestConsumer;
import com.evvirex.webappcore.restapi.ServletDescription;

import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1024 * 1024 * 10 is 10,485,760 bytes; uploaded parts larger than this are written to disk rather
 * than kept in memory.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 10)
@WebServlet(name = "HttpWindowsAgentRequestServlet", urlPatterns = {"/Httpagent/RegisterAgent",
        "/Httpagent/GetConfiguration", "/Httpagent/Report", "/Httpagent/Tuple", "/Httpagent/UnmonitoredUsers", "/Httpagent/KeepAlive",
        "/Httpagent/DisableAgent", "/Httpagent/StopAgent", "/Httpagent/ConfigurationStatus", "/Httpagent/RegisterSession",
        "/Httpagent/SessionDisconnect", "/Httpagent/AgentDown", "/Httpagent/LogUpload", "/Httpagent/EventLog", "/Httpagent/FileUpload",
		"/Httpagent/FilesList"})
@ServletDescription(consumer = RestConsumer.Agent, description = "Agent reporting")
public class WindowsAgentRequestGateway extends AgentRequestGateway {

    private static final Logger logger = LoggerFactory.getLogger(WindowsAgentRequestGateway.class);

    // Length of "/Httpagent/", which is 11.
    static final int HTTP_AGENT_URI_PREFIX_LEN = "/Httpagent/".length();
	private Map<OutgoingMessageType, OutgoingMessageSerializer> outgoingMessageSerializers;

    @Override
    public void init() throws ServletException {
        logger.info("Starting web servlet {}", getClass().getName());
    }

    @Override
    protected String getOutgoingMessagesSerializerBeanName() {
        return "outgoingMessagesBinarySerializer";
    }

    @Override
    protected IncomingMessageType getMessageType(HttpServletRequest request) {
        // With an empty context path and URI "/Httpagent/FilesList", the substring starts at 0 +
        // 11, giving "FilesList"; an unmatched name makes valueOf throw IllegalArgumentException.
        return IncomingMessageType.valueOf(request.getRequestURI().substring(request.getContextPath().length() + HTTP_AGENT_URI_PREFIX_LEN));
    }

	@Override
	protected String getIncomingMessageParserFactoryBeanName() {
		return "incomingWindowsAgentMessageParserFactory";
	}
}
