/*
 * Declares one method that returns an int hash of a configuration's content.
 */
package com.evvirex.mdg.configuration;

public interface ConfigurationElement {
    int configurationHash();
}
