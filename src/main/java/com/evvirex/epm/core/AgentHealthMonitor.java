/*
 * Keeps one process-wide HealthMonitor, created at class load and shared through getMonitor.
 */
package com.evvirex.epm.core;

import com.evvirex.system.common.HealthMonitor;

public class AgentHealthMonitor {

    private static HealthMonitor healthMonitor = new HealthMonitor();

    public static HealthMonitor getMonitor() { return healthMonitor; }

}
