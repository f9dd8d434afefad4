/*
 * Marker interface: any class implementing it can be queued by EventManager.
 */
package com.evvirex.epm.events;

public interface Event {
}
