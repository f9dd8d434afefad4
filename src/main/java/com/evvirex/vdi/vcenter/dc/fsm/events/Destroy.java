/*
 * Marker event with no fields, so only its type carries meaning.
 */
package com.evvirex.vdi.vcenter.dc.fsm.events;

public class Destroy {
}
