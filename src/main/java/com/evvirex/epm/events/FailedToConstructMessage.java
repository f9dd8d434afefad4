/*
 * Event with no data; consumers match it by its exact class alone.
 */
package com.evvirex.epm.events;

public class FailedToConstructMessage implements Event {
}
