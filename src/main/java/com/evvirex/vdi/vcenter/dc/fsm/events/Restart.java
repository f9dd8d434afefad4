package com.evvirex.vdi.vcenter.dc.fsm.events;

/**
 * A restart event
 */
public class Restart {

}
