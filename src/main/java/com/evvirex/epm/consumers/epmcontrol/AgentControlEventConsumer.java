/*
 * Routes operator control events for agents (stop, start, permanent shutdown, log configuration
 * change, log upload, redirect, file listing and file upload) to the agent they target. The event
 * manager delivers each event whose class is listed by getInterest to handle. handle looks up the
 * endpoint ID in the TcpAgentManager singleton and passes the event unchanged to that agent's
 * context. If no agent with that ID is registered in this EPM, the event is logged and dropped, so
 * the consumer keeps no state of its own.
 */
package com.evvirex.epm.consumers.epmcontrol;

import com.evvirex.epm.core.AgentEntry;
import com.evvirex.epm.events.AgentListFilesEvent;
import com.evvirex.epm.events.AgentLogConfigChangeEvent;
import com.evvirex.epm.events.AgentPermanentShutdownEvent;
import com.evvirex.epm.events.AgentRedirectRequestEvent;
import com.evvirex.epm.events.AgentStartEvent;
import com.evvirex.epm.events.AgentStartLogUploadEvent;
import com.evvirex.epm.events.AgentStopEvent;
import com.evvirex.epm.events.AgentUploadFilesEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.tcpagent.TcpAgentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentControlEventConsumer implements EventConsumer {
	private static final Logger logger = LoggerFactory.getLogger(AgentControlEventConsumer.class);
	
	/**
	 * No setup is needed because every lookup goes through the TcpAgentManager singleton at handle
	 * time rather than through a held reference.
	 */
	@Override
	public void init(EventManager eventManager) {
		// do nothing
	}

	// we will listen to these events here
	@Override
	public Class[] getInterest() {
		// Each class listed here has a matching instanceof branch in handle; a class added here
		// without a branch would be delivered and then silently ignored.
		return new Class[]{
				AgentStopEvent.class,
				AgentStartEvent.class,
				AgentLogConfigChangeEvent.class,
				AgentStartLogUploadEvent.class,
				AgentPermanentShutdownEvent.class,
				AgentRedirectRequestEvent.class,
				AgentListFilesEvent.class,
				AgentUploadFilesEvent.class
				};
	}

	/**
	 * Only logs; there is nothing to open or schedule.
	 */
	@Override
	public void start() {
		logger.info("starting AgentControlEventConsumer...");
	}

	/**
	 * Branches are tested top to bottom and the first match wins, so at most one branch runs per
	 * event. Every branch uses the same lookup-then-delegate pattern, and an event that matches
	 * none of them is ignored without a log line.
	 */
	@Override
	public void handle(Event o) {
		if (o instanceof AgentPermanentShutdownEvent) {
			AgentPermanentShutdownEvent event = (AgentPermanentShutdownEvent)o;
			// Checking isDebugEnabled first skips building the concatenated message when debug
			// logging is off.
			if(logger.isDebugEnabled()){
				logger.debug("received a permanent shutdown event for EPID " + event.getEndpointID());
			}
			// A null result means this EPM does not hold an agent for that endpoint ID, which can
			// happen when the event was meant for an agent connected elsewhere.
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				// Logged at info rather than as an error because an unknown ID is an expected case
				// here, and the event goes no further.
				logger.info("EPM was requested to permanently shutdown EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);				
			}
		}
		else if (o instanceof AgentStopEvent) {
			AgentStopEvent event = (AgentStopEvent)o;
			if(logger.isDebugEnabled()){
				logger.debug("received a stop event for EPID " + event.getEndpointID());
			}
			// Same lookup as the shutdown branch; the agent context, not this consumer, decides
			// what stopping involves.
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to stop the agent on EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);				
			}
		}
		else if (o instanceof AgentStartEvent) {
			AgentStartEvent event = (AgentStartEvent)o;
			if(logger.isDebugEnabled()){
				logger.debug("received a start event for EPID " + event.getEndpointID());
			}
			// A start request for an unknown endpoint is dropped the same way as the other
			// commands.
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to start the agent on EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);		
			}
		}
		else if (o instanceof AgentLogConfigChangeEvent) {
			AgentLogConfigChangeEvent event = (AgentLogConfigChangeEvent)o;
			if(logger.isDebugEnabled()){
				logger.debug("received a log config change event for EPID " + event.getEndpointID());
			}
			// The log configuration itself travels inside the event; this consumer only picks the
			// target agent.
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to change log for agent on EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);		
			}
		}
		else if (o instanceof AgentStartLogUploadEvent) {
			AgentStartLogUploadEvent event = (AgentStartLogUploadEvent)o;
			if(logger.isDebugEnabled()){
				logger.debug("received a log start upload event for EPID " + event.getEndpointID());
			}
			// The miss message here names a TCP agent, while the other branches say EPID, but the
			// lookup and the outcome are the same.
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to start log upload for agent on EPID " + event.getEndpointID() + " however no such TCP Agent exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);		
			}			
		}
		else if (o instanceof AgentRedirectRequestEvent) {
			AgentRedirectRequestEvent event = (AgentRedirectRequestEvent)o;
			if(logger.isDebugEnabled()){
				// The target EPM ID is logged alongside the endpoint ID so a redirect can be
				// traced from both sides.
				logger.debug("received a Redirect command, EPID: " + event.getEndpointID() + " EPM ID:" +event.getToEPMID());
			}
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to redirect EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);		
			}			
		}
		else if (o instanceof AgentListFilesEvent) {
			AgentListFilesEvent event = (AgentListFilesEvent)o;
			if(logger.isDebugEnabled()){
				logger.debug("received a list files command, EPID: " + event.getEndpointID());
			}
			// Only the local agent can answer a file listing, so an unknown ID ends the request
			// here.
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to send a list files command to EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);		
			}			
		}
		else if (o instanceof AgentUploadFilesEvent) {
			AgentUploadFilesEvent event = (AgentUploadFilesEvent)o;
			if(logger.isDebugEnabled()){
				// The requested file list is logged only at debug level because it can be long.
				logger.debug("received an upload files command, EPID: " + event.getEndpointID() + ", Files: " + event.getFilesList());
			}
			AgentEntry entry = TcpAgentManager.getInstance().getByGlobalAgentId(event.getEndpointID());
			if(entry==null){
				logger.info("EPM was requested to send an upload files command to EPID " + event.getEndpointID() + " however no such EPID exists in this EPM");
			}else {
				// let the agent context handle the event
				entry.getAgentContext().handle(event);		
			}			
		}
	}

	/**
	 * Only logs; nothing was acquired in init or start.
	 */
	@Override
	public void stop() {
		logger.info("stopping AgentControlEventConsumer...");
	}

}
