/* Stand-in for the platform's factory of a monitor configuration service over given catalogue files (written from its callers). */
package com.evvirex.common.monitors;

import com.evvirex.wellknownplaces.KnownNames;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class TestMonitorConfigurationServiceFactory {

    private TestMonitorConfigurationServiceFactory() {
    }

    /**
     * Reads the catalogue of each agent version through the loader, and makes the service the one
     * MonitorConfigurationServiceFactory.getMonitorConfigurationService() returns.
     */
    public static MonitorConfigurationService createMonitorConfigurationService(
            ApplicationTypeAttributesPropertiesDataSourceImpl.PropertiesFileLoader fileLoader,
            List<KnownNames.AGENT_VERSION> agentVersions) throws Exception {
        ApplicationTypeAttributesPropertiesDataSourceImpl dataSource = new ApplicationTypeAttributesPropertiesDataSourceImpl(fileLoader);
        Map<KnownNames.AGENT_VERSION, Map<ApplicationType, ApplicationTypeAttributes>> catalogues =
                new EnumMap<>(KnownNames.AGENT_VERSION.class);
        for (KnownNames.AGENT_VERSION agentVersion : agentVersions) {
            catalogues.put(agentVersion, dataSource.load(agentVersion));
        }
        MonitorConfigurationService service = new MonitorConfigurationServiceImpl(catalogues);
        MonitorConfigurationServiceFactory.setMonitorConfigurationService(service);
        return service;
    }
}
