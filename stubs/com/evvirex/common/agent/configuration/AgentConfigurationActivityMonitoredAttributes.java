/* Stand-in for the platform's monitored attribute ids of one activity, per attribute type (written from its callers). */
package com.evvirex.common.agent.configuration;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps each monitored attribute type of an activity's application type to the activity's attribute id
 * of that type (-1 when the activity does not measure it), in ascending type order.
 */
public class AgentConfigurationActivityMonitoredAttributes {

    private final TreeMap<Integer, Integer> maType2MaId;

    public AgentConfigurationActivityMonitoredAttributes(TreeMap<Integer, Integer> maType2MaId) {
        this.maType2MaId = maType2MaId;
    }

    /**
     * @return the attribute ids in ascending attribute type order (the order of the values in a tuple)
     */
    public Collection<Integer> getMaIds() {
        return maType2MaId.values();
    }

    public Map<Integer, Integer> getMaType2MaId() {
        return maType2MaId;
    }
}
