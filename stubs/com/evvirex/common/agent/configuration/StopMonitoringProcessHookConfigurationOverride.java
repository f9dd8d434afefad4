/* Stand-in for the platform's hook override that stops monitoring some processes on an endpoint (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.common.monitors.ApplicationType;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

public class StopMonitoringProcessHookConfigurationOverride extends EpHookConfigurationOverride {
    private static final long serialVersionUID = 1L;

    /** The application types whose hooks are deployed into processes. */
    public static final Iterable<ApplicationType> RELEVANT_APP_TYPES = ImmutableList.of(ApplicationType.ICA,
            ApplicationType.RDP, ApplicationType.VMware, ApplicationType.HTML, ApplicationType.Java,
            ApplicationType.ClientServer);

    /** Internet Explorer, monitored by the Html hook. */
    public static final String IE_PROCESS_NAME = "iexplore.exe";

    private final Set<String> processNames = new HashSet<>();

    private StopMonitoringProcessHookConfigurationOverride() {
        super(OverrideAction.STOP_MONITORING_PROCESS);
    }

    /**
     * @return the process names
     */
    public Set<String> getProcessNames() {
        return processNames;
    }

    @Override
    public String toString() {
        return super.toString() + processNames;
    }
}
