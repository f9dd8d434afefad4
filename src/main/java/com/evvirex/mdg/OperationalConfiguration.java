package com.evvirex.mdg;

public interface OperationalConfiguration {
    /**
     * @return true if b2c mode is selected, false for enterprise
     **/
    @Deprecated
    boolean isB2CMode();

    /**
     * Returns true when enterprise logging should be turned off.
     */
    boolean isTurnOffEnterpriseLogging();
}
