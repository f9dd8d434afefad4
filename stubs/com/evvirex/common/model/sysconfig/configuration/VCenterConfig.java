/*
 * Stand-in for the platform's vCenter connections configuration in the configuration repository
 * (written from its callers). Loaded from "/evvirex/vdi/vCenter": one VCenterConnection per child path
 * of "evvirex.vdi.vCenter.connections", e.g.
 *   [evvirex.vdi.vCenter.connections.vc1]
 *   name, machineId, enabled, url, userName, password, acceptInvalidCertificate,
 *   attributeCheckPeriodInSeconds, countersCheckPeriodInSeconds, loginRetryIntervalInSeconds
 *   [evvirex.vdi.vCenter.connections.vc1.filter]
 *   dataCenter, hostFolders (string[])
 */
package com.evvirex.common.model.sysconfig.configuration;

import com.evvirex.system.gr.jcr.om.annotations.GRField;
import com.evvirex.system.gr.jcr.om.annotations.GRObjectMapped;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@GRObjectMapped
public class VCenterConfig {
    @GRField
    private List<VCenterConnection> connections = new ArrayList<>();

    public List<VCenterConnection> getEnabledConnectionsByMachineId(int machineId) {
        List<VCenterConnection> enabled = new ArrayList<>();
        for (VCenterConnection connection : connections) {
            if (connection.isEnabled() && connection.machineId == machineId) {
                enabled.add(connection);
            }
        }
        return enabled;
    }

    /**
     * @return the connection of that name for that machine, enabled or not, or null
     */
    public VCenterConnection getConnectionByNameAndMachineId(String name, int machineId) {
        for (VCenterConnection connection : connections) {
            if (Objects.equals(connection.getName(), name) && connection.machineId == machineId) {
                return connection;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "VCenterConfig{connections=" + connections + '}';
    }

    /**
     * Equal when every setting is equal, so an unchanged connection is not restarted on reload.
     */
    @GRObjectMapped
    public static class VCenterConnection {
        @GRField
        private String name;
        @GRField
        private int machineId;
        @GRField
        private boolean enabled;
        @GRField
        private String url;
        @GRField
        private String userName;
        @GRField
        private String password;
        @GRField
        private boolean acceptInvalidCertificate;
        @GRField
        private FilterConfig filter = new FilterConfig();
        @GRField
        private int attributeCheckPeriodInSeconds;
        @GRField
        private int countersCheckPeriodInSeconds;
        @GRField
        private int loginRetryIntervalInSeconds;

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getUrl() {
            return url;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * As stored, possibly encrypted.
         */
        public String getPassword() {
            return password;
        }

        public boolean isAcceptInvalidCertificate() {
            return acceptInvalidCertificate;
        }

        public FilterConfig getFilter() {
            return filter;
        }

        public int getAttributeCheckPeriodInSeconds() {
            return attributeCheckPeriodInSeconds;
        }

        public int getCountersCheckPeriodInSeconds() {
            return countersCheckPeriodInSeconds;
        }

        public int getLoginRetryIntervalInSeconds() {
            return loginRetryIntervalInSeconds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof VCenterConnection)) {
                return false;
            }
            VCenterConnection that = (VCenterConnection) o;
            return machineId == that.machineId && enabled == that.enabled
                    && acceptInvalidCertificate == that.acceptInvalidCertificate
                    && attributeCheckPeriodInSeconds == that.attributeCheckPeriodInSeconds
                    && countersCheckPeriodInSeconds == that.countersCheckPeriodInSeconds
                    && loginRetryIntervalInSeconds == that.loginRetryIntervalInSeconds
                    && Objects.equals(name, that.name) && Objects.equals(url, that.url)
                    && Objects.equals(userName, that.userName) && Objects.equals(password, that.password)
                    && Objects.equals(filter, that.filter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, machineId, enabled, url, userName, password, acceptInvalidCertificate, filter,
                    attributeCheckPeriodInSeconds, countersCheckPeriodInSeconds, loginRetryIntervalInSeconds);
        }

        @Override
        public String toString() {
            return "VCenterConnection{name=" + name + ", machineId=" + machineId + ", enabled=" + enabled
                    + ", url=" + url + ", userName=" + userName + ", acceptInvalidCertificate="
                    + acceptInvalidCertificate + ", filter=" + filter + ", attributeCheckPeriodInSeconds="
                    + attributeCheckPeriodInSeconds + ", countersCheckPeriodInSeconds=" + countersCheckPeriodInSeconds
                    + ", loginRetryIntervalInSeconds=" + loginRetryIntervalInSeconds + '}';
        }
    }

    /**
     * The host folders of one data center to monitor.
     */
    @GRObjectMapped
    public static class FilterConfig {
        @GRField
        private String dataCenter;
        @GRField
        private String[] hostFolders;

        public String getDataCenter() {
            return dataCenter;
        }

        public String[] getHostFolders() {
            return hostFolders;
        }

        /**
         * The inventory path of each host folder: "dataCenter/host/folder".
         */
        public List<String> getHostPaths() {
            List<String> paths = new ArrayList<>();
            if (hostFolders != null) {
                for (String folder : hostFolders) {
                    paths.add(dataCenter + "/host/" + folder);
                }
            }
            return paths;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof FilterConfig)) {
                return false;
            }
            FilterConfig that = (FilterConfig) o;
            return Objects.equals(dataCenter, that.dataCenter) && Arrays.equals(hostFolders, that.hostFolders);
        }

        @Override
        public int hashCode() {
            return 31 * Objects.hashCode(dataCenter) + Arrays.hashCode(hostFolders);
        }

        @Override
        public String toString() {
            return "FilterConfig{dataCenter=" + dataCenter + ", hostFolders=" + Arrays.toString(hostFolders) + '}';
        }
    }
}
