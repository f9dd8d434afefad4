package com.evvirex.epm.ct.builders.hookoverride;

import com.evvirex.common.agent.configuration.EpHookConfigurationOverride;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Collection;

/**
 * factory which creates HookOverrideActions for a given agent version , and hook overrides
 */
public interface HookOverrideActionFactory{

   /**
    * Returns the actions to run against the agent configuration; agentVersion is passed on so an
    * action can vary its edits by agent version.
    */
   Collection<HookOverrideAction> buildHookOverrideActions(KnownNames.AGENT_VERSION agentVersion,Collection<EpHookConfigurationOverride> hookConfigurationOverrides);
}
