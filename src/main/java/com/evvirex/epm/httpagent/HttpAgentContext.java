/*
 * Holds the per-agent state of an endpoint agent that talks over HTTP, and pushes every event for
 * that agent through one state machine under one lock. An inbound request goes through
 * handleRequest, which stamps the activity time, feeds the request to the state machine and then
 * asks the response builder for the reply. Other events, such as a disconnect, arrive through
 * handle. getState and setState expose the context state for the StateMachineContext contract.
 * Per-session contexts are kept in a concurrent map keyed by session request identifier.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.fsm.StateMachine;
import com.evvirex.common.fsm.StateMachineContext;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.epm.core.AgentContext;
import com.evvirex.epm.httpagent.fsm.HttpAgentContextState;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;
import com.evvirex.epm.httpagent.messages.outgoing.ResponseBuilder;
import com.evvirex.wellknownplaces.AgentTransportProtocol;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentContext extends AgentContext implements StateMachineContext<HttpAgentContextState> {
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentContext.class);
    private int epId;
    private IdentifyingAttributes agentIdentifyingAttributes;
    private AgentState agentState;
    /**
     * A new context starts in AwaitingRegistration, and only setState changes it after that.
     */
    private HttpAgentContextState contextState = HttpAgentContextState.AwaitingRegistration;
    private StateMachine <HttpAgentContextState> stateMachine;
    private ResponseBuilder responseBuilder;
    /**
     * There is one lock per agent context, and it serializes handleRequest and handle so that
     * state machine events for the same agent never interleave.
     */
    private Lock lock = new ReentrantLock();
    private boolean waitingForConfiguration;
    /**
     * The map is concurrent, so getSession, addSession and removeSession work without taking the
     * agent lock. A put with an identifier already present replaces the earlier session context.
     */
    private Map<RegisterSessionRequestIdentifier, HttpAgentSessionContext> sessions =new  ConcurrentHashMap<>();
    /**
     * The timestamp is set when the context is built, so a context that never gets a request still
     * ages from its creation time. handleRequest refreshes it, and the periodic cache monitor
     * compares it against the inactivity limit.
     */
    private long lastRequestTimestamp =System.currentTimeMillis();
    private String agentCertificateCNValue;

    /**
     * The endpoint type descriptor is built from the endpoint type, the VDI flag and the two AD
     * capabilities that the agent version reports. epId is not set here; it stays 0 until setEpId
     * is called.
     */
    public HttpAgentContext(IdentifyingAttributes agentIdentifyingAttributes, KnownNames.AGENT_VERSION agent_version, EndPointType endPointType, boolean vdi, boolean privacyMode, String agentCertificateCNValue, int accountId, StateMachine<HttpAgentContextState> stateMachine, ResponseBuilder responseBuilder) {
        super();
        this.agentIdentifyingAttributes =agentIdentifyingAttributes;
        setAccountId(accountId);
        setAgentVersion(agent_version);
        setVdi(vdi);
        setEpTypeDescriptor(new EndpointTypeDescriptor(endPointType,vdi,agent_version.isSupportADDepartment(),agent_version.isSupportADSite()));
        setPrivacyMode(privacyMode);
        this.agentCertificateCNValue =agentCertificateCNValue;
        this.stateMachine =stateMachine;
        this.responseBuilder =responseBuilder;
    }

    public long getLastRequestTimestamp() {
        return lastRequestTimestamp;
    }

    public String getAgentCertificateCNValue() {
        return agentCertificateCNValue;
    }

    public IdentifyingAttributes getAgentIdentifyingAttributes() {
        return agentIdentifyingAttributes;
    }

    public void setEpId(int epId) {
        this.epId=epId;
    }

    public AgentState getAgentState() {
        return agentState;
    }

    @Override
    public int getEpID(){
        return epId;
    }

    @Override
    public String getStringizedID() {
        int global = getEpID();
        // An endpoint id of 42 gives "(HttpAgent G42)", while Integer.MIN_VALUE is shown as
        // "(HttpAgent G-)".
        return "(HttpAgent G" + ((global == Integer.MIN_VALUE)? "-" : String.valueOf(global)) + ")";
    }


    public OutgoingMessages handleRequest(IncomingMessage request){
        LOG.trace("Enter handleRequest()::context[{}], request[{}}",this,request);
        lock.lock();
        try {
            // The time is stamped before the state machine runs, so a request whose handling
            // throws still counts as activity for the inactivity monitor.
            lastRequestTimestamp =System.currentTimeMillis();
            stateMachine.handleEvent(this,request);
            // The reply is built after the event is applied and while the lock is still held. It
            // therefore reflects the state this request just produced, and no other event for this
            // agent can slip in between.
            OutgoingMessages outgoingMessages =responseBuilder.build(this, request);
            LOG.trace("Exit handleRequest()::");
            return outgoingMessages;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void handle(Object msg) {
        LOG.trace("Enter handle()::context[{}], msg[{}]",this,msg);
        lock.lock();
        try {
            stateMachine.handleEvent(this,msg);
        } finally {
            lock.unlock();
        }
        LOG.trace("Exit handle()::");
    }

    public void setAgentState(AgentState agentState) {
        this.agentState = agentState;
    }

    @Override
    public HttpAgentContextState getState() {
        return contextState;
    }

    @Override
    public void setState(HttpAgentContextState state) {
        contextState=state;
    }

    public HttpAgentSessionContext getSession(RegisterSessionRequestIdentifier registerSessionRequestIdentifier) {
        LOG.trace("Enter getSession()::{}",registerSessionRequestIdentifier);
        HttpAgentSessionContext sessionContext = sessions.get(registerSessionRequestIdentifier);
        LOG.trace("Exit getSession()::{}",sessionContext);
        return sessionContext;
    }

    public void addSession(RegisterSessionRequestIdentifier registerSessionRequestIdentifier,HttpAgentSessionContext sessionContext) {
        if (LOG.isTraceEnabled())LOG.trace("Enter addSession()::context[{}},identifyingAttributes[{}], sessionContext[{}]",new Object[]{this,registerSessionRequestIdentifier,sessionContext});
        sessions.put(registerSessionRequestIdentifier,sessionContext);
        LOG.trace("Exit addSession()::");
    }

    public void removeSession(RegisterSessionRequestIdentifier registerSessionRequestIdentifier) {
        LOG.info("Removing Session context [{}] from agent context[{}]", registerSessionRequestIdentifier, this);
        sessions.remove(registerSessionRequestIdentifier);
    }

    @Override
    public AgentTransportProtocol getAgentTransportProtocol() {
        return AgentTransportProtocol.HTTP;
    }

    /**
     * This is a compact form that leaves out agentState, waitingForConfiguration and the
     * superclass fields. The timestamp is printed both as raw milliseconds and as a Date.
     */
    public String toShortDescription() {
        return "HttpAgentContext{" +
                                         "epId=" + epId +
                                         ", agentIdentifyingAttributes=" + agentIdentifyingAttributes +
                                         ", contextState=" + contextState+
                                         ", lastRequestTimestamp=" + lastRequestTimestamp+"["+ new Date(lastRequestTimestamp)+"]"+
                                         "} ";
    }

    @Override
    public String toString() {
        return "HttpAgentContext{" +
                                         "epId=" + epId +
                                         ", agentIdentifyingAttributes=" + agentIdentifyingAttributes +
                                         ", agentState=" + agentState +
                                         ", contextState=" + contextState+
                                         ", waitingForConfiguration=" + waitingForConfiguration+
                                         ", lastRequestTimestamp=" + lastRequestTimestamp+"["+ new Date(lastRequestTimestamp)+"]"+
                                         "} " +
                                         super.toString();
    }

    @Override
    public AgentState getCurrentAgentState() {
        return agentState;
    }

    public void setWaitingForConfiguration(boolean waitingForConfiguration) {
        LOG.debug("Enter setWaitingForConfiguration():: [{}]",waitingForConfiguration);
        this.waitingForConfiguration = waitingForConfiguration;
    }

    public boolean isWaitingForConfiguration() {
        return waitingForConfiguration;
    }

    /**
     * Drops all session contexts in one step, without the log line that removeSession writes.
     */
    public void removeAllSessions() {
        sessions.clear();
    }
}
