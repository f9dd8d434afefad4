package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.common.agent.configuration.EpConfigParams;
import com.evvirex.common.messages.epmservices.GetEpConfigParamsMessage;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.messages.epmservices.PathDisconnectedMessage;
import com.evvirex.epm.comm.messages.IncomingAgentArcTupleMessage;
import com.evvirex.epm.comm.messages.IncomingAgentDisconnectedMessage;
import com.evvirex.epm.comm.messages.IncomingAgentTupleMessage;
import com.evvirex.epm.comm.messages.IncomingConfigurationRequestMessage;
import com.evvirex.epm.comm.messages.IncomingEndpointAttributeMessage;
import com.evvirex.epm.comm.messages.IncomingFilesListMessage;
import com.evvirex.epm.comm.messages.IncomingLogMessage;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.comm.messages.IncomingPathDisconnectionMessage;
import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.comm.messages.IncomingSessionUpdateMessage;
import com.evvirex.epm.comm.messages.IncomingUnmonitoredUsersMessage;
import com.evvirex.epm.comm.messages.OutgoingConfigurationMessage;
import com.evvirex.epm.events.AgentDisconnectedEvent;
import com.evvirex.epm.events.EpConfigurationReadyEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State for an agent whose connection is fully set up. Report, tuple, session, path and log
 * traffic is handled here without leaving the state. Configuration pushes and requests move to the
 * awaiting states, and an agent disconnect drops back to CommConnectionEstablishedState.
 */
public class ConnectionEstablishedState extends State {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionEstablishedState.class);

    public ConnectionEstablishedState(TcpAgentContext context) {
        super(context);
        logger.info("Agent " + context.getEpID() + " fully connected");
    }

    @Override
    public State event(Object msg) throws StateMachineException, IOException {

        // Attempt to retrieve our context. If it has been garbage collected, we just do nothing.
        TcpAgentContext context = agentContext.get();
        // The context is only weakly held, so it may already be collected; null is returned
        // instead of a next state.
        if (context == null) {
            return null;
        }

        if (msg instanceof IncomingReportMessage) {
            IncomingReportMessage report = (IncomingReportMessage) msg;
            // Reports with no attribute data are dropped, and the state does not change.
            if (report.getAttributeData().size() != 0) {
                context.getEndpointManager().getIncomingMessageConsumer().handleMessage(report);
            }
        } else if (msg instanceof IncomingAgentTupleMessage || msg instanceof IncomingAgentArcTupleMessage || msg instanceof IncomingEndpointAttributeMessage) {
            // Tuple, arc tuple and endpoint attribute messages all go to the same consumer
            // unchanged.
            context.getEndpointManager().getIncomingMessageConsumer().handleMessage((IncomingMessage)msg);
        } else if (msg instanceof IncomingUnmonitoredUsersMessage){
            IncomingUnmonitoredUsersMessage unmonitoredUsersMessages = (IncomingUnmonitoredUsersMessage) msg;
            context.getEndpointManager().getIncomingMessageConsumer().handleMessage(unmonitoredUsersMessages);
        } else if (msg instanceof IncomingFilesListMessage){
            IncomingFilesListMessage filesListMessage = (IncomingFilesListMessage) msg;
            context.getEndpointManager().getIncomingMessageConsumer().handleMessage(filesListMessage);
        } else if (msg instanceof IncomingSessionUpdateMessage) {
            IncomingSessionUpdateMessage session = (IncomingSessionUpdateMessage) msg;
            context.handleSessionUpdateMessage(session);
        } else if (msg instanceof IncomingPathDisconnectionMessage){
            logger.info("received a disconnection for path on agent "+context.getStringizedID());
            IncomingPathDisconnectionMessage pathDisconnectionMessage = (IncomingPathDisconnectionMessage) msg;
            context.handlePathDisconNotifFromAgent(pathDisconnectionMessage);
        }  else if (msg instanceof PathDisconnectedMessage.Response){
            logger.info("received a path disconnection response [{}] for path on agent [{}]",msg, context.getStringizedID());
            PathDisconnectedMessage.Response pathDisconnectionRsp = (PathDisconnectedMessage.Response) msg;
            context.handlePathDisconnection(pathDisconnectionRsp);
        }  else if (msg instanceof NewEPMessage.GetSessionIdResponse){
            logger.info("received a new EP Message rsp [{}] for agent[{}]",msg, context.getStringizedID());
            NewEPMessage.GetSessionIdResponse rsp = (NewEPMessage.GetSessionIdResponse) msg;
            context.continuePathUpdate(rsp);
        } else if (msg instanceof IncomingLogMessage) {
            IncomingLogMessage lm = (IncomingLogMessage) msg;
            context.notifyOfError(lm.getEntry());
        } else if (msg instanceof EpConfigurationReadyEvent) {
            EpConfigurationReadyEvent event = (EpConfigurationReadyEvent) msg;
            EpConfigParams epConfigParams = event.getEpConfigParams();

            // A configuration is skipped only if the current or the last sent config has a
            // strictly higher AgentConfigVersion. Example: last sent 7, event carries 5, so it is
            // ignored; an event carrying 7 is still sent again.
            if ((context.getConfigParams() != null && context.getConfigParams().getAgentConfigVersion() > epConfigParams.getAgentConfigVersion()) ||
                    (context.getSentConfigParams() != null && context.getSentConfigParams().getAgentConfigVersion() > epConfigParams.getAgentConfigVersion())) {
                logger.info("AgentConfigVersion with bigger version already sent. ignoring this one. configParamsAgentConfigVersion: " + epConfigParams.getAgentConfigVersion());
                // Ignoring an older config keeps the agent in this state.
                return this;
            }

            logger.info("sending new configuration to EP: " + context.getStringizedID() + "," + event.toString());
            OutgoingConfigurationMessage cmsg = new OutgoingConfigurationMessage(context.getLocalAgentID(),
                    event.getConfigBytes(),
                    event.getEpConfigParams().getConfigId(),
                    event.getEnabledMonitorConfiguration(),
                    event.getEnabledMonitorConfigId(),
                    context.getAgentVersion());
            // The config is queued before the sent params are recorded, so a later, older event is
            // compared against this version.
            context.getEndpointManager().getOutgoingMessageQueue().add(cmsg);
            // The agent leaves the fully connected state here, so a disconnected event is raised
            // while the connection stays open.
            context.getEndpointManager().getEventManager().handle(new AgentDisconnectedEvent(context, System.currentTimeMillis()));
            context.setSentConfigParams(event.getEpConfigParams());

            // The agent's reply to the new config is handled by AwaitingConfigurationErrorsState.
            return new AwaitingConfigurationErrorsState(context);
        }
        else if (msg instanceof IncomingConfigurationRequestMessage)
        {
            // The request to the EP services is keyed by the global agent ID, not the local one.
            int epId = TcpAgentManager.getInstance().getByAgentContext(context).getGlobalAgentID();
            int version = ((IncomingConfigurationRequestMessage) msg).getVersion();

            logger.info("recieved a new configuration request from Agent. epId: G" + epId + ", configVersion: " + version);

            // The version the agent reports is stored as its config id before the parameters are
            // asked for.
            context.setConfigId(version);

            GetEpConfigParamsMessage.Request request = new GetEpConfigParamsMessage.Request(epId);
            // The request does not block, and the answer is awaited in
            // AwaitingEPConfigurationState.
            context.getEndpointManager().getAsyncCommHandler().sendRequestNoWait(request);
            context.getEndpointManager().getEventManager().handle(new AgentDisconnectedEvent(context, System.currentTimeMillis()));

            return new AwaitingEPConfigurationState(context);
        }
        else if (msg instanceof IncomingAgentDisconnectedMessage)
        {
            logger.info("received an agent disconnection notification");
            context.getEndpointManager().getEventManager().handle(new AgentDisconnectedEvent(context, System.currentTimeMillis()));
            // Only the agent session ended, so the state falls back to the comm-level connection.
            return new CommConnectionEstablishedState(context);
        }
        else if (msg instanceof IncomingLogUploadMessage) {
            handleLogUploadMessage(msg, context);
        } else if (msg instanceof Event) {
            try {
                // A StateMachineException from the shared handler is replaced by an
                // IllegalMessageException naming this state and message. An IOException still
                // propagates.
                return handleAgentControlMessage((Event)msg, context, logger);
            }
            catch (StateMachineException sme)
            {}
            throw new IllegalMessageException(this, msg);
        }
        else {
            // Any other message type is rejected in this state.
            throw new IllegalMessageException(this, msg);
        }

        // Every handled message that causes no transition keeps this state.
        return this;
    }
}
