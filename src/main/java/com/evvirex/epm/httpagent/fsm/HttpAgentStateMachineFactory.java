package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.StateMachine;
import com.evvirex.common.fsm.StateMachineBuilder;
import com.evvirex.common.fsm.StateMachineFactory;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.messages.epmservices.PathDisconnectedMessage;
import com.evvirex.epm.consumers.ConnectivityEventConsumer;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.httpagent.LogCollectionHandler;
import com.evvirex.epm.httpagent.fsm.events.HttpAgentCommDisconnect;
import com.evvirex.epm.httpagent.fsm.events.NewEPConfiguration;
import com.evvirex.epm.httpagent.fsm.requests.DisconnectSessionFailed;
import com.evvirex.epm.httpagent.fsm.requests.GetEPConfigurationFailed;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdFailed;
import com.evvirex.epm.httpagent.fsm.requests.GetSessionIdResponse;
import com.evvirex.epm.httpagent.messages.incoming.AgentDownMessage;
import com.evvirex.epm.httpagent.messages.incoming.ConfigurationStatusMessage;
import com.evvirex.epm.httpagent.messages.incoming.DisableAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.EventLogMessage;
import com.evvirex.epm.httpagent.messages.incoming.FileUploadMessage;
import com.evvirex.epm.httpagent.messages.incoming.FilesListMessage;
import com.evvirex.epm.httpagent.messages.incoming.GetConfigurationMessage;
import com.evvirex.epm.httpagent.messages.incoming.KeepAliveMessage;
import com.evvirex.epm.httpagent.messages.incoming.LogUploadMessage;
import com.evvirex.epm.httpagent.messages.incoming.RegisterAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.RegisterSessionMessage;
import com.evvirex.epm.httpagent.messages.incoming.ReportMessage;
import com.evvirex.epm.httpagent.messages.incoming.SessionDisconnectMessage;
import com.evvirex.epm.httpagent.messages.incoming.StopAgentMessage;
import com.evvirex.epm.httpagent.messages.incoming.TupleMessage;
import com.evvirex.epm.httpagent.messages.incoming.UnmonitoredUsersMessage;
import com.evvirex.epm.httpagent.messages.incoming.builders.WindowsAgentBinaryMessageParser;
import com.evvirex.mdg.jda.DA;
import com.google.common.eventbus.EventBus;

import org.slf4j.LoggerFactory;

/**
 * Builds the HTTP agent machine once; every context gets that same instance, since the machine
 * keeps no per-context data.
 */
public class HttpAgentStateMachineFactory implements StateMachineFactory<HttpAgentContextState> {

    private StateMachine<HttpAgentContextState> stateMachine;
    private EventBus eventBus;
    private EventManager eventManager;
    private AgentConfigurationManager agentConfigurationManager;
    private WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser;
    private ConnectivityEventConsumer connectivityEventConsumer;
    private DA macDA;
    private LogCollectionHandler logCollectionHandler;

    public HttpAgentStateMachineFactory(EventBus eventBus, EventManager eventManager, AgentConfigurationManager agentConfigurationManager,
            WindowsAgentBinaryMessageParser windowsAgentBinaryMessageParser, ConnectivityEventConsumer connectivityEventConsumer, DA macDA,
            LogCollectionHandler logCollectionHandler) {
        this.eventBus = eventBus;
        this.eventManager = eventManager;
        this.agentConfigurationManager = agentConfigurationManager;
        this.windowsAgentBinaryMessageParser = windowsAgentBinaryMessageParser;
        this.connectivityEventConsumer = connectivityEventConsumer;
        this.macDA = macDA;
        this.logCollectionHandler = logCollectionHandler;
        // Must stay after the field assignments, because buildStateMachine passes them into the
        // actions.
        this.stateMachine = buildStateMachine();
    }

    @Override
    public StateMachine<HttpAgentContextState> getStateMachine() {
        return stateMachine;
    }

    public StateMachine<HttpAgentContextState> buildStateMachine() {
        HandleAgentRegisterMessage handleAgentRegisterMessage = new HandleAgentRegisterMessage(eventBus);
        HandleHttpAgentCommDisconnect handleHttpAgentCommDisconnect = new HandleHttpAgentCommDisconnect(connectivityEventConsumer);

        // AwaitingRegistration waits for the EP id; the reply's agent state picks Active, Stopped
        // or Disabled. Those three handle the same messages, and entering any of them notifies
        // the connectivity consumer of the agent's state.
        StateMachineBuilder<HttpAgentContextState> builder = StateMachineBuilder.<HttpAgentContextState> withState(HttpAgentContextState.AwaitingRegistration)
                .onEvent(RegisterAgentMessage.class).execute(handleAgentRegisterMessage)
                .onEvent(NewEPMessage.GetEpIdResponse.class).execute(new HandleAgentRegistrationResponse())
                .onEvent(HttpAgentCommDisconnect.class).execute(handleHttpAgentCommDisconnect);

        NotifyOnAgentStateChange notifyOnAgentStateChange = new NotifyOnAgentStateChange(eventManager);
        HandleGetEPConfigurationMessage handleGetEPConfigurationMessage = new HandleGetEPConfigurationMessage(eventBus);
        HandleGetEPConfigurationResponse handleGetEPConfigurationResponse = new HandleGetEPConfigurationResponse(agentConfigurationManager);
        InjectMessageToEventQueue injectMessageToEventQueue = new InjectMessageToEventQueue(windowsAgentBinaryMessageParser, eventManager, macDA);
        HandleConfigurationStatusMessage handleConfigurationStatusMessage = new HandleConfigurationStatusMessage(windowsAgentBinaryMessageParser);
        HandleLogUploadMessage handleLogUploadMessage = new HandleLogUploadMessage();
        handleLogUploadMessage.setBinaryMsgParser(windowsAgentBinaryMessageParser);
        handleLogUploadMessage.setLogCollectionHandler(logCollectionHandler);
        HandleAgentDownMessage handleAgentDownMessage = new HandleAgentDownMessage();
        HandleRegisterSessionRequest handleRegisterSessionRequest = new HandleRegisterSessionRequest(eventBus);
        HandleRegisterSessionResponse handleRegisterSessionResponse = new HandleRegisterSessionResponse(eventManager);
        HandleDisconnectSessionRequest handleDisconnectSessionRequest = new HandleDisconnectSessionRequest(eventBus, eventManager);

        for (HttpAgentContextState state : new HttpAgentContextState[] { HttpAgentContextState.Active, HttpAgentContextState.Stopped,
                HttpAgentContextState.Disabled }) {
            builder.andState(state).onEnter(notifyOnAgentStateChange)
                    .onEvent(RegisterAgentMessage.class).execute(handleAgentRegisterMessage)
                    .onEvent(KeepAliveMessage.class).execute(handleGetEPConfigurationMessage)
                    .onEvent(GetConfigurationMessage.class).execute(handleGetEPConfigurationMessage)
                    .onEvent(NewEPConfiguration.class).execute(handleGetEPConfigurationResponse)
                    .onEvent(GetEPConfigurationFailed.class).execute(handleGetEPConfigurationResponse)
                    .onEvent(ReportMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(TupleMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(UnmonitoredUsersMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(FilesListMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(StopAgentMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(DisableAgentMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(EventLogMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(FileUploadMessage.class).execute(injectMessageToEventQueue)
                    .onEvent(ConfigurationStatusMessage.class).execute(handleConfigurationStatusMessage)
                    .onEvent(LogUploadMessage.class).execute(handleLogUploadMessage)
                    .onEvent(AgentDownMessage.class).execute(handleAgentDownMessage)
                    .onEvent(RegisterSessionMessage.class).execute(handleRegisterSessionRequest)
                    .onEvent(GetSessionIdResponse.class).execute(handleRegisterSessionResponse)
                    .onEvent(GetSessionIdFailed.class).execute(handleRegisterSessionResponse)
                    .onEvent(SessionDisconnectMessage.class).execute(handleDisconnectSessionRequest)
                    .onEvent(PathDisconnectedMessage.Response.class).execute(handleDisconnectSessionRequest)
                    .onEvent(DisconnectSessionFailed.class).execute(handleDisconnectSessionRequest)
                    .onEvent(HttpAgentCommDisconnect.class).execute(handleHttpAgentCommDisconnect);
        }

        return builder.createStateMachine(LoggerFactory.getLogger(HttpAgentStateMachineFactory.class.getPackage().getName()
                + ".statemachine"));
    }
}
