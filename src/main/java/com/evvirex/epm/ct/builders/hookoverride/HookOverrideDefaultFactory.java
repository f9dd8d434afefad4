/*
 * Turns hook configuration overrides into HookOverrideAction objects for one agent version. Only
 * the STOP_MONITORING_PROCESS kind produces an action; each such override becomes one
 * StopMonitoringProcessHookOverride carrying that override's process names and the given agent
 * version.
 */
package com.evvirex.epm.ct.builders.hookoverride;

import com.evvirex.common.agent.configuration.EpHookConfigurationOverride;
import com.evvirex.common.agent.configuration.StopMonitoringProcessHookConfigurationOverride;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HookOverrideDefaultFactory implements HookOverrideActionFactory{
   private static Logger LOG = LoggerFactory.getLogger(HookOverrideDefaultFactory.class);

   @Override
   public Collection<HookOverrideAction> buildHookOverrideActions(KnownNames.AGENT_VERSION agentVersion,Collection<EpHookConfigurationOverride> hookConfigurationOverrides){

      Collection<HookOverrideAction> hookOverrideActions=new ArrayList<>();
      // A null collection gives an empty list instead of failing, the same result as an empty
      // collection.
      if(hookConfigurationOverrides!=null){
         for(EpHookConfigurationOverride epHookConfigurationOverride : hookConfigurationOverrides){

            switch(epHookConfigurationOverride.getOverrideAction()){

               case STOP_MONITORING_PROCESS:
                  // The cast relies on STOP_MONITORING_PROCESS overrides being
                  // StopMonitoringProcessHookConfigurationOverride instances; any other class
                  // throws ClassCastException out of this method.
                  Set<String> processNames=((StopMonitoringProcessHookConfigurationOverride)epHookConfigurationOverride).getProcessNames();
                  hookOverrideActions.add(new StopMonitoringProcessHookOverride(agentVersion,processNames));
                  break;
               default:
                  // Other override kinds are logged and skipped, so the result can hold fewer
                  // actions than the input.
                  LOG.error("unknown EpHookConfigurationOverride[{}]",epHookConfigurationOverride);
            }
         }
      }

      return hookOverrideActions;
   }
}
