/*
 * Lets a configuration part report an int hash of its settings.
 */
package com.evvirex.vdi.vcenter.config;

public interface ConfigurationElement {
    int configurationHash();
}
