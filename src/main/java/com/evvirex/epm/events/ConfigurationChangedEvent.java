/*
 * Event with a public configuration profile ID that the sender sets after construction.
 */
package com.evvirex.epm.events;

public class ConfigurationChangedEvent implements Event {
    public int configurationProfileID;
}
