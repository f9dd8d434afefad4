/* Stand-in for the platform's holder of the process-wide monitor configuration service (written from its callers). */
package com.evvirex.common.monitors;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.InputStream;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the service TestMonitorConfigurationServiceFactory created last. Without one, the first call
 * creates the default service: the attribute catalogues on the class path,
 * CT/templates/&lt;agent version&gt;/attributesPerApplicationTypes.xml, of the Windows agent versions
 * that have one.
 */
public final class MonitorConfigurationServiceFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorConfigurationServiceFactory.class);

    /** The class path folder of the agent configuration templates, one sub-folder per major version. */
    public static final String TEMPLATES_DIR = "CT/templates/";

    private static MonitorConfigurationService monitorConfigurationService;

    private MonitorConfigurationServiceFactory() {
    }

    public static synchronized MonitorConfigurationService getMonitorConfigurationService() {
        if (monitorConfigurationService == null) {
            monitorConfigurationService = createDefault();
        }
        return monitorConfigurationService;
    }

    static synchronized void setMonitorConfigurationService(MonitorConfigurationService service) {
        monitorConfigurationService = service;
    }

    private static MonitorConfigurationService createDefault() {
        final ClassLoader classLoader = MonitorConfigurationServiceFactory.class.getClassLoader();
        ApplicationTypeAttributesPropertiesDataSourceImpl dataSource = new ApplicationTypeAttributesPropertiesDataSourceImpl(
                new ApplicationTypeAttributesPropertiesDataSourceImpl.PropertiesFileLoader() {
                    @Override
                    public InputStream openAgentFileInputStream(KnownNames.AGENT_VERSION agentVersion) {
                        return classLoader.getResourceAsStream(cataloguePath(agentVersion));
                    }
                });
        Map<KnownNames.AGENT_VERSION, Map<ApplicationType, ApplicationTypeAttributes>> catalogues =
                new EnumMap<>(KnownNames.AGENT_VERSION.class);
        for (KnownNames.AGENT_VERSION agentVersion : KnownNames.AGENT_VERSION.getWindowsAgentVersions()) {
            URL catalogue = classLoader.getResource(cataloguePath(agentVersion));
            if (catalogue == null) {
                continue;
            }
            try {
                catalogues.put(agentVersion, dataSource.load(agentVersion));
            } catch (MonitorConfigurationException e) {
                throw new IllegalStateException("bad attribute catalogue " + catalogue, e);
            }
        }
        LOG.info("monitor configuration service created for agent versions {}", catalogues.keySet());
        return new MonitorConfigurationServiceImpl(catalogues);
    }

    private static String cataloguePath(KnownNames.AGENT_VERSION agentVersion) {
        return templatePath(agentVersion, "attributesPerApplicationTypes.xml");
    }

    /**
     * @return the class path resource of a template file of the agent version,
     * CT/templates/&lt;major version&gt;/&lt;fileName&gt;
     */
    public static String templatePath(KnownNames.AGENT_VERSION agentVersion, String fileName) {
        return TEMPLATES_DIR + agentVersion.getMajorVersionDBValue() + "/" + fileName;
    }
}
