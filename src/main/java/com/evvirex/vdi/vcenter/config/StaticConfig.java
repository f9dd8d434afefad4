/*
 * Holds one shared int constant, HOST_UUID, fixed at -10.
 */
package com.evvirex.vdi.vcenter.config;

public class StaticConfig {

    public static final int HOST_UUID = -10;

}
