/*
 * Wires up the object graph that the Windows translator needs for one agent version and returns it
 * as a ConfigurationTranslator. Builders are created bottom-up. One SpecificBuilderFactory and one
 * AttributeBuilder are shared by the transaction, monitor and application-type builders, and the
 * monitor builder also gets the transaction and activity builders. All of them feed a single
 * AgentConfigurationBuilder. The agent version reaches only the specific-builder map and the
 * repository getter, which also takes the DAO and the monitor service passed in. Each call builds
 * a fresh graph, so translators share no builder instances.
 */
package com.evvirex.epm.ct;

import com.evvirex.common.agent.configuration.AgentConfigurationTemplatesRepositoryDAO;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.ct.builders.ActivityBuilder;
import com.evvirex.epm.ct.builders.AgentConfigurationBuilder;
import com.evvirex.epm.ct.builders.ApplicationTypeBuilder;
import com.evvirex.epm.ct.builders.AttributeBuilder;
import com.evvirex.epm.ct.builders.DynamicLocalResourcesAttributeBuilder;
import com.evvirex.epm.ct.builders.LocalResourcesAttributeBuilder;
import com.evvirex.epm.ct.builders.LocalResourcesBuilder;
import com.evvirex.epm.ct.builders.MonitorBuilder;
import com.evvirex.epm.ct.builders.SpecificBuilder;
import com.evvirex.epm.ct.builders.SpecificBuilderFactory;
import com.evvirex.epm.ct.builders.TransactionBuilder;
import com.evvirex.epm.ct.builders.hookoverride.HookOverrideActionFactory;
import com.evvirex.epm.ct.builders.hookoverride.HookOverrideDefaultFactory;
import com.evvirex.epm.ct.builders.specific.BootProfilerBuilder;
import com.evvirex.epm.ct.builders.specific.DNSBuilder;
import com.evvirex.epm.ct.builders.specific.GeneralSpecificBuilder;
import com.evvirex.epm.ct.builders.specific.GenericPluginBuilder;
import com.evvirex.epm.ct.builders.specific.HostResourcesBuilder;
import com.evvirex.epm.ct.builders.specific.HttpBuilder;
import com.evvirex.epm.ct.builders.specific.LocalResourcesAnalyzerBuilder;
import com.evvirex.epm.ct.builders.specific.OutlookBuilder;
import com.evvirex.epm.ct.builders.specific.ProfilerBuilder;
import com.evvirex.epm.ct.builders.specific.WebPageMonitoringBuilder;
import com.evvirex.epm.ct.builders.specific.Win32UiBuilder;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetterImpl;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericConfigurationTranslatorFactory {
	
	private static Logger LOG = LoggerFactory.getLogger(GenericConfigurationTranslatorFactory.class);
	
	/**
	 * returns the needed configuration translator for the supplied agent version
	 */
	public ConfigurationTranslator getConfigurationTranslator(KnownNames.AGENT_VERSION agent_version
			, AgentConfigurationTemplatesRepositoryDAO agentConfigurationRepository
			, MonitorConfigurationService monitorConfigurationService) {
		LOG.trace("Enter getConfigurationTranslator()::");
		
		// Built first because the transaction, monitor and application-type builders all take this
		// same factory instance.
		SpecificBuilderFactory specificBuilderFactory = createSpecificBuildersFactory(agent_version);
		AttributeBuilder attributeBuilder = new AttributeBuilder();
		DynamicLocalResourcesAttributeBuilder dynamicLocalResourcesAttributeBuilder = new DynamicLocalResourcesAttributeBuilder();
		TransactionBuilder transactionBuilder = new TransactionBuilder(attributeBuilder, specificBuilderFactory);
		ActivityBuilder activityBuilder = new ActivityBuilder();
		// Each dependency of the monitor builder must exist before it, and this fixes the order of
		// the lines above.
		MonitorBuilder monitorBuilder = new MonitorBuilder(specificBuilderFactory, attributeBuilder, dynamicLocalResourcesAttributeBuilder, transactionBuilder, activityBuilder);
		ApplicationTypeBuilder applicationTypeBuilder = new ApplicationTypeBuilder(attributeBuilder, specificBuilderFactory); 
		LocalResourcesAttributeBuilder localResourcesAttributeBuilder = new LocalResourcesAttributeBuilder();
		LocalResourcesAnalyzerBuilder localResourcesAnalyzerBuilder = new LocalResourcesAnalyzerBuilder();
		LocalResourcesBuilder localResourcesBuilder = new LocalResourcesBuilder(localResourcesAttributeBuilder, localResourcesAnalyzerBuilder);
		HookOverrideActionFactory hookOverrideFactory = new HookOverrideDefaultFactory();
		// The repository getter is not passed in here; the translator hands it to
		// buildAgentConfiguration on every call.
		AgentConfigurationBuilder agentConfigurationBuilder = new AgentConfigurationBuilder(monitorBuilder, 
				applicationTypeBuilder, 
				localResourcesBuilder,
				hookOverrideFactory);
		// The agent version, the template DAO and the monitor service all meet only in this
		// getter.
		AgentRepositoryDataGetter agentRepositoryDataGetter = new AgentRepositoryDataGetterImpl(agent_version, agentConfigurationRepository, monitorConfigurationService);
		GenericConfigurationTranslator configurationTranslator = new GenericConfigurationTranslator(agentRepositoryDataGetter, agentConfigurationBuilder);
		
		LOG.trace("Exit getConfigurationTranslator()::");
		// Returned as the raw ConfigurationTranslator type, and its translateConfiguration takes
		// WindowsEpConfigParams.
		return configurationTranslator;
	}

	/**
	 * Maps application types to SpecificBuilder instances. The method is protected, so a subclass
	 * can override it to supply a different map for the same wiring.
	 */
	protected SpecificBuilderFactory createSpecificBuildersFactory(KnownNames.AGENT_VERSION agent_version) {
		Map<ApplicationType, SpecificBuilder> specificBuilders = new HashMap<>();
		// A single GeneralSpecificBuilder instance serves five types: ICA, RDP, VMware, HTML and
		// Java.
		GeneralSpecificBuilder generalSpecificBuilder = new GeneralSpecificBuilder();
		specificBuilders.put(ApplicationType.ICA, generalSpecificBuilder);
		specificBuilders.put(ApplicationType.RDP, generalSpecificBuilder);
		specificBuilders.put(ApplicationType.VMware, generalSpecificBuilder);
		specificBuilders.put(ApplicationType.HTML, generalSpecificBuilder);
		specificBuilders.put(ApplicationType.Java, generalSpecificBuilder);
	    
		// This is the only specific builder that takes the agent version. One instance is shared
		// by WMI, GenericPlugin and ScriptRunner.
		GenericPluginBuilder genericPluginBuilder = new GenericPluginBuilder(agent_version);
		specificBuilders.put(ApplicationType.WMI, genericPluginBuilder);
		specificBuilders.put(ApplicationType.GenericPlugin, genericPluginBuilder);
		specificBuilders.put(ApplicationType.ScriptRunner, genericPluginBuilder);
		
		// Each remaining type gets its own builder instance.
		specificBuilders.put(ApplicationType.ClientServer, new Win32UiBuilder());
		specificBuilders.put(ApplicationType.HTTP, new HttpBuilder());
		specificBuilders.put(ApplicationType.DNS, new DNSBuilder());
		specificBuilders.put(ApplicationType.Profiler, new ProfilerBuilder());
		specificBuilders.put(ApplicationType.BootProfiler, new BootProfilerBuilder());
		specificBuilders.put(ApplicationType.HostResources, new HostResourcesBuilder());
		specificBuilders.put(ApplicationType.Outlook, new OutlookBuilder());
		specificBuilders.put(ApplicationType.WebPageMonitoring, new WebPageMonitoringBuilder());
		
		// A second put for the same type would replace the earlier builder, so each type ends up
		// with exactly one entry.
		return new SpecificBuilderFactory(specificBuilders);
	}

}
