/*
 * Event with no data; EventManager receives it from the EventBus and queues it.
 */
package com.evvirex.epm.events;

public class GRRawDataConfigurationChanged implements Event {
}
