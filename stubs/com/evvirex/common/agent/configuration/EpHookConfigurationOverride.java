/* Stand-in for the platform's override of the agent's hooks for an endpoint (written from its callers). */
package com.evvirex.common.agent.configuration;

import java.io.Serializable;

public abstract class EpHookConfigurationOverride implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum OverrideAction {
        STOP_MONITORING_PROCESS
    }

    private final OverrideAction overrideAction;

    protected EpHookConfigurationOverride(OverrideAction overrideAction) {
        this.overrideAction = overrideAction;
    }

    public OverrideAction getOverrideAction() {
        return overrideAction;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + overrideAction + "]";
    }
}
