/* Stand-in for the platform's EPM operation mode; the configuration repository stores its ordinal (written from its callers). */
package com.evvirex.configuration;

public enum EpmOperationMode {
    MOBILE
}
