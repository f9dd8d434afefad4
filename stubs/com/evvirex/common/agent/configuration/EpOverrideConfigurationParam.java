/* Stand-in for the platform's override of one value of an endpoint's agent configuration (written from its callers). */
package com.evvirex.common.agent.configuration;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.Serializable;

/**
 * Sets a value at the configuration elements an XPath selects: the attribute named name, or the element's
 * text when name is empty. path is the parameter's place in the settings tree (e.g. "UX monitoring/
 * UXCommandLineFilter"); for the UX monitoring sections value is an XML fragment replacing the element.
 */
public class EpOverrideConfigurationParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private String xpath;
    private Object value;
    private KnownNames.AGENT_VERSION firstSupportingVersion;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getXpath() {
        return xpath;
    }

    public Object getValue() {
        return value;
    }

    public boolean isSupportedByAgentVersion(KnownNames.AGENT_VERSION agentVersion) {
        return agentVersion.isBiggerOrEqual(firstSupportingVersion);
    }
}
