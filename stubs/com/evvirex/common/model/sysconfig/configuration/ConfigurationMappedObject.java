/*
 * Stand-in for the platform's base of configuration objects mapped from the configuration repository:
 * a subclass names the slash path its @GRField values are read from (GRMappingLoader.load with that
 * path fills it) (written from its callers).
 */
package com.evvirex.common.model.sysconfig.configuration;

public abstract class ConfigurationMappedObject {
    /**
     * @param grPath the slash path ("/evvirex/mobile/collectLogs") this object is loaded from
     */
    protected ConfigurationMappedObject(String grPath) {
    }
}
