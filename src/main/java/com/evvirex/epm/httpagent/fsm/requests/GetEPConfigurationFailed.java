/*
 * An empty marker type whose class alone reports a failed configuration fetch.
 */
package com.evvirex.epm.httpagent.fsm.requests;

public class GetEPConfigurationFailed {}
