/* Stand-in for the platform's configuration-repository backed AgentConfigurationTemplatesRepositoryDAO: reads the templates from the class path (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.common.monitors.MonitorConfigurationServiceFactory;
import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The template files of an agent version are those ConfigurationTranslatorMain reads, on the class path
 * under CT/templates/&lt;major version&gt;/. Two are optional and empty when absent:
 * agent_config_parameters_&lt;DeviceType name&gt;.xml of the version (the AgentConfigurationParameters
 * overrides of a device type), and CT/templates/launch_template.xml. Each file is read once.
 */
public class ClasspathAgentConfigurationTemplatesRepositoryDAO implements AgentConfigurationTemplatesRepositoryDAO {

    private static final byte[] NONE = new byte[0];

    private final Map<String, byte[]> files = new HashMap<>();

    public ClasspathAgentConfigurationTemplatesRepositoryDAO() {
    }

    @Override
    public byte[] getAgentConfigurationTemplate(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "configuration_template.xml");
    }

    @Override
    public ApplicationTypeInfoTemplate getApplicationTypesInfoTemplate(KnownNames.AGENT_VERSION agentVersion) {
        return new ApplicationTypeInfoTemplate(required(agentVersion, "application_types_info.xml"));
    }

    @Override
    public byte[] getApplicationTemplate(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "application_template.xml");
    }

    @Override
    public byte[] getAttributeTemplates(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "attribute_templates.xml");
    }

    @Override
    public byte[] getHandlerConfigurationInfo(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "handler_configuration_info.xml");
    }

    @Override
    public byte[] getLocalResourcesTemplate(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "local_resources_template.xml");
    }

    @Override
    public byte[] getTransactionTemplates(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "transaction_templates.xml");
    }

    @Override
    public byte[] getCaQuantizationConfiguration(KnownNames.AGENT_VERSION agentVersion) {
        return required(agentVersion, "contextual_attribute_quantization_configuration.xml");
    }

    @Override
    public byte[] getLaunchTemplate() {
        return read(MonitorConfigurationServiceFactory.TEMPLATES_DIR + "launch_template.xml");
    }

    @Override
    public byte[] getAgentConfigParametersTemplate(KnownNames.AGENT_VERSION agentVersion, DeviceType deviceType) {
        return read(MonitorConfigurationServiceFactory.templatePath(agentVersion,
                "agent_config_parameters_" + deviceType.name() + ".xml"));
    }

    private byte[] required(KnownNames.AGENT_VERSION agentVersion, String fileName) {
        String path = MonitorConfigurationServiceFactory.templatePath(agentVersion, fileName);
        byte[] content = read(path);
        if (content.length == 0) {
            throw new IllegalStateException("no template " + path + " on the class path for agent version " + agentVersion);
        }
        return content;
    }

    /**
     * @return the content of the class path resource, empty when there is none
     */
    private synchronized byte[] read(String path) {
        byte[] content = files.get(path);
        if (content == null) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
                content = in == null ? NONE : IOUtils.toByteArray(in);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read template " + path, e);
            }
            files.put(path, content);
        }
        return content;
    }
}
