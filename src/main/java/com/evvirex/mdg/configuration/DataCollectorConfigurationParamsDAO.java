package com.evvirex.mdg.configuration;

import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;

import java.util.Map;

/**
 * Source of mobile data collector general settings, keyed by account, capability and package.
 */
public interface DataCollectorConfigurationParamsDAO {
    /**
     * Get account specific general settings based on data collector capability and package name
     */
    Map<String,String> getGeneralSettings(int account, MOBILE_DC_CAPABILITY mobileDcCapability, String packageName);
}
