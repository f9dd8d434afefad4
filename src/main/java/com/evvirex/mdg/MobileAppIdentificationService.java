package com.evvirex.mdg;

/**
 * Utility to identify correct registered mobile applications
 */

public interface MobileAppIdentificationService {

    /**
     * True when the key belongs to a registered app; an implementation may accept every key.
     */
    boolean isValidKey(String key);

}
