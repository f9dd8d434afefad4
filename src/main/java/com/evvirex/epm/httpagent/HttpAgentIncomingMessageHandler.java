/*
 * Routes incoming HTTP agent messages to per-agent contexts that it looks up through the agent
 * manager. A registration message is matched by identifying attributes. A known agent handles it
 * at once; for an unknown agent the message is posted to the event bus, where this object's
 * subscriber passes it to the agent manager, and the caller gets an empty reply. Every other
 * message type is treated as an endpoint message and routed by endpoint id.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.evvirex.epm.httpagent.messages.incoming.IncomingMessage;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAgentIncomingMessageHandler implements IncomingMessageHandler {
    private static Logger LOG = LoggerFactory.getLogger(HttpAgentIncomingMessageHandler.class);
    private AgentManager agentManager;
    private EventBus eventBus;


    public HttpAgentIncomingMessageHandler(AgentManager agentManager, EventBus eventBus) {
        this.agentManager =agentManager;
        this.eventBus =eventBus;
        // Registering in the constructor makes asyncRegisterAgent the subscriber for the
        // RegisterAgentMessage posts that registerAgent makes.
        this.eventBus.register(this);
    }

    @Subscribe
    public void asyncRegisterAgent(RegisterAgentMessage message){
        LOG.trace("Enter asyncRegisterAgent()::[{}]",message);
        agentManager.registerAgent(message);
        LOG.trace("Exit asyncRegisterAgent()::");
    }

    @Override
    public OutgoingMessages handleMessage(IncomingMessage incomingMessage) throws HttpAgentByEPIdNotFoundException {
        LOG.trace("Enter handleMessage():: [{}]",incomingMessage);
        OutgoingMessages outgoingMessages ;
        switch(incomingMessage.getMessageType()){
            case RegisterAgent :
                outgoingMessages =registerAgent((RegisterAgentMessage)incomingMessage);
                break;
            // Any type other than RegisterAgent is cast to IncomingEndpointMessage, so a message
            // of another class here fails with ClassCastException.
            default:
                outgoingMessages =handleEndpointMessage((IncomingEndpointMessage)incomingMessage);

        }
        LOG.trace("Exit handleMessage()::");
        return outgoingMessages;
    }



    private OutgoingMessages handleEndpointMessage(IncomingEndpointMessage message) throws HttpAgentByEPIdNotFoundException {
        LOG.trace("Enter handleEndpointMessage()::");
        HttpAgentContext agentContext = agentManager.getAgentContext(message.getEpId());
        if (agentContext !=null){
            LOG.debug("agent context found [{}]",agentContext);
            OutgoingMessages response = agentContext.handleRequest(message);
            LOG.trace("Exit handleEndpointMessage()::");
            return response;
        }
        // An unknown endpoint id is reported as an exception rather than an empty reply, unlike an
        // unknown agent at registration.
        throw new HttpAgentByEPIdNotFoundException(message.getEpId());
    }

    private OutgoingMessages registerAgent(RegisterAgentMessage message) {
        LOG.trace("Enter registerAgent()::");
        OutgoingMessages response;
        HttpAgentContext agentContext = agentManager.getAgentContext(message.getAgentIdentifyingAttributes());
        if (agentContext !=null){
            LOG.info("registerAgent()::agent context found [{}] passing RegisterAgentMessage to context",agentContext);
            response =agentContext.handleRequest(message);
        } else {
            LOG.info("registerAgent::agent context not found for identifying attributes[{}] , calling async registration",message.getAgentIdentifyingAttributes());
            eventBus.post(message);
            // The reply is empty for now; any registration outcome depends on the subscriber's
            // later call to the agent manager.
            response =new OutgoingMessages();
        }
        LOG.trace("Exit registerAgent()::");
        return response;

    }
}
