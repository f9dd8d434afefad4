/*
 * Captures a reporting endpoint's id and device type from its context at construction, together
 * with the app version passed in. toString prints these as "DaEndpoint{EP#<id>, <device type>,
 * v[<version>]}".
 */
package com.evvirex.mdg.jda;

import com.evvirex.wellknownplaces.DeviceType;

public class DaEndpoint
{
	private final Integer id;
	private final DeviceType deviceType;
	private final String version;

	public DaEndpoint(ReportingEndpointContext context, String version)
	{
		// Both values are read from the context once, here, and never refreshed.
		id = context.getEpID();
		deviceType = context.getDeviceType();
		this.version = version;
	}

	public Integer getId()
	{
		return id;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public String getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		return "DaEndpoint{" +
			"EP#" + id +
			", " + deviceType +
			", v[" + version + ']' +
			'}';
	}
}
