package com.evvirex.epm.model;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationActivityMonitoredAttributes;
import com.evvirex.common.agent.configuration.AgentConfigurationHolderBase;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.system.common.utils.ToStringUtils;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current agent configuration and its versions. In addition it keeps, per activity id and agent version,
 * the monitored attribute IDs of that activity, derived from the monitored attribute types of the monitor's
 * application type.
 */
public class EPMAgentConfigurationHolder extends AgentConfigurationHolderBase {

	private static Logger logger = LoggerFactory.getLogger(EPMAgentConfigurationHolder.class);

	/**
	 * Map< activity id, Map<
	 * <AgentVersion1, AgentConfigurationActivityMonitoredAttributes1>, ...,  <AgentVersionN, AgentConfigurationActivityMonitoredAttributesN>
	 * >>
	 */
	private Map<Integer, Map<KnownNames.AGENT_VERSION, AgentConfigurationActivityMonitoredAttributes>> attributeIdsForApplicationType = new HashMap<>();
	private MonitorConfigurationService monitorConfigurationService;

	public EPMAgentConfigurationHolder(MonitorConfigurationService monitorConfigurationService) {
		this.monitorConfigurationService = monitorConfigurationService;
	}

	/**
	 * Sets a new agent configuration+ version combination
	 *
	 * @param agentConfiguration
	 * @param agentConfigurationVersion
	 */
	@Override
	public void setNewAgentConfiguration(AgentConfiguration agentConfiguration, int agentConfigurationVersion) {
		// The write lock spans the configuration swap, the attribute rebuild and the cleanup, so
		// no reader under the read lock sees them half done.
		try {
			lockWL();
			fillAttributeIdsForApplicationType(agentConfiguration);
			super.setNewAgentConfiguration(agentConfiguration, agentConfigurationVersion);
		} catch (MonitorConfigurationException ex) {
			logger.error("error extracting attributes for application types from agent configuration", ex);
			throw new IllegalStateException("error extracting attributes for application types from agent configuration", ex);
		} finally {
			unlockWL();
		}
	}


	/**
	 * Returns null when the monitor is absent from that configuration version or has no general
	 * activity id; both cases are logged.
	 */
	public Integer getGenActivityIdForMonitorId(int monitorId, int agentConfigVersion) {
		try {
			lockRL();
			Integer activityId = null;

			// The lookup uses the version returned by checkConfigVersion, not necessarily the one
			// passed in.
			agentConfigVersion = checkConfigVersion(agentConfigVersion);
			AgentConfiguration.Monitor monitor = agentConfiguration.get(agentConfigVersion).getMonitor(monitorId);

			if (monitor != null) {
				activityId = monitor.getGeneralActivityId();
				if (activityId == null)
					logger.error("no suitable GENERAL activity id found for monitor with id: " + monitorId);
			}
			else {
				logger.error("no suitable GENERAL activity id found since  monitor with id: " +
						monitorId + " does not exist");
			}
			return activityId;
		} finally {
			unlockRL();
		}
	}


	/**
	 * @param activityId
	 * @param agentVersion
	 * @return attributeIds
	 */
	public AgentConfigurationActivityMonitoredAttributes getAttributeIdsForActivity(int activityId, KnownNames.AGENT_VERSION agentVersion) {
		// Returns null when the map is empty, the activity has no entry, or the activity has no
		// entry for this agent version; only the first two cases are logged.
		AgentConfigurationActivityMonitoredAttributes retAttributeIds = null;
		try {
			lockRL();
			if (attributeIdsForApplicationType != null && !attributeIdsForApplicationType.isEmpty()) {
				Map<KnownNames.AGENT_VERSION, AgentConfigurationActivityMonitoredAttributes> agent_versionCollectionMap = attributeIdsForApplicationType.get(activityId);
				if (agent_versionCollectionMap != null) {
					retAttributeIds = agent_versionCollectionMap.get(agentVersion);
				} else {
					logger.error("attributesIds were not found for  activityId[{}]", activityId);
				}
			} else {
				logger.error("attributeIdsForApplicationType definitions are empty");
			}
		} finally {
			unlockRL();
		}
		return retAttributeIds;
	}

	/**
	 * 1. Finds the monitored attributes of the monitors of agentConfiguration 2. Maps according to the major agent version 3.
	 * and monitor application type - and adds to the attributeIdsForApplicationType variable 4. In the internal data
	 * structure attributeIdsForApplicationType for each requests, insert a sub list of the attributes in that activity
	 *
	 * @param agentConfiguration
	 * @throws MonitorConfigurationException
	 */
	private void fillAttributeIdsForApplicationType(AgentConfiguration agentConfiguration) throws MonitorConfigurationException {
		logger.trace("fillAttributeIdsForApplicationType start");
		// Built in a local map and assigned to the field only at the end, so a failure part way
		// through leaves the previous map intact.
		Map<Integer, Map<KnownNames.AGENT_VERSION, AgentConfigurationActivityMonitoredAttributes>> attributeIdsForApplicationType = new HashMap<>();
		for (AgentConfiguration.Monitor monitor : agentConfiguration.getMonitors()) {
			if (logger.isTraceEnabled()) {
				logger.trace("fillAttributeIdsForApplicationType:  monitor: " + monitor.id);
			}
			// Each supported agent version is filled separately. A version whose application type
			// has no monitored attributes gets no entry, and lookups for it return null.
			for (KnownNames.AGENT_VERSION version : monitorConfigurationService.getSupportedAgentVersion()) {
				if (logger.isTraceEnabled()) {
					logger.trace("fillAttributeIdsForApplicationType:  monitor: agentVersion: " + version.getMajorVersionDBValue());
				}
				// for a specific monitor and agent version
				SortedSet<Integer> attributesForApplicationType = monitorConfigurationService.getApplicationTypeAttributes(
						version, monitor.getApplicationType().getID()).getMonitored();
				if (attributesForApplicationType != null && !attributesForApplicationType.isEmpty()) {

					// insert the attribute list into the internal data structure attributeIdsForApplicationType
					// for each requests, insert a sub list of the attributes in that activity
					for (AgentConfiguration.Activity activity : monitor.getActivities()) {
						int activityId = activity.getId();
						// Several monitors may list the same activity id; they share one inner
						// map.
						if (!attributeIdsForApplicationType.containsKey(activityId)) {
							attributeIdsForApplicationType.put(activityId, new HashMap<KnownNames.AGENT_VERSION, AgentConfigurationActivityMonitoredAttributes>());
						}
						AgentConfigurationActivityMonitoredAttributes agentConfigurationActivityMonitoredAttributes = attributesSuperSet(attributesForApplicationType,
								activity.getAttributes(), version, monitor, activity);
						// A later monitor overwrites an earlier monitor's entry for the same
						// activity and version.
						attributeIdsForApplicationType.get(activityId).put(version, agentConfigurationActivityMonitoredAttributes);
						if (logger.isTraceEnabled()) {
							String msg = String.format("Insert into attributeIdsForApplicationType activity level - activityId: %d, version: %s, attributesSuperSet: %s",
									activityId, version, ToStringUtils.collectionToSimpleString(agentConfigurationActivityMonitoredAttributes.getMaIds()));
							logger.trace(msg);
						}
					}
				}
			}
		}
		this.attributeIdsForApplicationType = attributeIdsForApplicationType;

		logger.trace("fillAttributeIdsForApplicationType end");
	}

	/**
	 * Builds, for one activity, a map from every monitored attribute type of the application type
	 * to the activity's attribute id of that type. Attribute types that are not monitored are
	 * dropped. Example: types {3, 7} and activity attributes (type 7, id 42), (type 9, id 50) give
	 * {3=-1, 7=42}.
	 */
	private static AgentConfigurationActivityMonitoredAttributes attributesSuperSet(SortedSet<Integer> attributesForType,
																					Collection<AgentConfiguration.Attribute> attributes,
																					KnownNames.AGENT_VERSION version,
																					AgentConfiguration.Monitor app,
																					AgentConfiguration.Activity tx) {
		// TreeMap keeps the keys in ascending attribute type order.
		TreeMap<Integer, Integer> temp = new TreeMap<>();

		// fill in the expected attribute pairs
		for (Integer attrType : attributesForType) {
			// -1 marks a monitored type that the activity does not define.
			temp.put(attrType, -1);
		}

		// change the value from default to the actual attribute ID
		for (AgentConfiguration.Attribute attribute : attributes) {
			Integer id = attribute.attributeType.getID();
			if (temp.containsKey(id)) {
				// If two attributes share a type, the last one read wins.
				temp.put(id, attribute.id);
			} else {
				// ignoring this attribute type
				if (logger.isDebugEnabled()) {
					StringBuilder strB = new StringBuilder();
					strB.append("ignoring attribute type: ").append(id).
							append(", monitor id: ").append(app.id).
							append(", monitor type:").append(app.getApplicationType().name()).
							append(", agent version: ").append(version);
					if (tx != null) {
						strB.append(", activity id: ").append(tx.id);
					}
					logger.debug(strB.toString());
				}
			}
		}

		return new AgentConfigurationActivityMonitoredAttributes(temp);
	}

	public static void main(String... args) {
		TreeMap<Integer,Integer> map = new TreeMap<>();
		LinkedHashMap<Integer,Integer> map1 = new LinkedHashMap<>();
		map.put(1,1);
		map1.put(1,1);
		map.put(4,5);
		map1.put(4,5);
		map.put(3,4);
		map1.put(3,4);
		Collection<Integer> values = map.values();
		Collection<Integer> values1 = map.values();
		Collection<Integer> values2 = map1.values();

		int j=0;
	}
}
