package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.common.model.agent.AgentState;
import com.evvirex.common.resturls.RestUrlLocator;
import com.evvirex.epm.EndpointManager;
import com.evvirex.epm.comm.messages.IncomingAgentEventLogMessage;
import com.evvirex.epm.comm.messages.IncomingAgentPermanentShutdownRequestMessage;
import com.evvirex.epm.comm.messages.IncomingAgentStopRequestMessage;
import com.evvirex.epm.comm.messages.IncomingLogUploadMessage;
import com.evvirex.epm.comm.messages.IncomingUrlRequestMessage;
import com.evvirex.epm.comm.messages.OutgoingListFilesCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingLogConfigChangeCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingPermanentShutdownCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingRedirectMessage;
import com.evvirex.epm.comm.messages.OutgoingStartAgentCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingStartLogUploadCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingStopAgentCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingUploadFilesCommandMessage;
import com.evvirex.epm.comm.messages.OutgoingUrlMessage;
import com.evvirex.epm.events.AgentListFilesEvent;
import com.evvirex.epm.events.AgentLogConfigChangeEvent;
import com.evvirex.epm.events.AgentPermanentShutdownEvent;
import com.evvirex.epm.events.AgentRedirectRequestEvent;
import com.evvirex.epm.events.AgentStartEvent;
import com.evvirex.epm.events.AgentStartLogUploadEvent;
import com.evvirex.epm.events.AgentStopEvent;
import com.evvirex.epm.events.AgentUploadFilesEvent;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.SaveAgentLogEvent;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.util.FileUploadClient;
import com.evvirex.system.platforminvoker.PlatformEnvironmentProperties;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

/**
 * Base of the agent connection state machine. Each state handles one event and returns the state
 * to use next.
 */
public abstract class State {

    /**
     * Simple names of the states counted as agent states. These must match the classes tested in
     * isAgentState.
     */
    public static final Vector<String> AGENT_RELATED_STATES = new Vector<>();

    static {
        AGENT_RELATED_STATES.add(AwaitingEPConfigurationState.class.getSimpleName());
        AGENT_RELATED_STATES.add(AwaitingConfigurationErrorsState.class.getSimpleName());
        AGENT_RELATED_STATES.add(ConnectionEstablishedState.class.getSimpleName());
    }

    /**
     * Handle given event.
     *
     * @param msg given event to handle.
     * @return next state
     * @throws StateMachineException thrown if unexpected event received.
     */
    public abstract State event(Object msg) throws StateMachineException, IOException;

    /**
     * Held weakly so that states do not keep a context alive. Subclasses must handle get()
     * returning null.
     */
    protected WeakReference<TcpAgentContext> agentContext;

    protected State(TcpAgentContext agentContext) {
        this.agentContext = new WeakReference<TcpAgentContext>(agentContext);
    }

    public static boolean isAgentState(final State state) {
        return ((state instanceof AwaitingEPConfigurationState) || (state instanceof AwaitingConfigurationErrorsState) || (state instanceof ConnectionEstablishedState));
    }

    /**
     * Shared handling of control events. Most commands are queued only in an agent state or in
     * CommConnectionEstablishedState. Otherwise they throw, as does any event type not listed
     * here.
     */
    public State handleAgentControlMessage(final Event msg, final TcpAgentContext context, final Logger logger) throws IOException, StateMachineException {
        if (msg instanceof AgentPermanentShutdownEvent) {
            if ((isAgentState(this)) || (isCommConnected())) {
                logger.info("requesting permanent shutdown of Agent " + context.getStringizedID());

                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingPermanentShutdownCommandMessage(context.getLocalAgentID()));
                // Disabled is recorded only after the shutdown command is queued. The ack state
                // receives this state.
                updateAgentModeForOldAgent(context, AgentState.Disabled);

                return new AwaitingPermanentShutdownAckState(context, this);
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentStopEvent) {

            if ((isAgentState(this)) || (isCommConnected())) {
                logger.info("requesting stop of Agent " + context.getStringizedID());
                // Only a Server requester gives Stopped; any other requester gives SelfStopped.
                // The state itself does not change.
                if (((AgentStopEvent) msg).getStopRequester() == AgentStopEvent.StopRequester.Server)
                    updateAgentModeForOldAgent(context, AgentState.Stopped);
                else
                    updateAgentModeForOldAgent(context, AgentState.SelfStopped);

                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingStopAgentCommandMessage(context.getLocalAgentID()));
                return this;
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentLogConfigChangeEvent) {
            if ((isAgentState(this)) || (isCommConnected())) {
                AgentLogConfigChangeEvent lmsg = (AgentLogConfigChangeEvent) msg;

                logger.info("requesting log level change of Agent " + context.getStringizedID() + " to a new log configuration");
                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingLogConfigChangeCommandMessage(context.getLocalAgentID(), lmsg.getNewLogConfig()));
                return this;
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentRedirectRequestEvent) {
            if ((isAgentState(this)) || (isCommConnected())) {
                AgentRedirectRequestEvent lmsg = (AgentRedirectRequestEvent) msg;

                logger.info("requesting redirect " + context.getStringizedID());
                // The redirect message receives the current state as well as the target EPM ID.
                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingRedirectMessage(context.getLocalAgentID(), lmsg.getToEPMID(), this));
                return this;
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentStartLogUploadEvent) {
            if ((isAgentState(this)) || (isCommConnected())) {
                logger.info("requesting log upload from Agent " + context.getStringizedID());
                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingStartLogUploadCommandMessage(context.getLocalAgentID()));
                return this;
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentListFilesEvent){
            if ((isAgentState(this)) || (isCommConnected())) {
                logger.info("requesting files list from Agent " + context.getStringizedID());
                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingListFilesCommandMessage(context.getLocalAgentID()));
                return this;
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentUploadFilesEvent){
            if ((isAgentState(this)) || (isCommConnected())) {
                logger.info("requesting files upload from Agent " + context.getStringizedID());
                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingUploadFilesCommandMessage(context.getLocalAgentID(),((AgentUploadFilesEvent) msg).getFilesList()));
                return this;
            }
            throw new StateMachineException("unexpected state call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
        }
        if (msg instanceof AgentStartEvent) {
            // Active is recorded in every state before any check. The start command is queued only
            // from CommConnectionEstablishedState, and this branch never throws.
            updateAgentModeForOldAgent(context, AgentState.Active);
            if ((isCommConnected())) {
                context.getEndpointManager().getOutgoingMessageQueue().add(new OutgoingStartAgentCommandMessage(context.getLocalAgentID()));
                logger.info("unexpected start request recieved from UI for agent " + context.getStringizedID()
                        + " in state " + this.getClass().getName() + ". Nothing is going to be done");
            }
            return this;
        }
        // These agent requests are passed to the event manager in any state, without a state
        // check.
        if ((msg instanceof IncomingAgentEventLogMessage) ||
                (msg instanceof IncomingAgentStopRequestMessage) ||
                (msg instanceof IncomingAgentPermanentShutdownRequestMessage)) {
            context.getEndpointManager().getEventManager().handle(msg);
            return this;
        }
        if (msg instanceof IncomingUrlRequestMessage) {
            RestUrlLocator restUrlLocator = context.getEndpointManager().getRestUrlLocator();

            // The URLs are looked up for this machine's id, and the agent gets both the plain and
            // the secure URL plus the SSL flag.
            int machineId = PlatformEnvironmentProperties.getInstance().getMachineId();
            String url = restUrlLocator.getExternalUrl(machineId);
            String secureUrl = restUrlLocator.getExternalSecureUrl(machineId);

            OutgoingUrlMessage urlMessage = new OutgoingUrlMessage(context.getLocalAgentID(), secureUrl, url, context.isUseSSL());
            context.getEndpointManager().getOutgoingMessageQueue().add(urlMessage);

            return this;
        }
        // Reached by any event type not handled above, in every state.
        throw new StateMachineException("unexpected message call for function handleAgentControlMessage. state " + this.getClass().getName() + " called with event " + msg.getClass().getName());
    }

    /**
     * True for CommConnectionEstablishedState and any subclass of it.
     */
    private boolean isCommConnected() {
        return this instanceof CommConnectionEstablishedState;
    }

    private void updateAgentModeForOldAgent(final TcpAgentContext context, final AgentState agentState) {
        context.setOldAgentState(agentState);
    }

    /**
     * msg must be an IncomingLogUploadMessage, or the cast fails. The event is raised only when
     * the upload response is read.
     */
    protected void handleLogUploadMessage(Object msg, final TcpAgentContext context) {
        final IncomingLogUploadMessage logUploadMessage = (IncomingLogUploadMessage) msg;
       final EndpointManager endpointManager = context.getEndpointManager();
        FileUploadClient.uploadFileToManagement(endpointManager.getRestUrlLocator(), logUploadMessage.getZippedLogs(),
                new ResponseExtractor<Object>() {
                    @Override
                    public Object extractData(ClientHttpResponse clientHttpResponse) throws IOException {
                        // The response body is taken as the stored file path, decoded with the
                        // platform default charset.
                        String filePath = IOUtils.toString(clientHttpResponse.getBody());
                        // The file counts and byte counts from the agent message are passed on
                        // with the path.
                        endpointManager.getEventManager().handle(
                                new SaveAgentLogEvent(context.getEpID(),
                                        logUploadMessage.getTotalFiles(),
                                        logUploadMessage.getCurrentFileNumber(),
                                        logUploadMessage.getTotalSizeInBytes(),
                                        logUploadMessage.getCurrentSizeInBytes(),
                                        filePath));

                        return null;
                    }
                });
    }
}
