/*
 * Declares what an agent context exposes: event handling, agent version, configuration ID and a
 * VDI flag.
 */
package com.evvirex.epm.core;

import com.evvirex.wellknownplaces.KnownNames;

public interface Context extends ReportingComponentContext {
	public void handle(Object event);
	public KnownNames.AGENT_VERSION getAgentVersion();
	public int getConfigId();
	boolean isVdi();
}
