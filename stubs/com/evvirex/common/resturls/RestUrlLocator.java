/*
 * Stand-in for the platform's REST URL locator: the base URLs of the platform's components and of this
 * machine, read from the configuration repository on every call (written from its callers).
 *   /evvirex/restUrls/<componentId>: internalUrl, internalSecureUrl (e.g. "management")
 *   /evvirex/restUrls/machine<machineId>: externalUrl, externalSecureUrl (what agents are told)
 * Locally they point at the servlet host of this JVM (loopback).
 */
package com.evvirex.common.resturls;

import com.evvirex.system.gr.jcr.om.GRMappingLoader;
import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUrlLocator {
    private static final Logger LOG = LoggerFactory.getLogger(RestUrlLocator.class);

    public static final String MANAGEMENT_ID = "management";

    private static final String ROOT = "/evvirex/restUrls/";

    private GRMappingLoader loader;

    public void setLoader(GRMappingLoader loader) {
        this.loader = loader;
    }

    /**
     * The component's internal secure URL, or its internal URL when it has no secure one.
     *
     * @throws IllegalStateException when the component has neither
     */
    public String getInternalSecureWithFallback(String componentId) {
        String path = ROOT + componentId;
        ComponentUrls urls = loader.load(path, ComponentUrls.class);
        if (StringUtils.isNotBlank(urls.internalSecureUrl)) {
            return urls.internalSecureUrl;
        }
        if (StringUtils.isNotBlank(urls.internalUrl)) {
            LOG.debug("no internal secure URL at {}, using the internal URL {}", path, urls.internalUrl);
            return urls.internalUrl;
        }
        throw new IllegalStateException("no internal URL configured at " + path);
    }

    /**
     * @return the machine's external URL, or null when none is configured
     */
    public String getExternalUrl(int machineId) {
        return loader.load(ROOT + "machine" + machineId, MachineUrls.class).externalUrl;
    }

    /**
     * @return the machine's external secure URL, or null when none is configured
     */
    public String getExternalSecureUrl(int machineId) {
        return loader.load(ROOT + "machine" + machineId, MachineUrls.class).externalSecureUrl;
    }

    @GRObjectMapped
    private static class ComponentUrls {
        @GRField
        private String internalUrl;
        @GRField
        private String internalSecureUrl;
    }

    @GRObjectMapped
    private static class MachineUrls {
        @GRField
        private String externalUrl;
        @GRField
        private String externalSecureUrl;
    }
}
