/*
 * Read-only view of a reporting endpoint: its id, its account id and its device type.
 */
package com.evvirex.mdg.jda;

import com.evvirex.wellknownplaces.DeviceType;

public interface ReportingEndpointContext {
	int getEpID();

	int getAccountId();

	DeviceType getDeviceType();
}
