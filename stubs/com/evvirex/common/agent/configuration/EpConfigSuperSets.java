/* Stand-in for the platform's enabled monitors and activities of an endpoint configuration (written from its callers). */
package com.evvirex.common.agent.configuration;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The configuration id and the enabled monitors configuration id of an endpoint, and its enabled
 * monitors: monitor id -> ids of its enabled activities. Endpoints with the same sets share the ids.
 */
public class EpConfigSuperSets implements Serializable {
    private static final long serialVersionUID = 1L;

    private int configId;
    private int enabledMonitorsConfigId;
    private Map<Integer, Set<Integer>> enabledActivitiesByMonitor;

    public EpConfigSuperSets(int configId, int enabledMonitorsConfigId, Map<Integer, Set<Integer>> enabledActivitiesByMonitor) {
        this.configId = configId;
        this.enabledMonitorsConfigId = enabledMonitorsConfigId;
        this.enabledActivitiesByMonitor = enabledActivitiesByMonitor;
    }

    public int getConfigId() {
        return configId;
    }

    public int getEnabledMonitorsConfigId() {
        return enabledMonitorsConfigId;
    }

    public SortedSet<Integer> getEnabledMonitorIds() {
        return new TreeSet<>(enabledActivitiesByMonitor.keySet());
    }

    public boolean containsActivity(int activityId) {
        for (Set<Integer> activityIds : enabledActivitiesByMonitor.values()) {
            if (activityIds.contains(activityId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "configId=" + configId + ", enabledMonitorsConfigId=" + enabledMonitorsConfigId
                + ", enabledActivitiesByMonitor=" + enabledActivitiesByMonitor;
    }
}
