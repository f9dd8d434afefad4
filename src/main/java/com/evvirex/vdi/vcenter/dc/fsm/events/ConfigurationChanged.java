package com.evvirex.vdi.vcenter.dc.fsm.events;

/**
 * configuration options (but not connection options) changed
 *
 */
public class ConfigurationChanged {

}
