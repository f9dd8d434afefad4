/*
 * Empty marker event, posted on the event bus after each settings reload.
 */
package com.evvirex.mdg.configuration;

public class DataCollectorConfigurationParamsChangeEvent {
}
