/*
 * Serves handshake attribute metadata to agents, and GET and POST behave the same. The request URI
 * picks the format. A URI containing "Mac" gets the configurator's Mac bytes written raw, and any
 * other URI gets the Windows metadata wrapped in a precondition attribute list message and
 * binary-encoded. Collaborators are fetched from the shared Spring factory "epmApplicationContext"
 * on first use. Each request's handling time goes to the agent stats accumulator.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.comm.messages.OutgoingPrecondAttributeListMessage;
import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.core.Configurator;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.binary.BinaryMessageEncoder;
import com.evvirex.webappcore.restapi.RestConsumer;
import com.evvirex.webappcore.restapi.ServletDescription;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

@MultipartConfig
@WebServlet(name = "AgentMetadataServlet", urlPatterns = {"/MacAgent/GetHandshakeAttributes", "/Httpagent/GetHandshakeAttributes"})
@ServletDescription(consumer = RestConsumer.Agent, description = "Windows/Mac agent reporting")
public class AgentMetadataServlet extends HttpServlet {
    private final static Logger logger = LoggerFactory.getLogger(AgentMetadataServlet.class);

    // Stays null until getConfiguration first fetches it, because init does not load
    // collaborators.
    private Configurator configuration;
    private AgentRequestsStatsAccumulator agentStatsAccumulator;

    @Override
    public void init() {
        logger.info("Starting web servlet {}", getClass().getName());
    }

    // Looks up the shared bean factory on every call. The getters below cache the beans they
    // fetch, so later requests skip this lookup.
    private BeanFactory getBeanFactory() {
        return ContextSingletonBeanFactoryLocator
                .getInstance()
                .useBeanFactory("epmApplicationContext")
                .getFactory();
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // GET is delegated to POST, so both methods return the same metadata.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        // The match is case-sensitive and checks the whole URI. "/MacAgent/GetHandshakeAttributes"
        // takes the Mac branch and "/Httpagent/GetHandshakeAttributes" takes the Windows branch.
        boolean isMacAgent = request.getRequestURI().contains("Mac");
        ServletOutputStream outputStream = response.getOutputStream();
        if (isMacAgent) {
            outputStream.write(getConfiguration().getMacAgentHandshakeAttributesMetadata());
        } else {
            // The Windows payload goes through the binary message encoder inside a precondition
            // attribute list message built with 0 as its first argument.
            OutgoingPrecondAttributeListMessage message = new OutgoingPrecondAttributeListMessage(0, getConfiguration().getWindowsAgentHandshakeAttributesMetadata());
            BinaryMessageEncoder.encodeMessage(message, outputStream);
        }
        response.setStatus(HttpServletResponse.SC_OK);
        // Records the time from startTime to now under the fixed name "GetHandshakeAttributes". If
        // writing the body throws, this line is skipped and nothing is recorded.
        getAgentStatsAccumulator().reportAgentRequestProcessTime("GetHandshakeAttributes", startTime);
    }

    private AgentRequestsStatsAccumulator getAgentStatsAccumulator() {
        if (agentStatsAccumulator == null) {
            agentStatsAccumulator = getBeanFactory().getBean("httpAgentStatAccumulator", AgentRequestsStatsAccumulator.class);
        }

        return agentStatsAccumulator;
    }

    private Configurator getConfiguration() {
        if (configuration == null) {
            configuration = getBeanFactory().getBean("epmConfigurator", Configurator.class);
        }

        return configuration;
    }
}
