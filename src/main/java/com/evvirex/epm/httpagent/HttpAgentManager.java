/*
 * Keeps one HttpAgentContext per registered HTTP agent in a shared cache, looked up both by
 * identifying attributes and by endpoint id, and feeds the results of asynchronous service
 * requests into those contexts. Registration creates a context under the cache write lock, stores
 * it by attributes and asks for an endpoint id. Only when that id arrives is the context also
 * stored by id; an error or timeout removes it. Event-bus handlers turn session-id, disconnect and
 * configuration requests into remote calls, and each reply or failure reaches the context through
 * its handle method. A periodic stats report counts contexts by state.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.agent.configuration.AgentEpConfigParams;
import com.evvirex.common.fsm.StateMachineFactory;
import com.evvirex.common.messages.epmservices.EpmServiceOutgoingMessage;
import com.evvirex.common.messages.epmservices.GetEpConfigParamsMessage;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.messages.epmservices.PathDisconnectedMessage;
import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.epm.core.ReportingComponentContextLookup;
import com.evvirex.epm.events.NewEPsConfigurationEvent;
import com.evvirex.epm.httpagent.fsm.HttpAgentContextState;
import com.evvirex.epm.httpagent.fsm.events.NewEPConfiguration;
import com.evvirex.epm.httpagent.fsm.events.RegisterAgentWithNewAgentVersion;
import com.evvirex.epm.httpagent.fsm.requests.DisconnectSessionFailed;
import com.evvirex.epm.httpagent.fsm.requests.DisconnectSessionRequest;
import com.evvirex.epm.httpagent.fsm.requests.GetEPConfiguration;
import com.evvirex.epm.httpagent.fsm.requests.GetEPConfigurationFailed;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdFailed;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdRequest;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdResponse;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.outgoing.ResponseBuilder;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.communicationlayer.Callback;
import com.evvirex.wellknownplaces.AgentTransportProtocol;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.map.LazyMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

public class HttpAgentManager implements AgentManager,IStatsReporter, ReportingComponentContextLookup {

	private static Logger LOG = LoggerFactory.getLogger(HttpAgentManager.class);
	/**
	 * Shared by every handler and callback; each access here sits between the cache's read or
	 * write lock call and the matching unlock in a finally block.
	 */
	private HttpAgentContextCache httpAgentContextCache;
	private AsyncCommHandler asyncCommHandler;
	private StateMachineFactory<HttpAgentContextState> stateMachineFactory;
	private ResponseBuilder responseBuilder;
	private EventBus eventBus;
	private StatsReporterRegistry statsReporterRegistry;

	@Required
	public void setHttpAgentContextCache(final HttpAgentContextCache httpAgentContextCache) {
		this.httpAgentContextCache = httpAgentContextCache;
	}

	@Required
	public void setAsyncCommHandler(final AsyncCommHandler asyncCommHandler) {
		this.asyncCommHandler = asyncCommHandler;
	}

	@Required
	public void setStateMachineFactory(final StateMachineFactory<HttpAgentContextState> stateMachineFactory) {
		this.stateMachineFactory = stateMachineFactory;
	}


	@Required
	public void setResponseBuilder(final ResponseBuilder responseBuilder) {
		this.responseBuilder = responseBuilder;
	}

	@Required
	public void setEventBus(final EventBus eventBus) {
		this.eventBus = eventBus;
		// Registering with the bus is what makes the @Subscribe methods below receive events, so
		// handlers are live as soon as the bus is injected.
		this.eventBus.register(this);
	}

	@Required
	public void setStatsReporterRegistry(final StatsReporterRegistry statsReporterRegistry) {
		this.statsReporterRegistry = statsReporterRegistry;
	}


	@Override
	public HttpAgentContext getAgentContext(final IdentifyingAttributes identifyingAttributes) {
		// Returns null when no agent with these attributes has registered or its context was
		// removed after a failed endpoint-id request.
		httpAgentContextCache.readLock();
		try {
			return httpAgentContextCache.getByContextKey(identifyingAttributes);
		}finally {
			httpAgentContextCache.readUnLock();
		}
	}

	public void init() {
		// Needs the registry setter to have run first; report() is then called every five minutes.
		statsReporterRegistry.registerReporter(this, 5L, TimeUnit.MINUTES, LOG);
	}

	@Override
	public ReportingComponentContext getContextByEPId(int epId) {
		// Null until the endpoint-id reply has indexed the context by id, even if the agent is
		// already registered by attributes.
		return getAgentContext(epId);
	}

	@Override
	public HttpAgentContext getAgentContext(int epId) {
		if(LOG.isTraceEnabled()){
			LOG.trace("Enter getAgentContext()::epId[{}]",epId);			
		}
		HttpAgentContext agentContext=null;
		httpAgentContextCache.readLock();
		try {
			agentContext=httpAgentContextCache.getByEPId(epId);
		}finally {
			httpAgentContextCache.readUnLock();
		}
		LOG.trace("Exit getAgentContext()::{}",agentContext);		

		return agentContext;
	}

	@Subscribe
	public void handleRegisterAgentWithNewAgentVersion(final RegisterAgentWithNewAgentVersion agentWithNewAgentVersion) {
		LOG.info("Enter handleRegisterAgentWithNewAgentVersion():: {}",agentWithNewAgentVersion);
		httpAgentContextCache.writeLock();
		try {
			LOG.info("removing context from cache ");
			httpAgentContextCache.removeByContext(agentWithNewAgentVersion.getHttpAgentContext());
			LOG.info("Register Agent Again and create fresh and new context");
			registerAgent(agentWithNewAgentVersion.getRegisterAgentMessage());
		}finally {
			httpAgentContextCache.writeUnlock();
		}
		LOG.info("Exit handleRegisterAgentWithNewAgentVersion()::");
	}


	/**
	 * Register the agent in EPM
	 */
	@Override
	public HttpAgentContext registerAgent(final RegisterAgentMessage registerAgentMessage) {
		LOG.trace("Enter registerAgent()::[{}]",registerAgentMessage);
		httpAgentContextCache.writeLock();
		try {
			// Repeated registration with the same attributes returns the stored context and sends
			// no new endpoint-id request; only the first call creates one.
			HttpAgentContext agentContext=httpAgentContextCache.getByContextKey(registerAgentMessage.getAgentIdentifyingAttributes());
			if (agentContext==null){
				LOG.debug("agent context not found by {}",registerAgentMessage.getAgentIdentifyingAttributes());
				agentContext = createAgentContext(registerAgentMessage);
				// The context is stored by key right after the endpoint-id request is sent. The
				// reply handler takes the same write lock, so if it runs on another thread it must
				// wait until this block unlocks.
				httpAgentContextCache.putByContextKey(registerAgentMessage.getAgentIdentifyingAttributes(),agentContext);
			}
			LOG.trace("Exit registerAgent()::[{}]",agentContext);
			return agentContext;
		}
		finally {
			httpAgentContextCache.writeUnlock();
		}
	}


	@Subscribe
	public void handleDisconnectSessionRequest(final DisconnectSessionRequest sessionRequest) {
		LOG.trace("Enter handleDisconnectSessionRequest()::");
		// The path id and endpoint id from the event build the request; the reply or the timeout
		// reaches the context later through updateAgentContext.
		PathDisconnectedMessage.Request request = new PathDisconnectedMessage.Request(sessionRequest.getEpId(),sessionRequest.getPathId());
		// Returns without waiting; the callback runs when a reply or a timeout arrives.
		asyncCommHandler.sendRequestNoWait(request, new Callback() {
			@Override
			public void onMessage(Serializable response) {
				handleDisconnectSessionResponse(sessionRequest,response);
			}

			@Override
			public void onTimeout() {
				LOG.warn("Timeout on handleDisconnectSessionRequest[{}]",sessionRequest);
				// A timeout produces the same DisconnectSessionFailed as an error reply, so the
				// context handles both cases alike.
				updateAgentContext(sessionRequest.getEpId(),new  DisconnectSessionFailed(sessionRequest.getPathId()));
			}
		});
		LOG.trace("Exit handleDisconnectSessionRequest()::");
	}

	private void handleDisconnectSessionResponse(final DisconnectSessionRequest sessionRequest, final Serializable response) {
		LOG.trace("Enter handleDisconnectSessionResponse()::");
		// Only a PathDisconnectedMessageResponse sets this. An ErrorResponse, any other type, a
		// response that is not an EpmServiceOutgoingMessage (ClassCastException) or a null
		// response (NullPointerException) all end in DisconnectSessionFailed below.
		boolean resultOK=false;
		try {
			final EpmServiceOutgoingMessage.MessageType type = ((EpmServiceOutgoingMessage) response).getMessageType();
			switch(type){
			case PathDisconnectedMessageResponse : {
				// The raw reply object goes to the context unchanged.
				updateAgentContext(sessionRequest.getEpId(),response);
				resultOK=true;
				break;
			}

			case ErrorResponse : {
				LOG.error("got error {} from epm services in response for session disconnect {}", response, sessionRequest);
				break;
			}
			default:
				LOG.error("Unknown response [{}] from epm services for get or create sessionId [{}]",response, sessionRequest);
			}
		}catch (Exception e){
			LOG.error("failed to disconnect session " + sessionRequest, e);
		}

		if (!resultOK){
			updateAgentContext(sessionRequest.getEpId(),new  DisconnectSessionFailed(sessionRequest.getPathId()));
		}

		LOG.trace("Exit handleDisconnectSessionResponse()::");

	}


	@Subscribe
	public void handleGetSessionId(final GetSessionIdRequest getSessionIdRequest) {
		LOG.trace("Enter handleGetSessionId()::{}",getSessionIdRequest);
		// The request carries only the attribute map of the session's identifying attributes,
		// together with the ids and device type.
		NewEPMessage.GetSessionIdRequest request = new NewEPMessage.GetSessionIdRequest(getSessionIdRequest.getEpId(), getSessionIdRequest.getAccountId(),
				getSessionIdRequest.getRequestId(), getSessionIdRequest.getSessionIdentifyingAttributes().getAttributes(),getSessionIdRequest.getDeviceType());
		asyncCommHandler.sendRequestNoWait(request, new Callback() {
			@Override
			public void onMessage(Serializable response) {
				handleGetSessionIdResponse(getSessionIdRequest,response);

			}

			@Override
			public void onTimeout() {
				LOG.info("Timeout on handleGetSessionId[{}]",getSessionIdRequest);
				// The request id and session attributes go with the failure so the context can
				// tell which pending session request failed.
				updateAgentContext(getSessionIdRequest.getEpId(),new  GetSessionIdFailed(getSessionIdRequest.getRequestId(),getSessionIdRequest.getSessionIdentifyingAttributes()));
			}
		});
		LOG.trace("Exit handleGetSessionId()::");


	}

	private void handleGetSessionIdResponse(final GetSessionIdRequest getSessionIdRequest, final Serializable response) {
		LOG.trace("Enter handleGetSessionIdResponse()::request[{}], resposne[{}]",getSessionIdRequest , response);
		// Stays false for ErrorResponse, unknown types and exceptions, and each of those ends in
		// GetSessionIdFailed below.
		boolean resultOK=false;
		try {
			final EpmServiceOutgoingMessage.MessageType type = ((EpmServiceOutgoingMessage) response).getMessageType();
			switch(type){
			case ErrorResponse : {
				LOG.error("got error {} from epm services in response for get or create session id {}", response.toString(), getSessionIdRequest);
				break;
			}
			case NewSessionMessageResponse : {
				// The service reply does not carry the request id or session attributes, so they
				// are taken from the original request and wrapped around it.
				GetSessionIdResponse getSessionIdResponse = new GetSessionIdResponse(getSessionIdRequest.getRequestId(),
						getSessionIdRequest.getSessionIdentifyingAttributes(),
						(NewEPMessage.GetSessionIdResponse) response);
				updateAgentContext(getSessionIdRequest.getEpId(),getSessionIdResponse);
				resultOK=true;
				break;
			}
			default:
				LOG.error("Unknown response [{}] from epm services for get or create sessionId [{}]",response, getSessionIdRequest);
			}
		}catch (Exception e){
			LOG.error("failed to update sessionId " + getSessionIdRequest, e);
		}

		if (!resultOK){
			LOG.info("Updating Agent context on GetSessionIdFailed for getSessionIdRequest[{}]",getSessionIdRequest);
			updateAgentContext(getSessionIdRequest.getEpId(),new  GetSessionIdFailed(getSessionIdRequest.getRequestId(),getSessionIdRequest.getSessionIdentifyingAttributes()));
		}

		LOG.trace("Exit handleGetSessionIdResponse()::");

	}

	@Subscribe
	public void handleNewEPsConfigurationEvent(final NewEPsConfigurationEvent newEPsConfigurationEvent) {
		LOG.info("Enter handleNewEPsConfigurationEvent()::");
		// The event can list endpoints handled elsewhere. Ids with no context here are skipped, a
		// null entry is logged and skipped, and an exception for one id is caught so the remaining
		// ids are still processed.
		final Map<Integer, AgentEpConfigParams> newEpsConfig = newEPsConfigurationEvent.getEpsConfigParams();
		LOG.info("Got new epConfigParams for the following endpoints (some may be managed by another EPM):\n"+ newEpsConfig.keySet());
		for (Integer epId : newEpsConfig.keySet()){
			try {
				HttpAgentContext agentContext = getAgentContext(epId);
				if (agentContext==null){
					LOG.debug("Ignoring newEPConfigParams because EP is not http agent in this  EPM. epId:[{}]",epId);
					continue;
				}
				AgentEpConfigParams epConfigParams = newEpsConfig.get(epId);
				if (epConfigParams==null){
					LOG.error("newEpConfigParams shouldn't be null. epId:[{}]",epId);
					continue;
				}
				updateEPConfiguration(epId,epConfigParams);
			}catch (Exception e){
				LOG.error("Failed to handleNewEpConfigParam for EpId: "+epId, e);
			}

		}
		LOG.info("Exit handleNewEPsConfigurationEvent()::");	

	}

	@Subscribe
	public void handleGetEPConfiguration(final GetEPConfiguration getEPConfigurationRequest) {
		LOG.trace("Enter handleGetEPConfiguration()::{}",getEPConfigurationRequest);
		// Only the endpoint id is sent; the reply is matched back to the endpoint through the id
		// captured in the callback.
		GetEpConfigParamsMessage.Request request = new GetEpConfigParamsMessage.Request(getEPConfigurationRequest.getEpId());

		asyncCommHandler.sendRequestNoWait(request, new Callback() {
			@Override
			public void onMessage(Serializable response) {
				handleGetEPConfigurationResponse(getEPConfigurationRequest.getEpId(), response);
			}

			@Override
			public void onTimeout() {
				LOG.warn("Timeout on GetEPConfiguration[{}]",getEPConfigurationRequest);
				updateAgentContext(getEPConfigurationRequest.getEpId(),new  GetEPConfigurationFailed());
			}
		});

		LOG.trace("Exit handleGetEPConfiguration()::");
	}

	private void handleGetEPConfigurationResponse(int epId, Serializable response) {
		if(LOG.isTraceEnabled()){
			LOG.trace("Enter handleGetEPConfigurationResponse()::epId:[{}], response[{}]",epId,response);			
		}
		// Stays false for any type other than GetEpConfigParamsMessageResponse, and when either
		// cast throws; both cases send GetEPConfigurationFailed to the context.
		boolean resultOK = false;
		try {
			final EpmServiceOutgoingMessage.MessageType type = ((EpmServiceOutgoingMessage) response).getMessageType();
			switch (type){
			case GetEpConfigParamsMessageResponse: {
				GetEpConfigParamsMessage.Response epConfigurationResponse = (GetEpConfigParamsMessage.Response) response;
				// The broadcast configuration event and this direct reply both pass through
				// updateEPConfiguration, so the context sees the same NewEPConfiguration event
				// either way.
				updateEPConfiguration(epId,(AgentEpConfigParams) epConfigurationResponse.getEpConfigParams());
				resultOK=true;
				break;
			}
			default:
				LOG.error("Received unexpected response for GetEpConfigParamsMessage {}",response);				
			}
		}
		catch (Exception e){
			LOG.error("error in handling getEPConfigParamsResult", e);
		}

		if (!resultOK){
			LOG.info("updating agent context on GetEPConfigurationFailed epId[{}]",epId);
			updateAgentContext(epId, new  GetEPConfigurationFailed());
		}
		LOG.trace("Exit handleGetEPConfigurationResponse()::");

	}


	private void updateEPConfiguration(final int epId, final AgentEpConfigParams epConfigParams) {
		if (LOG.isTraceEnabled()){
			LOG.trace("Enter updateEPConfiguration()::{},{}",epId,epConfigParams);
		}
		updateAgentContext(epId,new NewEPConfiguration(epConfigParams));
	}

	/**
	 * The context is looked up by endpoint id under the read lock, but handle runs after the lock
	 * is released. A message for an unknown id is dropped and only its class is logged.
	 */
	private void updateAgentContext(final int epId, final Object msg) {
		LOG.trace("Enter updateAgentContext()::epId:[{}], msg:[{}]",epId, msg);
		HttpAgentContext agentContext = getAgentContext(epId);
		if (agentContext!=null)
			agentContext.handle(msg);
		else {
			LOG.info("cant update agent context [{}] with msg [{}] since agent context is  not found",epId,msg.getClass());
		}

	}

	/**
	 * handle create a new agent context for agent
	 * IMPORTANT: SHOULD BE WRAPPED WITH locking mechanism
	 * pre condition.agent wasn't in the cache
	 */
	private HttpAgentContext createAgentContext(final RegisterAgentMessage registerAgentMessage) {
		// Each context gets its own state machine from the factory, and the endpoint-id request is
		// sent before the caller stores the context by key.
		LOG.trace("Enter createAgentContext()::[{}]",registerAgentMessage);
		HttpAgentContext httpAgentContext = new HttpAgentContext(registerAgentMessage.getAgentIdentifyingAttributes(),registerAgentMessage.getAgentVersion(),registerAgentMessage.getEndPointType(),registerAgentMessage.isVdi(),registerAgentMessage.isPrivacyMode(),registerAgentMessage.getAgentCertificateCNValue(), registerAgentMessage.getAccountId(),stateMachineFactory.getStateMachine(),responseBuilder);
		requestEpIdForAgent(httpAgentContext,registerAgentMessage);
		LOG.trace("Exit createAgentContext()::[{}]",httpAgentContext);
		return httpAgentContext;
	}

	private void requestEpIdForAgent(final HttpAgentContext httpAgentContext, final RegisterAgentMessage registerAgentMessage) {
		LOG.trace("Enter requestEpIdForAgent()::context[{}],request[{}]",httpAgentContext,registerAgentMessage);
		// Always asks over the HTTP transport protocol; the other fields come from the
		// registration message.
		NewEPMessage.GetEpIdRequest getEpIdRequest = new NewEPMessage.GetEpIdRequest(registerAgentMessage.getEndPointType(),registerAgentMessage.getAgentVersion(),registerAgentMessage.getAgentIdentifyingAttributes().getAttributes(),registerAgentMessage.isVdi(),registerAgentMessage.getVdiIdentificationAttributeValue(),registerAgentMessage.isPrivacyMode(),registerAgentMessage.getUnreachableEpms(), registerAgentMessage.getAttributeForSM(), AgentTransportProtocol.HTTP, registerAgentMessage.getAccountId());
		asyncCommHandler.sendRequestNoWait(getEpIdRequest, new Callback() {
			@Override
			public void onMessage(Serializable response) {
				handleGetNewEpIdResponse(response, httpAgentContext);
			}

			@Override
			public void onTimeout() {
				LOG.info("Timeout occured on requestEpIdForAgent [{}]",registerAgentMessage);
				// On timeout the context is taken out of the cache, so the next registration with
				// the same attributes creates a new one.
				handleGetEPIdFailure(httpAgentContext);
			}
		});
		LOG.trace("Exit requestEpIdForAgent()::");
	}

	private void handleGetEPIdFailure(HttpAgentContext httpAgentContext) {
		LOG.info("Enter handleGetEPIdFailure()::");
		httpAgentContextCache.writeLock();
		try {
			// Removal is by context object rather than by key, so it removes this particular
			// context instance.
			httpAgentContextCache.removeByContext(httpAgentContext);
		}
		finally {
			httpAgentContextCache.writeUnlock();
		}
		LOG.info("Exit handleGetEPIdFailure()::");

	}

	private void handleGetNewEpIdResponse(final Serializable response, final HttpAgentContext httpAgentContext) {
		LOG.trace("Enter handleGetNewEpIdResponse():: context[{}] , resposne[{}]",httpAgentContext, response);
		// Stays false for ErrorResponse, unknown types and exceptions, and each of those removes
		// the context through handleGetEPIdFailure.
		boolean resultOK=false;
		try {
			final EpmServiceOutgoingMessage.MessageType type = ((EpmServiceOutgoingMessage) response).getMessageType();
			switch(type){
			case ErrorResponse : {
				LOG.error("got error {} from epm services in response for get or create new ep id for agent {}", response.toString(), httpAgentContext.getAgentIdentifyingAttributes());
				break;
			}

			case NewEpMessageResponse : {
				NewEPMessage.GetEpIdResponse newEpResponse = (NewEPMessage.GetEpIdResponse) response;
				httpAgentContextCache.writeLock();
				try {
					// The context is indexed by the new id before handling the reply, so lookups
					// by endpoint id can find it as soon as it starts processing.
					httpAgentContextCache.putByEPId(newEpResponse.getEpId(),httpAgentContext);
				}
				finally {
					httpAgentContextCache.writeUnlock();
				}
				// Called after the write lock is released; an exception thrown here is caught
				// below and leads to removal of the context.
				httpAgentContext.handle(response);
				resultOK=true;
				break;
			}

			default:
				LOG.error("Unknown response from epm services for get or create new epId , resposne {}",response);					
			}
		}catch (Exception e){
			LOG.error("failed to update EPId for agent " + httpAgentContext.getAgentIdentifyingAttributes(), e);
		}

		if (!resultOK){
			handleGetEPIdFailure(httpAgentContext);
		}
		LOG.trace("Exit handleGetNewEpIdResponse()::");

	}


	@Override
	public StatsReport report() {
		try {
			List<HttpAgentContext> agentContexts;
			// Only the list is taken under the read lock; the counting below runs on that list.
			httpAgentContextCache.readLock();
			try{
				agentContexts=httpAgentContextCache.getAllContexts();
			}
			finally {
				httpAgentContextCache.readUnLock();
			}
			// LazyMap creates an AtomicInteger starting at 0 the first time a state name is read,
			// and the TreeMap keeps names sorted. For example, two contexts in state X and one in
			// Y give "X:[1]" after the first X, then "X:[2]", "Y:[1]", and a total of [3].
			Map<String, AtomicInteger> agentStateBreakDown = LazyMap.decorate(new TreeMap<String,AtomicInteger>(), 
					FactoryUtils.instantiateFactory(AtomicInteger.class));

			for (HttpAgentContext agentContext : agentContexts){
				String stateName = agentContext.getState().name();
				agentStateBreakDown.get(stateName).incrementAndGet();
			}

			StringBuilder sb = new StringBuilder();
			for(String stateName:agentStateBreakDown.keySet()){
				sb.append(stateName).append(":[").append(agentStateBreakDown.get(stateName).get()).append("]\n");
			}
			sb.append("Total Number of Http Agents:[").append(agentContexts.size()).append("]\n");

			return new StatsReport("HttpAgentContext BreakDown", sb.toString());
		}
		catch (Exception e){
			// Errors are turned into a report holding the exception message, so the registry still
			// gets a StatsReport.
			LOG.error("error in creating report line", e);
			return new StatsReport("HttpAgentContext BreakDown", e.getMessage());
		}
	}
}
