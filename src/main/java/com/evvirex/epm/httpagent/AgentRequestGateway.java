/*
 * Base servlet for agent HTTP requests. It checks the "account" parameter, parses the request into
 * an incoming message, passes that to the shared message handler, and serializes the resulting
 * outgoing messages into the response. Subclasses choose the message type for each request and the
 * bean names of the parser factory and the serializer, so one flow serves several formats.
 * Failures map to status codes: 403 for an unknown account, 401 for an authentication exception,
 * and 500 with the error text as body for anything else. Beans are fetched lazily from the
 * "epmApplicationContext" Spring factory.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessageType;
import com.evvirex.epm.httpagent.messages.incoming.parsers.MessageParser;
import com.evvirex.epm.httpagent.messages.incoming.parsers.ParsersFactory;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessage;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingMessageType;
import com.evvirex.epm.httpagent.messages.outgoing.OutgoingTokenMessage;
import com.evvirex.epm.httpagent.messages.outgoing.serializers.OutgoingMessagesSerializer;
import com.evvirex.webappcore.utils.ServletUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

public abstract class AgentRequestGateway extends HttpServlet
{
	private static Logger LOG = LoggerFactory.getLogger(AgentRequestGateway.class);
	/**
	 * Each collaborator stays null until its getter first fetches it. The parser factory and the
	 * serializer are looked up by names the subclass supplies.
	 */
	private ParsersFactory parsersFactory;
	private IncomingMessageHandler incomingMessageHandler;
	private AgentRequestsStatsAccumulator agentStatsAccumulator;
	private OutgoingMessagesSerializer outgoingMessagesSerializer;
	private AccountIdentificationService accountIdentificationService;

	@Override
	public void init() throws ServletException
	{
	}

	private BeanFactory getSpringFactory()
	{
		return ContextSingletonBeanFactoryLocator
				.getInstance()
				.useBeanFactory("epmApplicationContext")
				.getFactory();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doPost(req, resp);
	}

	@Override
	@SuppressWarnings("all")
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The guard skips building the request dump string when trace logging is off.
		if (LOG.isTraceEnabled())
		{
			LOG.trace("Enter doPost()::request [{}]", ServletUtils.toString(request));
		}

		long startTime = System.currentTimeMillis();
		try
		{
			String accountKey = getAccountKey(request);

			// Only a validated account key reaches parsing. A missing "account" parameter hands a
			// null key to the validator.
			if (getAccountIdentificationService().validateAccountKey(accountKey))
			{
				OutgoingMessages outgoingMessages = handleRequest(request);
				// The serializer writes the body and reports which content type it used, and the
				// header is set from that afterwards.
				OutgoingMessagesSerializer.ContentType contentType = getOutgoingMessagesSerializer().serialize(outgoingMessages, response.getOutputStream());
				response.setContentType(contentType.getHttpContentType());
				response.setStatus(HttpServletResponse.SC_OK);
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				if (LOG.isInfoEnabled())
					LOG.info("Account validation failed for account key [{}]", accountKey);
			}
		}
		catch (HttpAgentRequestAuthenticationException e)
		{
			// Authentication failures get 401 and count as a facade error. Only the exception
			// message is logged, not the stack trace.
			LOG.error("authentication problem:failed to handle request [{}], reason [{}]", ServletUtils.toString(request), e.getMessage());
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			getAgentStatsAccumulator().reportAgentRequestFacadeError();
		}
		catch (Exception e)
		{
			LOG.error("failed to handle request " + ServletUtils.toString(request), e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// If the serializer already called getOutputStream, the servlet API makes getWriter
			// throw IllegalStateException, so the message is printed through the output stream
			// instead.
			try
			{
				response.getWriter().print(e.getMessage());
			}
			catch (IllegalStateException ise)
			{
				response.getOutputStream().print(e.getMessage());
			}
			getAgentStatsAccumulator().reportAgentRequestFacadeError();
		}
		// Runs after the success, 403, 401 and 500 paths alike, so each handled request adds a
		// facade process-time sample. Per-type timings come from handleRequest.
		getAgentStatsAccumulator().reportAgentRequestFacadeProcessTime(startTime);
		LOG.trace("Exit doPost()::");
	}

	/**
	 * Reads the request parameter "account" and returns null when it is absent.
	 */
	public String getAccountKey(HttpServletRequest request)
	{
		return request.getParameter("account");
	}

	/**
	 * Echoes the "Evvirex" request header back as a token message. Returns null when the header
	 * is absent.
	 */
	private OutgoingTokenMessage getAgentToken(HttpServletRequest request)
	{
		String evvirexToken = request.getHeader("Evvirex");
		OutgoingTokenMessage responseTokenMessage = null;
		if (evvirexToken != null)
		{
			LOG.trace("Evvirex Token received");
			responseTokenMessage = new OutgoingTokenMessage(evvirexToken);
		}

		return responseTokenMessage;
	}

	private OutgoingMessagesSerializer getOutgoingMessagesSerializer()
	{
		if (outgoingMessagesSerializer == null)
		{
			outgoingMessagesSerializer = getSpringFactory().getBean(getOutgoingMessagesSerializerBeanName(), OutgoingMessagesSerializer.class);
		}

		return outgoingMessagesSerializer;
	}


	private AgentRequestsStatsAccumulator getAgentStatsAccumulator()
	{
		if (agentStatsAccumulator == null)
		{
			agentStatsAccumulator = getSpringFactory().getBean("httpAgentStatAccumulator", AgentRequestsStatsAccumulator.class);
		}

		return agentStatsAccumulator;
	}

	private AccountIdentificationService getAccountIdentificationService()
	{
		if (accountIdentificationService == null)
		{
			accountIdentificationService= getSpringFactory().getBean("accountIdentificationService", AccountIdentificationService.class);
		}

		return accountIdentificationService;
	}

	/**
	 * Parses the request with the parser registered for the subclass's message type, then lets the
	 * incoming message handler build the replies. An epId this EPM does not know is not an error
	 * here. The exception becomes an UnknownEpID reply for that id, so the request still ends with
	 * 200.
	 */
	private OutgoingMessages handleRequest(HttpServletRequest request)
	{

		long startTime = System.currentTimeMillis();
		// This empty container is what gets returned when the epId lookup fails before the
		// handler's result is assigned.
		OutgoingMessages outgoingMessages = new OutgoingMessages();
		IncomingMessageType msgType = getMessageType(request);

		LOG.trace("Enter handleRequest():: [{}] Message", msgType);
		try
		{
			MessageParser messageParser = getParsersFactory().getParser(msgType);
			IncomingMessage incomingMessage = messageParser.parse(request);
			outgoingMessages = getIncomingMessageHandler().handleMessage(incomingMessage);
		}
		catch (HttpAgentByEPIdNotFoundException e)
		{
			LOG.info("cant handle request [{}] for epId[{}] since epId is not found in this EPM , requesting agent to register",msgType.name() , e.getEpId());
			outgoingMessages.addOutgoingMessage(new OutgoingMessage(e.getEpId(),OutgoingMessageType.UnknownEpID));
		}
		// The echoed token is appended after the handler's output, including in the UnknownEpID
		// case.
		OutgoingTokenMessage agentToken = getAgentToken(request);
		if (agentToken != null)
		{
			outgoingMessages.addOutgoingMessage(agentToken);
		}
		// Time is recorded under the message type's enum name, separately from the facade total.
		getAgentStatsAccumulator().reportAgentRequestProcessTime(msgType.name(), startTime);
		LOG.trace("Exit handleRequest()::[{}]", outgoingMessages);
		return outgoingMessages;
	}

	private IncomingMessageHandler getIncomingMessageHandler()
	{
		if (incomingMessageHandler == null)
		{
			incomingMessageHandler = getSpringFactory().getBean("httpAgentIncomingMessageHandler", IncomingMessageHandler.class);
		}

		return incomingMessageHandler;
	}

	private ParsersFactory getParsersFactory()
	{
		if (parsersFactory == null)
		{
			parsersFactory = getSpringFactory().getBean(getIncomingMessageParserFactoryBeanName(), ParsersFactory.class);
		}

		return parsersFactory;
	}

	/**
	 * Name of the bean whose ParsersFactory turns requests into incoming messages.
	 */
	protected abstract String getIncomingMessageParserFactoryBeanName();

	/**
	 * Name of the OutgoingMessagesSerializer bean used to write responses.
	 */
	protected abstract String getOutgoingMessagesSerializerBeanName();

	/**
	 * Chooses which parser handles the request, and is called once per request before parsing.
	 */
	protected abstract IncomingMessageType getMessageType(HttpServletRequest request);
}
