/* Stand-in for the platform's agent health status: the health an agent reports as an integer (written from its callers). */
package com.evvirex.common.model.agent;

public enum AgentHealthStatus {
    Healthy(0),
    Degraded(1),
    Unhealthy(2);

    private final int id;

    AgentHealthStatus(int id) {
        this.id = id;
    }

    /**
     * @throws IllegalArgumentException for an unknown id
     */
    public static String getNameById(int id) {
        for (AgentHealthStatus status : values()) {
            if (status.id == id) {
                return status.name();
            }
        }
        throw new IllegalArgumentException("unknown agent health status id " + id);
    }
}
