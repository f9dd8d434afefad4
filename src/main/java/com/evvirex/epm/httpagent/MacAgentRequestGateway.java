/*
 * Servlet entry point for macOS agents on the /MacAgent/ URLs. It plugs the XML outgoing
 * serializer and the Mac parser factory bean names into AgentRequestGateway, and takes the message
 * type from the path segment after the prefix.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;
import com.evvirex.webappcore.restapi.RestConsumer;
import com.evvirex.webappcore.restapi.ServletDescription;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 1024 * 1024 * 10 is 10,485,760 bytes; uploaded parts larger than this are written to disk rather
 * than kept in memory.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 10)
@WebServlet(name = "HttpMacAgentRequestServlet", urlPatterns = {"/MacAgent/RegisterAgent",
        "/MacAgent/GetConfiguration", "/MacAgent/Report", "/MacAgent/Tuple", "/MacAgent/KeepAlive",
        "/MacAgent/DisableAgent", "/MacAgent/StopAgent", "/MacAgent/ConfigurationStatus", "/MacAgent/RegisterSession",
        "/MacAgent/SessionDisconnect", "/MacAgent/AgentDown", "/MacAgent/LogUpload", "/MacAgent/EventLog"})
@ServletDescription(consumer = RestConsumer.Agent, description = "Agent reporting")
public class MacAgentRequestGateway extends AgentRequestGateway {
    private static final Logger logger = LoggerFactory.getLogger(MacAgentRequestGateway.class);

    // Length of "/MacAgent/", which is 10.
    static final int HTTP_AGENT_URI_PREFIX_LEN = "/MacAgent/".length();

    @Override
    public void init() throws ServletException {
        logger.info("Starting web servlet {}", getClass().getName());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET requests are handled exactly like POST requests.
        super.doPost(req, resp);
    }

    @Override
    protected String getOutgoingMessagesSerializerBeanName() {
        return "outgoingMessagesXMLSerializer";
    }

    @Override
    protected String getIncomingMessageParserFactoryBeanName() {
        return "incomingMacAgentMessageParserFactory";
    }

    @Override
    protected IncomingMessageType getMessageType(HttpServletRequest request) {
        // For context "/epm" and URI "/epm/MacAgent/KeepAlive", the substring starts at 4 + 10 =
        // 14, giving "KeepAlive"; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        return IncomingMessageType.valueOf(request.getRequestURI().substring(request.getContextPath().length() + HTTP_AGENT_URI_PREFIX_LEN));
    }

}
