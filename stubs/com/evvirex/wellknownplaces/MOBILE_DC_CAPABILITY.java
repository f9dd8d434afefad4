/*
 * Stand-in for the platform's capability versions of mobile data collectors (SDKs): the identification
 * string a collector sends as capability_ver, and where its general settings live in the configuration
 * repository (written from its callers).
 */
package com.evvirex.wellknownplaces;

public enum MOBILE_DC_CAPABILITY {
    IOS_SDK_1_0("iOS_1.0", null),
    ANDROID_SDK_1_0("Android_1.0", null),
    IOS_SDK_1_1("iOS_1.1", "sdk1_1");

    private final String identificationString;
    private final String grConfigurationPath;

    MOBILE_DC_CAPABILITY(String identificationString, String grConfigurationPath) {
        this.identificationString = identificationString;
        this.grConfigurationPath = grConfigurationPath;
    }

    /**
     * @return the capability whose identification string equals the given one (ignoring case), or null
     */
    public static MOBILE_DC_CAPABILITY fromIdentificationString(String identificationString) {
        for (MOBILE_DC_CAPABILITY capability : values()) {
            if (capability.identificationString.equalsIgnoreCase(identificationString)) {
                return capability;
            }
        }
        return null;
    }

    /**
     * The dotted sub-path of the general settings templates, or null when this capability has no
     * general settings (the 1.0 SDKs).
     */
    public String getGrConfigurationPath() {
        return grConfigurationPath;
    }
}
