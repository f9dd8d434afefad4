/*
 * Applies the reply to a configuration request for an agent. The reply can be either a new
 * configuration or a failure notice. Both clear the pending-request flag, so a later endpoint
 * message can request again. A new configuration is built into binary form through
 * AgentConfigurationManager only when it is newer than what the context holds. The context's ids
 * are updated only when that build produces bytes. Windows agents also get an enabled-monitors
 * configuration, which is checked separately. An agent state carried in the operational params
 * overrides the next state machine state.
 */
package com.evvirex.epm.httpagent.fsm;

import com.evvirex.common.agent.configuration.AgentEpConfigParams;
import com.evvirex.common.agent.configuration.EpOperationalParam;
import com.evvirex.common.fsm.Action;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.epm.core.epconfig.AgentConfigurationManager;
import com.evvirex.epm.httpagent.HttpAgentContext;
import com.evvirex.epm.httpagent.fsm.events.NewEPConfiguration;
import com.evvirex.epm.httpagent.fsm.requests.GetEPConfigurationFailed;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleGetEPConfigurationResponse implements Action<HttpAgentContext, HttpAgentContextState, Object> {

    private static Logger LOG = LoggerFactory.getLogger(HandleGetEPConfigurationResponse.class);
    private AgentConfigurationManager agentConfigurationManager;

    public HandleGetEPConfigurationResponse(AgentConfigurationManager agentConfigurationManager) {
        this.agentConfigurationManager = agentConfigurationManager;
    }

    @Override
    public HttpAgentContextState execute(HttpAgentContext context, Object event) {

        LOG.trace("Enter execute()::");

        // Cleared for every event type, including unknown ones, so the request flag never stays
        // stuck after any reply.
        context.setWaitingForConfiguration(false);
        // Defaults to the current state, so a failure or any other event leaves the machine where
        // it is.
        HttpAgentContextState nextState = context.getState();
        if (event instanceof NewEPConfiguration) {
            nextState = handleUpdateEPConfiguration(context, (NewEPConfiguration) event);
        } else if (event instanceof GetEPConfigurationFailed) {
            LOG.warn("Failed to get configuration for agent [{}]", context);
        }

        LOG.trace("Exit execute():: next state is [{}]", nextState);
        return nextState;
    }

    private HttpAgentContextState handleUpdateEPConfiguration(HttpAgentContext context, NewEPConfiguration event) {
        LOG.trace("Enter handleUpdateEPConfiguration()::");

        AgentEpConfigParams newEPConfigParams = event.getEpConfigParams();

        // A missing agent version is filled from the context before the comparison, so it never
        // counts as an agent-version change by itself.
        if (newEPConfigParams.getAgentVersion() == null) {
            LOG.info("agentVersion in epConfigParams for epId[{}] is null, setting agentVersion [{}]",context.getEpID(),context.getAgentVersion());
            newEPConfigParams.setAgentVersion(context.getAgentVersion());
        }
        boolean shouldUpdateConfiguration = isNewerConfiguration(context, newEPConfigParams);

        if (shouldUpdateConfiguration) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("configuration should be updated, building configuration for EP:[{}]", context.getEpID());
            }

            // The configuration is always built for the agent version the context holds, even when
            // the reply names another version.
            if (!context.getAgentVersion().equals(newEPConfigParams.getAgentVersion())) {
                LOG.info("AgentVersion in the newEPConfigParams [{}] for epId [{}] is different from the agent version in context [{}] , setting newEPConfigParams to context agent version",newEPConfigParams.getAgentVersion(),context.getEpID(),context.getAgentVersion());
                newEPConfigParams.setAgentVersion(context.getAgentVersion());
            }
            byte[] configuration = agentConfigurationManager.buildEpConfiguration(newEPConfigParams);
            // ArrayUtils.isEmpty is true for null or zero length. In either case the config id and
            // version are not stored, so config id may stay 0 and a later endpoint message will
            // request again.
            if (!ArrayUtils.isEmpty(configuration)) {
                LOG.info("got new configuration for EP [{}] , updating context configId [{}]", context.getEpID(), newEPConfigParams.getConfigId());
                context.setConfigId(newEPConfigParams.getConfigId());
                context.setAgentConfigurationVersion(newEPConfigParams.getAgentConfigVersion());
            }
        }

        // The enabled-monitors configuration is only handled for Windows agents; other agents skip
        // this block entirely.
        if (context.getAgentVersion().isWindowsAgent()) {
            // A main configuration update forces a rebuild; otherwise only a different
            // enabled-monitors config id triggers one.
            boolean shouldUpdateEnableMonitorConfiguration = shouldUpdateConfiguration || isEnabledMonitorsConfigurationChanged(context, newEPConfigParams);

            LOG.debug("shouldUpdateEnableMonitorConfiguration[{}]",shouldUpdateEnableMonitorConfiguration);

            if (shouldUpdateEnableMonitorConfiguration) {
                byte[] enabledMonitorsConfig = agentConfigurationManager.buildEnabledMonitorsConfiguration(newEPConfigParams.getEnabledMonitorsConfigId(), newEPConfigParams.getEnabledMonitorIds());

                // As with the main configuration, the context id is updated only when the build
                // returned bytes, so an empty build is retried on the next reply.
                if (!ArrayUtils.isEmpty(enabledMonitorsConfig)) {
                    LOG.info("got new enabled monitor configuration for ep [{}], updating context enabled monitor configId[{}] ", context.getEpID(), newEPConfigParams.getEnabledMonitorsConfigId());
                    context.setEnabledMonitorsConfigId(newEPConfigParams.getEnabledMonitorsConfigId());
                }
            }
        }

        HttpAgentContextState nextState = context.getState();

        // The operational params map is expected to hold an AgentState, or nothing, under
        // AGENT_STATE; any other type there throws a ClassCastException.
        AgentState agentState = (AgentState) newEPConfigParams.getOperationalParams().get(EpOperationalParam.AGENT_STATE);
        if (agentState != null) {
            LOG.debug("new configuration contains agentState [{}]", agentState);
            context.setAgentState(agentState);
            // When present, the agent state is stored on the context and decides the next state,
            // taking precedence over the current one.
            nextState = HttpAgentContextState.getStateByAgentState(agentState);
        }

        LOG.trace("Exit handleUpdateEPConfiguration()::{}", nextState);
        return nextState;
    }

    /**
     * Plain id inequality: any difference, higher or lower, counts as changed.
     */
    private boolean isEnabledMonitorsConfigurationChanged(HttpAgentContext context, AgentEpConfigParams newEPConfigParams) {
        boolean isChanged = context.getEnabledMonitorsConfigId() != newEPConfigParams.getEnabledMonitorsConfigId();
        if (LOG.isDebugEnabled()) {
            LOG.debug("isEnabledMonitorsConfigurationChanged()::{}",isChanged);
        }

        return isChanged;
    }

    /**
     * Check if the received configParams are more recent than the current context configuration
     */
    private boolean isNewerConfiguration(HttpAgentContext context, AgentEpConfigParams newEPConfigParams) {
        LOG.trace("Enter isNewerConfiguration()::");

        // The incoming config version must be at least the current one; an older version is never
        // applied. Example: context version 3 and config id 10; reply version 3 with id 11 gives
        // true. Reply version 2 gives false whatever the id.
        boolean isAgentConfigVersionModified = newEPConfigParams.getAgentConfigVersion() >= context.getAgentConfigurationVersion();
        boolean isConfigIdModified = context.getConfigId() != newEPConfigParams.getConfigId();
        boolean isAgentVersionModified = !context.getAgentVersion().equals(newEPConfigParams.getAgentVersion());

        // An equal or newer version alone is not enough; the config id or the agent version must
        // also differ. The same version, id and agent version gives false.
        boolean isNewConfiguration = isAgentConfigVersionModified && (isConfigIdModified || isAgentVersionModified);

        if (LOG.isTraceEnabled()) {
            LOG.trace("isAgentConfigVersionModified[{}], isConfigIdModified[{}], isAgentVersionModified[{}]", isAgentConfigVersionModified, isConfigIdModified, isAgentVersionModified);
            LOG.trace("Exit isNewerConfiguration():: [{}]", isNewConfiguration);
        }

        return isNewConfiguration;
    }
}
