/*
 * Resolves the SpecificBuilder for an application type from a map given at construction.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.monitors.ApplicationType;

import java.util.Map;

public class SpecificBuilderFactory
{
	private Map<ApplicationType, SpecificBuilder> m_specificBuilders;

	public SpecificBuilderFactory(Map<ApplicationType, SpecificBuilder> m_specificBuilders)
	{
		this.m_specificBuilders = m_specificBuilders;
	}
	
	public SpecificBuilder getSpecificBuilder(ApplicationType applicationType)
	{
		// Returns null for a type with no entry.
		return m_specificBuilders.get(applicationType);
	}
}
