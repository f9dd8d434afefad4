/*
 * Accepts events for later handling; EventManager only queues them here.
 */
package com.evvirex.epm.events;

public interface IEventManager {

    void handle(Event event);
}
