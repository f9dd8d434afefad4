/*
 * Stand-in for the platform's well-known names; here the agent versions (written from its callers).
 *
 * AGENT_VERSION: declaration order is version order within a family (Windows, Mac). Each version has
 * one name, used as its database value and as the identification an agent sends (TCP 'I' message,
 * HTTP agentVersion): "6.3" or a longer build string starting "6.3." is VERSION6_3; "Mac1.0" is the Mac
 * agent (no caller names it; getMacAgentVersions and isMacAgent need it).
 */
package com.evvirex.wellknownplaces;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KnownNames {

    private KnownNames() {
    }

    public enum AGENT_VERSION {
        VERSION3_7("3.7", true),
        VERSION5_0("5.0", true),
        VERSION5_5("5.5", true),
        VERSION5_6("5.6", true),
        VERSION6_3("6.3", true),
        VERSION7_1("7.1", true),
        VERSION8_0("8.0", true),
        MAC1_0("Mac1.0", false);

        private final String name;
        private final boolean windows;

        AGENT_VERSION(String name, boolean windows) {
            this.name = name;
            this.windows = windows;
        }

        /**
         * @return the version of that identification (exactly, or followed by "." and a build), or null
         */
        public static AGENT_VERSION getFromIncomingVersionIdentification(String identification) {
            if (identification == null) {
                return null;
            }
            String id = identification.trim();
            for (AGENT_VERSION version : values()) {
                if (id.equals(version.name) || id.startsWith(version.name + ".")) {
                    return version;
                }
            }
            return null;
        }

        /**
         * @return the version stored under that database value, or null
         */
        public static AGENT_VERSION getFromDbName(String dbName) {
            for (AGENT_VERSION version : values()) {
                if (version.name.equals(dbName)) {
                    return version;
                }
            }
            return null;
        }

        public static ImmutableList<AGENT_VERSION> getWindowsAgentVersions() {
            return family(true);
        }

        public static ImmutableList<AGENT_VERSION> getMacAgentVersions() {
            return family(false);
        }

        /**
         * The versions of the same family that are bigger than or equal to the given one, oldest first,
         * or newest first when newestFirst is set.
         */
        public static ImmutableList<AGENT_VERSION> getBiggerOrEqual(AGENT_VERSION version, boolean newestFirst) {
            List<AGENT_VERSION> versions = new ArrayList<>();
            for (AGENT_VERSION v : family(version.windows)) {
                if (v.isBiggerOrEqual(version)) {
                    versions.add(v);
                }
            }
            if (newestFirst) {
                Collections.reverse(versions);
            }
            return ImmutableList.copyOf(versions);
        }

        private static ImmutableList<AGENT_VERSION> family(boolean windows) {
            ImmutableList.Builder<AGENT_VERSION> versions = ImmutableList.builder();
            for (AGENT_VERSION v : values()) {
                if (v.windows == windows) {
                    versions.add(v);
                }
            }
            return versions.build();
        }

        public String getMajorVersionDBValue() {
            return name;
        }

        public boolean isWindowsAgent() {
            return windows;
        }

        public boolean isMacAgent() {
            return !windows;
        }

        public boolean isBiggerOrEqual(AGENT_VERSION other) {
            return compareTo(other) >= 0;
        }

        public boolean isSmaller(AGENT_VERSION other) {
            return compareTo(other) < 0;
        }

        /**
         * Windows agents report the Active Directory department from 6.3 on.
         */
        public boolean isSupportADDepartment() {
            return windows && isBiggerOrEqual(VERSION6_3);
        }

        /**
         * Windows agents report the Active Directory site from 7.1 on.
         */
        public boolean isSupportADSite() {
            return windows && isBiggerOrEqual(VERSION7_1);
        }
    }
}
