package com.evvirex.epm.ct.builders.hookoverride;

import org.w3c.dom.Element;

/**
 * indicates applying a single hook override on the agent configuration
 */
public interface HookOverrideAction{

   /**
    * Edits the given configuration tree in place; nothing is returned, so the result is seen only
    * through agentConfigurationRoot.
    */
   void applyHookOverride(Element agentConfigurationRoot);
}
