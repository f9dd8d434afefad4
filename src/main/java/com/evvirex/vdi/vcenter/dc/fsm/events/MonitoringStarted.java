package com.evvirex.vdi.vcenter.dc.fsm.events;

/**
 *
 * context started / restarted monitoring vsphere
 */
public class MonitoringStarted {
}
