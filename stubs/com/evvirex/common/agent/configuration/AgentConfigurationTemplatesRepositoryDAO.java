/* Stand-in for the platform's repository of the templates the Windows agent configuration is built from, one set per agent version (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;

/**
 * Every template is XML; the byte arrays are its encoded text.
 */
public interface AgentConfigurationTemplatesRepositoryDAO {

    /** The whole configuration: AgentConfiguration/{AgentConfigurationParameters, DataAcquisition}. */
    byte[] getAgentConfigurationTemplate(KnownNames.AGENT_VERSION agentVersion);

    /** One ApplicationType template per application type. */
    ApplicationTypeInfoTemplate getApplicationTypesInfoTemplate(KnownNames.AGENT_VERSION agentVersion);

    /** The Application element each monitor is built from. */
    byte[] getApplicationTemplate(KnownNames.AGENT_VERSION agentVersion);

    /** Attributes/{TupleAttributes, NonTupleAttributes}. */
    byte[] getAttributeTemplates(KnownNames.AGENT_VERSION agentVersion);

    /** Handlers/Handler[@name] with the per-handler configuration information. */
    byte[] getHandlerConfigurationInfo(KnownNames.AGENT_VERSION agentVersion);

    /** The LocalResources element. */
    byte[] getLocalResourcesTemplate(KnownNames.AGENT_VERSION agentVersion);

    /** Templates/&lt;application type&gt;/Transaction. */
    byte[] getTransactionTemplates(KnownNames.AGENT_VERSION agentVersion);

    /** QuantizationConfiguration/TranslationTable of the contextual attributes. */
    byte[] getCaQuantizationConfiguration(KnownNames.AGENT_VERSION agentVersion);

    /** The activity definition launch activities share. */
    byte[] getLaunchTemplate();

    /** AgentConfigurationParameters overrides of a device type; empty when it has none. */
    byte[] getAgentConfigParametersTemplate(KnownNames.AGENT_VERSION agentVersion, DeviceType deviceType);
}
