/*
 * Requests the endpoint configuration for an agent that has none yet, on any incoming endpoint
 * message. A request is posted on the EventBus only when the context's config id is 0 and no
 * request is pending. The pending flag is set before posting and is cleared by
 * HandleGetEPConfigurationResponse when the reply or failure arrives. The context state is never
 * changed here.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.fsm.Action;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.fsm.requests.GetEPConfiguration;
import com.evvirex.epm.httpagent.messages.incoming.IncomingEndpointMessage;
import com.google.common.eventbus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleGetEPConfigurationMessage implements Action<HttpAgentContext,HttpAgentContextState,IncomingEndpointMessage> {
    private static Logger LOG = LoggerFactory.getLogger(HandleGetEPConfigurationMessage.class);

    private EventBus eventBus;

    public HandleGetEPConfigurationMessage(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, IncomingEndpointMessage event) {
        LOG.trace("Enter execute()::[{}],[{}]", context, event);
        // Config id 0 means no configuration has been applied. The waiting flag stops a second
        // request while one is pending; for example, two messages arriving before the reply post
        // only one GetEPConfiguration.
        boolean shouldSendConfigurationRequest = context.getConfigId() == 0 && !context.isWaitingForConfiguration();
        LOG.debug("shouldSendConfigurationRequest [{}]", shouldSendConfigurationRequest);

        if (shouldSendConfigurationRequest) {
            LOG.debug("sending GetEPConfiguration request ");
            // The flag is set before the post, so a reply handled synchronously on the bus can
            // clear it without being overwritten afterwards.
            context.setWaitingForConfiguration(true);
            // The endpoint id is taken from the incoming message, not from the context.
            eventBus.post(new GetEPConfiguration(event.getEpId()));
        }

        HttpAgentContextState nextState = context.getState();
        LOG.trace("Exit execute()::[{}]", nextState);
        return nextState;
    }
}
