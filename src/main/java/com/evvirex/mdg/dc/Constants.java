/*
 * Holds one shared package-name constant for the collector code.
 */
package com.evvirex.mdg.dc;

public class Constants {
    public static final String EVVIREX_STAND_ALONE_AGENT_DC_PACKAGE_NAME = "com.evvirex.agent";
}
