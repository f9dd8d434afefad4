/*
 * Turns one endpoint attribute from the server configuration into an EndpointAttribute, keeping
 * its id, oid and pretty name. It throws DaConfigurationException when the oid or the name is null
 * or empty, and the id is carried over without any check.
 */
package com.evvirex.mdg.jda.factories;

import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.attributes.EndpointAttribute;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class EndpointAttributeFactory {

	private static final Logger logger = DA.cfgLogger;

	public EndpointAttribute create(ServerDAConfiguration.EndpointAttribute endpointAttribute) throws DaConfigurationException {
		int id = endpointAttribute.getId();
		String oid = endpointAttribute.getOid();
		String name = endpointAttribute.getPrettyName();

		// The oid is checked before the name, so an entry missing both reports only the oid; each
		// message carries the id and name so the entry can be found.
		if (StringUtils.isEmpty(oid)) {
			throw new DaConfigurationException("Oid cannot be null or empty in endpoint attribute #" + id + " (" + name + ")");
		}

		if (StringUtils.isEmpty(name)) {
			throw new DaConfigurationException("Name cannot be null or empty in endpoint attribute #" + id + " (" + name + ")");
		}

		return new EndpointAttribute(id, oid, name);
	}
}
