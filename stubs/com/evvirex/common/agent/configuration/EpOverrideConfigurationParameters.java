/* Stand-in for the platform's set of configuration overrides of an agent version or endpoint; only the type is used (written from its callers). */
package com.evvirex.common.agent.configuration;

import java.io.Serializable;

public class EpOverrideConfigurationParameters implements Serializable {
    private static final long serialVersionUID = 1L;
}
