/*
 * Binds three stored values to fields and serves them through several configuration interfaces.
 * update copies all three values from a freshly loaded instance into this one, so holders of this
 * object see new values without being given a new object.
 */
package com.evvirex.epm.httpagent;

import com.evvirex.common.model.sysconfig.configuration.ConfigurationMappedObject;
import com.evvirex.system.gr.jcr.om.UpdatableGRObject;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

/**
 * One mapped object serves the authentication, cache-monitor and log-collection configuration
 * interfaces. Values are read from fields under /evvirex/agent/httpagent.
 */
@GRObjectMapped
public class HttpAgentGRConfiguration extends ConfigurationMappedObject implements  HttpAgentRequestAuthenticationConfiguration,
                                                                                   HttpAgentContextCachePeriodicalMonitor.CachePeriodicalMonitorConfiguration,
                                                                                   HttpAgentLogCollectionHandler.LogCollectorHandlerConfiguration,UpdatableGRObject<HttpAgentGRConfiguration> {

    /**
     * The stored field name differs from the Java field name. This value is the inactivity limit
     * in seconds used by the cache monitor, and it is also returned as the log request expiration
     * time.
     */
    @GRField("inactivityTimeInSecondsForDisconnect")
    private int inactivityInSecondsTimeForDisconnect;
    /**
     * This is the number of seconds between monitor passes; zero or below turns monitoring off.
     */
    @GRField("monitorIntervalInSecondsForDisconnectedAgents")
    private int monitorIntervalForDisconnectAgents;
    /**
     * Returned by shouldValidateRegistrationHostWithCertificate. It holds Java's default of false
     * until the field is mapped or updated.
     */
    @GRField("authentication/validateRegistrationHostWithCertificate")
    private boolean validateRegistrationHostWithCertificate;

    public HttpAgentGRConfiguration() {
        super("/evvirex/agent/httpagent");
    }

    @Override
    public int getLogRequestExpirationTimeInSeconds() {
        return inactivityInSecondsTimeForDisconnect;
    }

    @Override
    public int getInactivityInSecondsTimeForDisconnect() {
        return inactivityInSecondsTimeForDisconnect;
    }

    @Override
    public boolean shouldValidateRegistrationHostWithCertificate() {
        return validateRegistrationHostWithCertificate;
    }

    public void setInactivityInSecondsTimeForDisconnect(int inactivityInSecondsTimeForDisconnect) {
        this.inactivityInSecondsTimeForDisconnect = inactivityInSecondsTimeForDisconnect;
    }

    @Override
    public int getMonitorIntervalForDisconnectAgents() {
        return monitorIntervalForDisconnectAgents;
    }

    public void setMonitorIntervalForDisconnectAgents(int monitorIntervalForDisconnectAgents) {
        this.monitorIntervalForDisconnectAgents = monitorIntervalForDisconnectAgents;
    }

    @Override
    public void update(HttpAgentGRConfiguration newGRObj) {
        inactivityInSecondsTimeForDisconnect=newGRObj.inactivityInSecondsTimeForDisconnect;
        monitorIntervalForDisconnectAgents= newGRObj.monitorIntervalForDisconnectAgents;
        validateRegistrationHostWithCertificate=newGRObj.validateRegistrationHostWithCertificate;
    }
}
