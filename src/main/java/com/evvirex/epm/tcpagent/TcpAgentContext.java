/*
 * Holds the per-connection state of a TCP agent and routes each incoming message through it. The
 * synchronized handle() sends most messages to a finite-state machine whose current State is kept
 * here, and handles keepalives, disconnection requests, construction failures and transport drops
 * itself. Profiling attributes arrive as XML and are parsed into id-to-value maps, then copied
 * into identifying and session key sets fixed by the constructor. A session update stores its
 * attributes by request id and sends a session request to the resource manager; continuePathUpdate
 * pairs the response with those attributes and reports to the agent and the event manager. Local
 * and global IDs are looked up through TcpAgentManager on each call, so both read -1 once the
 * entry is removed.
 */
package com.evvirex.epm.tcpagent;

import com.evvirex.common.agent.configuration.EpOperationalParam;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.messages.epmservices.PathDisconnectedMessage;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.epm.EndpointManager;
import com.evvirex.epm.comm.messages.IncomingKeepaliveMessage;
import com.evvirex.epm.comm.messages.IncomingPathDisconnectionMessage;
import com.evvirex.epm.comm.messages.IncomingSessionUpdateMessage;
import com.evvirex.epm.comm.messages.OutgoingHangupMessage;
import com.evvirex.epm.comm.messages.OutgoingPathUpdateMessage;
import com.evvirex.epm.core.AgentContext;
import com.evvirex.epm.core.AgentContextConfiguration;
import com.evvirex.epm.core.AgentEntry;
import com.evvirex.epm.events.AgentCommDisconnectedEvent;
import com.evvirex.epm.events.AgentConnectedEvent;
import com.evvirex.epm.events.AgentDisconnectedEvent;
import com.evvirex.epm.events.FailedToConstructMessage;
import com.evvirex.epm.events.PathDisconnectedEvent;
import com.evvirex.epm.events.SessionDisconnectedEvent;
import com.evvirex.epm.events.SessionReportingEvent;
import com.evvirex.epm.events.TcpAgentCommDisconnectionRequestEvent;
import com.evvirex.epm.events.TransportDisconnectedEvent;
import com.evvirex.epm.events.TransportDisconnectionRequestEvent;
import com.evvirex.epm.tcpagent.comm.BufferHolder;
import com.evvirex.epm.tcpagent.comm.WireProtocolFactory;
import com.evvirex.epm.tcpagent.fsm.AwaitingVersionMessageState;
import com.evvirex.epm.tcpagent.fsm.CommConnectionEstablishedState;
import com.evvirex.epm.tcpagent.fsm.ConnectionEstablishedState;
import com.evvirex.epm.tcpagent.fsm.IllegalMessageException;
import com.evvirex.epm.tcpagent.fsm.State;
import com.evvirex.epm.tcpagent.fsm.StateMachineException;
import com.evvirex.system.common.utils.ToStringUtils;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.wellknownplaces.AgentTransportProtocol;
import com.evvirex.wellknownplaces.DeviceType;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.NDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Initial (TCP) context for an agent.
 */
public class TcpAgentContext extends AgentContext {

	/** Default <code>Logger</code> for this context */
	private static final Logger logger = LoggerFactory.getLogger(TcpAgentContext.class);

	/** <code>Logger</code> for log entries reported by agents */
	private static final Logger agentLogger = LoggerFactory.getLogger("com.evvirex.epm.agentlog");

	/**
	 * Epoch milliseconds of the last message from the agent, set in the constructor, in
	 * updateThatCommsAreActive and on every handled message; hasTimedOut compares its age with the
	 * configured interaction timeout.
	 */
	private long lastMessageReceivedTimestamp;

	/**
	 * The keys are fixed in the constructor (the configured identifying IDs, -1 and the SM
	 * attribute) and start with null values; setProfilingAttributeValues fills only these keys,
	 * and a required key left null makes that call return false.
	 */
	protected HashMap<Integer, Object> identifyingAttributeValues = new HashMap<Integer, Object>();

	/**
	 * Set only when the parsed profiling attributes mark the agent as VDI, taking the value of the
	 * configured VDI identification attribute.
	 */
	private Object vdiIdentificationAttributeValue;

	/** FSM state */
	private State state;

	private EndpointManager epm;

	/**
	 * The current configuration parameters; getCurrentAgentState reads AGENT_STATE from their
	 * operational params.
	 */
	private WindowsEpConfigParams configParams;

	private WindowsEpConfigParams sentConfigParams;

	/**
	 * Fallback for getCurrentAgentState when configParams is null or has no AGENT_STATE entry.
	 */
	private AgentState oldAgentState;

	// true when the attribute for SM is one of the identifying attributes
	boolean attributeForSMIsAlsoIdentifying = false;

	/**
	 * Session attributes waiting for a session ID response, keyed by the request id of the session
	 * update; handleSessionUpdateMessage puts them and continuePathUpdate removes them.
	 */
	private ConcurrentHashMap<Integer, HashMap<Integer, Object>> sessionResponseWaiting = new ConcurrentHashMap<Integer, HashMap<Integer, Object>>();

	/**
	 * Attribute IDs used for sessions, all mapped to null; each session update works on its own
	 * copy, so values from one session never reach another.
	 */
	private HashMap<Integer, Object> sessionAttributesTemplate;

	/**
	 * Identifies the underlying connection of this agent.
	 */
	private Object connectionIdentifier = null;

	/**
	 * Set to true after a hangup is sent for a FailedToConstructMessage in
	 * ConnectionEstablishedState.
	 */
	private boolean sentOutgoingHangupMessage = false;

	/**
	 * Supplies the attribute ID lists, the SM and VDI attribute IDs, the interaction timeout and
	 * the SSL flag.
	 */
	private AgentContextConfiguration contextConfiguration;

	/**
	 * Constructor.
	 * 
	 * @param epm
	 * @param contextConfiguration
	 * @param wireProtocolFactory
	 */
	public TcpAgentContext(EndpointManager epm, AgentContextConfiguration contextConfiguration,
	        WireProtocolFactory wireProtocolFactory) {

		this.epm = epm;
		this.contextConfiguration = contextConfiguration;
		// The FSM always starts waiting for the agent's version message.
		state = new AwaitingVersionMessageState(this, wireProtocolFactory);

		int[] identifyingAttributeIDs = contextConfiguration.getWindowsAgentIdentifyingAttributeIDs();
		int attributeForSM = contextConfiguration.getAttributeForSM();

		for (int id : identifyingAttributeIDs) {
			// Values stay null until profiling attributes are parsed; null marks a value not yet
			// received.
			this.identifyingAttributeValues.put(id, null);
		}

		// add default identifying attribute
		this.identifyingAttributeValues.put(-1, null);

		// Add one for attribute for service management
		attributeForSMIsAlsoIdentifying = this.identifyingAttributeValues.containsKey(attributeForSM);
		// Example: identifying IDs {5, 7} and SM attribute 9 give keys {5, 7, -1, 9} with the flag
		// false, so a missing value for 9 alone does not fail the completeness check in
		// setProfilingAttributeValues.
		if (!attributeForSMIsAlsoIdentifying) {
			this.identifyingAttributeValues.put(attributeForSM, null);
		}

		// this field is only used to weed out idle agents.
		lastMessageReceivedTimestamp = System.currentTimeMillis();

		// Now add all user attributes used for sessions. 
		sessionAttributesTemplate = new HashMap<Integer, Object>();

		// The three session ID arrays are merged into one key set, so an ID listed in more than
		// one array becomes a single key.
		int[] sessionIdAttributeIDs = contextConfiguration.getSessionIdAttributeIDs();

		int[] clientPathIdentifyingAttributeIDs = contextConfiguration.getClientPathIdentifyingAttributeIDs();

		int[] sessionIdOtherAttributeIDs = contextConfiguration.getSessionIdOtherAttributeIDs();

		for (int id : sessionIdAttributeIDs) {
			sessionAttributesTemplate.put(id, null);
		}

		for (int id : clientPathIdentifyingAttributeIDs) {
			sessionAttributesTemplate.put(id, null);
		}
		for (int id : sessionIdOtherAttributeIDs) {
			sessionAttributesTemplate.put(id, null);
		}
	}

	public boolean isAttributeForSMIsAlsoIdentifying() {
		return attributeForSMIsAlsoIdentifying;
	}

	public Object getConnectionIdentifier() {
		return connectionIdentifier;
	}

	public void setConnectionIdentifier(Object connectionIdentifier) {
		this.connectionIdentifier = connectionIdentifier;
	}

	/**
	 * Update the timestamp corresponding to the last time we heard from this agent.
	 * 
	 */
	public synchronized void updateThatCommsAreActive() {
		// Resets the idle timer the same way handle() does, keeping hasTimedOut from firing.
		lastMessageReceivedTimestamp = System.currentTimeMillis();
	}

	public AgentState getOldAgentState() {
		return oldAgentState;
	}

	public void setOldAgentState(AgentState oldAgentState) {
		this.oldAgentState = oldAgentState;
	}

	@Override
	public boolean isVdi() {
		// The inherited isVdi flag is set from parsed profiling attributes in
		// setProfilingAttributeValues.
		return isVdi;
	}

	@Override
	public AgentTransportProtocol getAgentTransportProtocol() {
		return AgentTransportProtocol.TCP;
	}

	public Object getVdiIdentificationAttributeValue() {
		return vdiIdentificationAttributeValue;
	}

	/**
	 * Runs only while TcpAgentManager still maps this context to an entry. Keepalives,
	 * comm-disconnection requests, construction failures and transport drops skip the FSM; any
	 * other message goes to state.event. Any exception ends, in finally, in a transport
	 * disconnection request and a TransportDisconnectedEvent handled by a recursive call.
	 */
	@Override
	public synchronized void handle(Object msg) {
		if (logger.isDebugEnabled()) {
			logger.debug("received a " + msg.getClass().getSimpleName() + " message, value=" + msg.toString());
		}

		// A null entry means this context was already removed, so the message is dropped.
		AgentEntry entry = TcpAgentManager.getInstance().getByAgentContext(this);
		if (entry != null) {

			boolean hadError = false;
			try {
				// Tags every log line of this call with the agent ID; the finally block pops the
				// tag.
				NDC.push("Agent " + getStringizedID());

				// The method already holds this monitor, so this block re-enters the same lock, as
				// does the recursive handle call in finally.
				synchronized (this) {
					// Every message, keepalives included, resets the idle timer.
					lastMessageReceivedTimestamp = System.currentTimeMillis();

					if (state == null) {
						logger.warn("message was received for an already-null state, ignoring");
					}
					else if (!(msg instanceof IncomingKeepaliveMessage) && !(msg instanceof TcpAgentCommDisconnectionRequestEvent)
					        && !(msg instanceof FailedToConstructMessage)
					        && !(msg instanceof TransportDisconnectedEvent)) {
						// A null result or the same state leaves the current state unchanged; only
						// a different non-null state replaces it.
						State newState = state.event(msg);
						if (newState != state && newState != null) {
							if (logger.isDebugEnabled() && newState != null) {
								logger.debug(new StringBuffer().append("Transitioned from state ")
								        .append(state.getClass().getSimpleName()).append(" to state ")
								        .append(newState.getClass().getSimpleName()).toString());
							}
							state = newState;
						}
					}

					// Common handling for events that are not passed to the FSM

					if (msg instanceof TcpAgentCommDisconnectionRequestEvent) {
						// The event's flags decide whether the agent gets a hangup and whether the
						// server is told.
						TcpAgentCommDisconnectionRequestEvent cdre = (TcpAgentCommDisconnectionRequestEvent) msg;
						handleAgentDisconnection(entry, cdre.isNotifyClient(), cdre.isNotifyServer());
					}
					else if (msg instanceof TransportDisconnectedEvent) {
						// The server hears of the comm loss only if the agent reached
						// CommConnectionEstablishedState or one of the agent states.
						if ((state instanceof CommConnectionEstablishedState) || (State.isAgentState(state))) {
							epm.getEventManager().handleNow(new AgentCommDisconnectedEvent(this));
						}

						final AgentEntry agentEntry = entry;
						{
							// Buffers still queued on the selection key are released one at a time
							// until none remain, before the entry is removed.
							BufferHolder bh = (BufferHolder) agentEntry.getSelectionKey().attachment();
							if (bh != null && bh.isDataAvailable()) {
								if (logger.isTraceEnabled()) {
									logger.trace(" data to free when removing agentContext");
								}
								while (bh.isDataAvailable()) {
									if (logger.isTraceEnabled()) {
										logger.trace("freeing data from BufferHolder in selectionKey");
									}
									bh.releaseNextBuffer();
								}
							}
							else if (logger.isTraceEnabled()) {
								logger.trace("no data to free when removing agentContext");
							}

						}
						// After removal, lookups by this context return null, so later messages
						// are discarded and both IDs read -1.
						TcpAgentManager.getInstance().remove(entry);
					}
					else if (msg instanceof FailedToConstructMessage) {
						String stateName = getStateName();

						// The agent gets a hangup and the server an AgentDisconnectedEvent stamped
						// with the current time; the entry is not removed here.
						if (state instanceof ConnectionEstablishedState) {
							logger.info("disconnecting agent. current state is " + stateName);

							//disconnect agent. 
							entry.getWireProtocol().sendOutgoingMessage(new OutgoingHangupMessage(
								entry.getLocalAgentID()).encode());

							epm.getEventManager().handleNow(new AgentDisconnectedEvent(this, System.currentTimeMillis()));
							if (!sentOutgoingHangupMessage) {

								sentOutgoingHangupMessage = true;

							}
						}

						else if (State.AGENT_RELATED_STATES.contains(getStateName())
						        || stateName.equals(CommConnectionEstablishedState.class.getSimpleName())) {
							// Agent-related states and CommConnectionEstablishedState get a full
							// disconnection notifying both sides; any other state leaves the
							// failure without action.
							handleAgentDisconnection(entry, true, true);
						}
					}
				} // synchronized (this) {
			}
			catch (IllegalMessageException e) {
				logger.error("unexpected message: " + (e.getReceivedMessage() == null ? "" : e.getReceivedMessage()), e);
				hadError = true;
			}
			catch (StateMachineException e) {
				logger.error("invalid FSM state: ", e);
				hadError = true;
			}
			catch (IOException e) {
				logger.error("IO expection: ", e);
				hadError = true;
			}
			catch (Throwable th) {
				// Catching Throwable includes runtime errors from the FSM and handlers, so any
				// failure leads to the transport disconnect below.
				logger.error("caught a throwable: ", th);
				hadError = true;
			}
			finally {

				// The entry is looked up again because handling may have removed it. A
				// TransportDisconnectedEvent is not re-raised here, so the recursive handle call
				// cannot repeat itself.
				if (hadError) {
					entry = TcpAgentManager.getInstance().getByAgentContext(this);
					if (entry != null) {
						if (!(msg instanceof TransportDisconnectedEvent)) {
							epm.getEventManager().handleNow(new TransportDisconnectionRequestEvent(entry.getSocketChannel()));
							entry.getAgentContext().handle(new TransportDisconnectedEvent());
						}
					}
					else {
						if (logger.isDebugEnabled()) {
							logger.debug("discarding message for a non-existent endpoint after error");
						}
					}

					hadError = false;
				}

				// Pops the tag pushed at the start, on success and on error alike.
				NDC.pop();

			}
		}
		else {
			logger.warn("discarded message, receiving context no longer exists");
		}
	}

	/**
	 * notifyClient sends a hangup carrying the local agent ID. notifyServer raises
	 * AgentCommDisconnectedEvent only after comm establishment. A tightly coupled entry has its
	 * transport disconnection requested and is removed at once; any other entry is only marked
	 * through die().
	 */
	private void handleAgentDisconnection(AgentEntry entry, boolean notifyClient, boolean notifyServer) throws IOException {

		if (notifyClient) {
			//disconnect agent.
			entry.getWireProtocol().sendOutgoingMessage(new OutgoingHangupMessage(entry
			        .getLocalAgentID()).encode());
		}

		if (notifyServer) {
			if (State.isAgentState(state) || state instanceof CommConnectionEstablishedState) {
				epm.getEventManager().handleNow(new AgentCommDisconnectedEvent(this));
			}
		}

		if (entry.isTightlyCoupled()) {
			epm.getEventManager().handleNow(new TransportDisconnectionRequestEvent(entry.getSocketChannel()));
			TcpAgentManager.getInstance().remove(entry);
		}
		else {
			entry.die();
		}
	}

	@Override
	public String getStringizedID() {
		// Example: local 3 and global 42 give "(TcpAgent L3/G42)"; after the entry is removed both
		// lookups return -1, giving "(TcpAgent L-1/G-1)".
		int global = getEpID();
		return "(TcpAgent L" + getLocalAgentID() + "/G" + ((global == Integer.MIN_VALUE) ? "-" : String.valueOf(global)) + ")";
	}

	@Override
	public AgentState getCurrentAgentState() {
		// The state in the current config params is preferred; oldAgentState is used when the
		// params are absent or lack AGENT_STATE.
		AgentState agentState = null;
		if (configParams != null) {
			agentState = (AgentState) configParams.getOperationalParams().get(EpOperationalParam.AGENT_STATE);
		}

		if (agentState == null) {
			agentState = getOldAgentState();
		}

		return agentState;
	}

	/**
	 * @param xmlValue
	 * @throws Exception
	 */
	public boolean setProfilingAttributeValues(String xmlValue, HashMap<Integer, Object> tempSessionAttributes) throws Exception {
		// A non-null tempSessionAttributes selects session mode, which fills that map and always
		// returns true, only logging incomplete data. Otherwise this agent's identifying map,
		// privacy mode and VDI flag are set, and the method returns false if a required
		// identifying value is missing. Parse failures are logged and rethrown.
		if (logger.isTraceEnabled()) {
			logger.trace("Xml value is:" + xmlValue);
		}

		HashMap<Integer, Object> agentProfilingAttributes = null;

		boolean isSession;
		try {
			agentProfilingAttributes = parseProfilingAttributes(xmlValue);
			isSession = (tempSessionAttributes != null);
		}
		catch (Exception e) {
			logger.error("failed to parse agent parseProfilingAttributes xmlValue:" + xmlValue, e);
			throw e;
		}

		if (isSession) {
			// Only keys already in the session map are filled; other parsed attributes are
			// dropped.
			copyMapValues(agentProfilingAttributes, tempSessionAttributes);

			// Log if all negative attributes are null or attribute -3 is missing
			boolean allNegativesAreNull = true;
			// Example: {-3: null, -5: "x", 2: "y"} has a non-null negative key, but -3 is null, so
			// the info line is still logged.
			for (Integer key : tempSessionAttributes.keySet()) {
				if (key < 0 && tempSessionAttributes.get(key) != null) {
					allNegativesAreNull = false;
				}
			}

			if (allNegativesAreNull || tempSessionAttributes.get(-3) == null) {
				logger.info("Not all identifying/profiling were provided: " + xmlValue + " for this session");
			}
		}
		else {
			// Privacy mode turns on only when attribute 92 parsed as the exact string "True"; VDI
			// only when -10 parsed as Boolean TRUE, for example from type "Boolean".
			setPrivacyMode("True".equals(agentProfilingAttributes.get(92)));
			this.isVdi = Boolean.TRUE.equals(agentProfilingAttributes.get(-10));
			if (isVdi) {
				vdiIdentificationAttributeValue = agentProfilingAttributes
				        .get(contextConfiguration.getVdiIdentificationAttribute());
			}

			if (logger.isDebugEnabled()) {
				logger.debug("IsVdi [{}] , vdiIdentificationAttributeValue[{}]", isVdi, vdiIdentificationAttributeValue);
			}
			copyMapValues(agentProfilingAttributes, identifyingAttributeValues);

			// Require that all identifying values be present, except for the SM value when it isn't itself identifying
			Integer attributeForSM = contextConfiguration.getAttributeForSM();
			// When the SM attribute was added only for SM and is null, it is left out of the
			// check. Example with keys {5, -1, 9} and SM 9: {5: "a", -1: "b", 9: null} passes,
			// while {5: null, -1: "b", 9: "c"} fails in the else branch.
			if (identifyingAttributeValues.get(attributeForSM) == null && !attributeForSMIsAlsoIdentifying) {
				HashMap<Integer, Object> tempIdentifying = new HashMap<Integer, Object>(identifyingAttributeValues);
				tempIdentifying.remove(attributeForSM);
				if (tempIdentifying.containsValue(null)) {
					logger.error("Not all identifying/profiling were provided: " + xmlValue + ", identifying are: "
					        + ToStringUtils.getMapString(tempIdentifying));
					return false;
				}
			}
			else if (identifyingAttributeValues.containsValue(null)) {
				logger.error("Not all identifying/profiling were provided: " + xmlValue + ", identifying are: "
				        + ToStringUtils.getMapString(identifyingAttributeValues));
				return false;
			}
		}
		return true;
	}

	/**
	 * @param xmlValue
	 * @throws Exception
	 */
	private HashMap<Integer, Object> parseProfilingAttributes(String xmlValue) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("parsing profiling attributes [" + xmlValue + "]");
		}
		HashMap<Integer, Object> agentAttributes = new HashMap<Integer, Object>();
		DocumentBuilder builder = XMLUtil.getSecuredDocumentBuilder();
		// Uses the secured builder from XMLUtil; malformed XML throws here and reaches the caller.
		Document doc = builder.parse(new InputSource(new StringReader(xmlValue)));
		// Every AttributeValue element anywhere in the document is read; each must carry id, value
		// and type attributes, or getNamedItem returns null and the parse throws.
		NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().compile("//AttributeValue")
		        .evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++) {
			NamedNodeMap map = nodes.item(i).getAttributes();
			int id = Integer.valueOf(map.getNamedItem("id").getNodeValue());
			String value = map.getNamedItem("value").getNodeValue();
			String type = map.getNamedItem("type").getNodeValue();

			Object obj;
			// Strings are trimmed, and "Integer" or "Int32" in any case become Integer. Any other
			// type name is resolved by reflection as java.lang.<type>.parse<type>(String), so
			// "Boolean" uses Boolean.parseBoolean; an unknown name throws and fails the whole
			// parse.
			if ("String".equals(type)) {
				obj = value.trim();
			}
			else if ("Integer".equalsIgnoreCase(type) || "Int32".equalsIgnoreCase(type)) {
				obj = Integer.parseInt(value);
			}
			else {
				Method m = (Class.forName("java.lang." + type).getMethod("parse" + type, new Class[] { String.class }));
				obj = (m.invoke(null, new Object[] { value }));
			}

			// For a repeated id, the later element's value wins.
			agentAttributes.put(id, obj);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("parsed profiling attributes [" + agentAttributes + "]");
		}
		return agentAttributes;
	}

	/**
	 * Copies only keys toMap already has, including a null value from fromMap; replacing values of
	 * existing keys is not a structural change, so iterating over keySet stays valid.
	 */
	private void copyMapValues(Map<Integer, Object> fromMap, Map<Integer, Object> toMap) {
		for (Integer entryKey : toMap.keySet()) {
			if (fromMap.containsKey(entryKey)) {
				toMap.put(entryKey, fromMap.get(entryKey));
			}
		}
	}

	/**
	 * Returns the live map, so callers see later updates to it.
	 */
	public Map<Integer, Object> getIdentifyingAttributeValues() {
		return identifyingAttributeValues;
	}

	/**
	 * Get the numeric local agent ID from the agent entry, if found. If not found, log an error and return -1.
	 * 
	 * @return int, or -1 if agent entry can't be looked-up
	 */
	public int getLocalAgentID() {
		// Returns -1 once TcpAgentManager no longer maps this context.
		AgentEntry byAgentContext = TcpAgentManager.getInstance().getByAgentContext(this);
		if (byAgentContext == null) {
			logger.error("catn determined AgentLocalId , since i failed to find agent context[{}] in TcpAgentManager", this);
			return -1;
		}
		return byAgentContext.getLocalAgentID();
	}

	/**
	 * Get a numeric global agent(endpoint) ID from the agent entry.
	 * 
	 * @return int, or -1 if agent entry can't be looked-up
	 */
	@Override
	public int getEpID() {

		AgentEntry byAgentContext = TcpAgentManager.getInstance().getByAgentContext(this);
		if (byAgentContext == null) {
			return -1;
		}
		return byAgentContext.getGlobalAgentID();

	}

	/**
	 * Determine whether the agent was heard from within the agent interaction timeout. Every message from the agent
	 * resets the timer.
	 * 
	 * @return <code>true</code> if this agent has communicated lately, <code>false</code> otherwise.
	 */
	private boolean hasCommunicatedLately() {
		// Example: a 60000 ms timeout with the last message 10 s ago gives true.
		return ((System.currentTimeMillis() - lastMessageReceivedTimestamp) < contextConfiguration.getAgentInteractionTimeout());
	}

	public boolean hasTimedOut() {
		// log debug event when timing out an agent
		if (!hasCommunicatedLately()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Agent " + getStringizedID() + " timed out, requesting disconnect");
			}

			return true;
		}

		return false;
	}

	/**
	 * The simple class name of the current state, or null before a state exists; handle() checks
	 * this name against AGENT_RELATED_STATES.
	 */
	public String getStateName() {
		if (state == null) {
			return null;
		}
		else {
			return state.getClass().getSimpleName();
		}
	}

	public void notifyOfError(String logEntry) {
		// Agent-reported entries go to the separate agentlog logger.
		agentLogger.info("Log reported by Agent " + getStringizedID() + ": " + logEntry);
	}

	/**
	 * @param sessionUpdateMessage
	 */
	public void handleSessionUpdateMessage(IncomingSessionUpdateMessage sessionUpdateMessage) {

		// A fresh map from the template is parsed into, then the username is lowercased and the
		// client hostname copied before encryption, so encrypted values come from the final
		// values. On success the map is stored by request id and a session ID request is sent;
		// continuePathUpdate handles the response.
		boolean isSuccessful = false;
		String error = "unable to accept session through agent " + getEpID();
		HashMap<Integer, Object> tempSessionAttributes = new HashMap<Integer, Object>();
		try {
			tempSessionAttributes = new HashMap<Integer, Object>();
			for (Integer key : sessionAttributesTemplate.keySet()) {
				tempSessionAttributes.put(key, null);
			}
			isSuccessful = setProfilingAttributeValues(sessionUpdateMessage.getValues(), tempSessionAttributes);
			normalizeUsername(tempSessionAttributes);
			copyClientHostnameToHostname(tempSessionAttributes);
			encryptAttributes(tempSessionAttributes);
		}
		catch (Exception e) {
			logger.error(error, e);
		}

		if (isSuccessful) {
			logger.info("recived sessionUpdateMessage msg from Agent {}, session attributes [{}] ", getStringizedID(),
			        tempSessionAttributes);

			// Stored before sending so the response can find these attributes by request id.
			sessionResponseWaiting.put(sessionUpdateMessage.getRequestId(), tempSessionAttributes);
			// The device type comes from the endpoint type and the VDI flag; the request carries a
			// copy of the attribute map.
			NewEPMessage.GetSessionIdRequest request = new NewEPMessage.GetSessionIdRequest(getEpID(), 0,
			        sessionUpdateMessage.getRequestId(), buildIdentifyingAttributeMap(tempSessionAttributes),
			        getEndpointTypeDescriptor().getEndPointType().getDeviceType(isVdi()));
			epm.getResourceManagerInterface().send(request, new WeakReference<AgentContext>(this));
		}
		else {
			logger.error(error);
		}

	}

	/**
	 * @param msg
	 * @throws IOException
	 */
	public void continuePathUpdate(NewEPMessage.GetSessionIdResponse msg) throws IOException {

		// Removal means each request id is answered once; an unknown id gets an empty map, but the
		// path update is still sent.
		HashMap<Integer, Object> sessionAttributes = sessionResponseWaiting.remove(msg.getSessionRequestId());
		if (sessionAttributes != null) {
			logger.info("returning path Id: [{}] for sessionAttributes [{}] , sessionId is [{}]", msg.getEpId(),
			        sessionAttributes,
			        msg.getSessionId());
		}
		else {
			sessionAttributes = new HashMap<Integer, Object>();
			logger.info("unexpected path id [{}] for SessionRequestId[{}] . still - returning the path id to agent", msg.getEpId(),
			        msg.getSessionRequestId());
		}

		// Any response other than RejectNewSessionResponse counts as provisioned; the path update
		// goes to the agent in both cases.
		boolean isProvisionedSession = (!(msg instanceof NewEPMessage.RejectNewSessionResponse));

		// send a path update to the agent
		epm.getOutgoingMessageQueue().add(
		        new OutgoingPathUpdateMessage(getLocalAgentID(), msg.getSessionRequestId(), msg.getEpId(), msg
		                .getSessionId()));

		if (isProvisionedSession) {

			// Only a positive session ID sets attribute 93 and reports the session;
			// AgentConnectedEvent is raised for every provisioned response.
			if (msg.getSessionId() > 0) {
				sessionAttributes.put(93, DeviceType.RemoteDevice.getValue());
				epm.getEventManager().handle(new SessionReportingEvent(this, msg.getSessionId(), sessionAttributes));
			}

			epm.getEventManager().handle(new AgentConnectedEvent(this, msg.getEpId()));

			// disconnect the endpoints the response reports as disconnected by this session update
			for (Integer epId : msg.disconnectEPs) {
				logger.info("disconnecting id [{}] due to session update", epId);
				epm.getEventManager().handle(new AgentCommDisconnectedEvent(this, epId));
			}

		}
		else {
			logger.info("Session [{}] is not allowed to connect", sessionAttributes);

		}
	}

	/**
	 * @param msg
	 * @throws IOException
	 */
	public void handlePathDisconNotifFromAgent(IncomingPathDisconnectionMessage msg) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("path Id " + msg.getPathId() + " disconnected. sending PathDisconnectedMessage.Request to the EPMServices");
		}
		// The resource manager's reply is handled by handlePathDisconnection.
		PathDisconnectedMessage.Request request = new PathDisconnectedMessage.Request(msg.getEPID(), msg.getPathId());
		epm.getResourceManagerInterface().send(request, new WeakReference<AgentContext>(this));
	}

	/**
	 * @param msg
	 *        the response indicating the path has been disconnected
	 * @throws IOException
	 */
	public void handlePathDisconnection(PathDisconnectedMessage.Response msg) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("path Id " + msg.getPathId() + " disconnected. "
			        + (msg.getSessionId() > 0 ? msg.getSessionId() + " session is disconnected too." : "") + "");
		}

		// The path event is always raised; the session event only for a positive session ID.
		epm.getEventManager().handle(new PathDisconnectedEvent(this, msg.getPathId()));
		if (msg.getSessionId() > 0) {
			epm.getEventManager().handle(new SessionDisconnectedEvent(this, msg.getSessionId()));
		}

	}

	public EndpointManager getEndpointManager() {
		return epm;
	}

	/**
	 * @return the configParams
	 */
	public WindowsEpConfigParams getConfigParams() {
		return configParams;
	}

	/**
	 * @param configParams
	 *        the configParams to set
	 */
	public void setConfigParams(WindowsEpConfigParams configParams) {
		this.configParams = configParams;
	}

	/**
	 * @return the sentConfigParams
	 */
	public WindowsEpConfigParams getSentConfigParams() {
		return sentConfigParams;
	}

	/**
	 * @param sentConfigParams
	 *        the sentConfigParams to set
	 */
	public void setSentConfigParams(WindowsEpConfigParams sentConfigParams) {
		this.sentConfigParams = sentConfigParams;
	}

	/**
	 * If privacy mode is enabled, replaces the values of private attributes with their encrypted form.
	 * 
	 * @param valuesMap
	 *        the values map that we should handle the data in
	 */
	public void encryptAttributes(Map<Integer, Object> valuesMap) {
		// Non-null values of private attributes are replaced by encrypted strings under the same
		// keys. An exception stops the loop and is logged, and values already replaced stay
		// encrypted.
		try {
			if (isPrivacyMode()) {
				for (Integer attributeId : valuesMap.keySet()) {
					Object value = valuesMap.get(attributeId);

					if (getEndpointManager().getPrivacyUtil().isPrivateAttribute(attributeId)
					        && (value != null)) {
						String encryptedValueStr = getEndpointManager().getPrivacyUtil()
						        .encryptValue(attributeId, value.toString());

						// Replacing the value of an existing key is not a structural change, so
						// the keySet iteration continues.
						valuesMap.put(attributeId, encryptedValueStr);
					}
				}
			}
		}
		catch (Exception e) {
			logger.error("Failed to encrypt private attributes for endpoint: " + getStringizedID(), e);
		}
	}

	/**
	 * @param tempSessionAttributes
	 */
	private void normalizeUsername(Map<Integer, Object> tempSessionAttributes) {

		// Normalize username to lowercase
		Object username = tempSessionAttributes.get(1);
		// Attribute 1 is lowercased with the default locale through toString.
		if (username != null) {
			String normalizedUsername = username.toString().toLowerCase();
			logger.debug("Processing new session connection. Username: [{}] lowering case to:[{}]", username, normalizedUsername);
			tempSessionAttributes.put(1, normalizedUsername);
		}

	}

	/**
	 * @param tempSessionAttributes
	 */
	private void copyClientHostnameToHostname(HashMap<Integer, Object> tempSessionAttributes) {
		// A non-null attribute 87 overwrites attribute 14; a null or absent 87 leaves 14
		// untouched.
		if (tempSessionAttributes.containsKey(87)) {
			Object clientHostname = tempSessionAttributes.get(87);
			if (clientHostname != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Duplication session Client Hostname to Hostname: " + clientHostname);
				}
				tempSessionAttributes.put(14, clientHostname);
			}
		}
	}

	/**
	 * Copy the session attributes into a new map used to identify a session.
	 * 
	 * @param tempSessionAttributes
	 * @return the new map, empty if no attributes were given
	 */
	private Map<Integer, Object> buildIdentifyingAttributeMap(Map<Integer, Object> tempSessionAttributes) {
		// A shallow copy: values are shared with the input, and a null input gives an empty map.
		Map<Integer, Object> retMap = new HashMap<Integer, Object>();
		if (tempSessionAttributes != null) {
			for (Integer key : tempSessionAttributes.keySet()) {
				retMap.put(key, tempSessionAttributes.get(key));
			}
		}
		return retMap;
	}

	public boolean isUseSSL() {
		return contextConfiguration.isUseSSL();
	}

}
