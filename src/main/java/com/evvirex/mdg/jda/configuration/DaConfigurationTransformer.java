/*
 * Converts a server DA configuration into a DaConfiguration, which holds endpoint attributes
 * sorted by OID, activities grouped by package name, numbered endpoint dictionary keys, and
 * per-package filters rendered as JSON strings. Each activity's ADL is converted to Groovy and run
 * through a builder that creates and marks endpoint keys in the shared endpointKeyFactory map. The
 * numbered keys are then handed to ActivityFactory, which builds each package's activities and
 * merges their filters. The shared map is cleared at the start of each transform call, and
 * parseActivities must run before createEndpointKeys, because only the builders fill it.
 */
package com.evvirex.mdg.jda.configuration;

import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.AttributeTypes.Monitored;
import com.evvirex.epm.core.ServerDAConfiguration;
import com.evvirex.epm.core.ServerDAConfiguration.Monitor;
import com.evvirex.epm.core.ServerDAConfiguration.MonitoredAttribute;
import com.evvirex.mdg.jda.DA;
import com.evvirex.mdg.jda.DAStats;
import com.evvirex.mdg.jda.DAStatsType;
import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder;
import com.evvirex.mdg.jda.activities.builder.MobileActivityBuilder.ActivityModel;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryKey;
import com.evvirex.mdg.jda.activities.builder.ModelDictionaryKey.Snapshot;
import com.evvirex.mdg.jda.activities.filters.PackageAttributeFilters;
import com.evvirex.mdg.jda.activities.projectors.ActivityFactory;
import com.evvirex.mdg.jda.attributes.EndpointAttribute;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.dictionaries.EndpointDictionaryKey;
import com.evvirex.mdg.jda.exceptions.DaConfigurationException;
import com.evvirex.mdg.jda.factories.AdlToGroovyTransformer;
import com.evvirex.mdg.jda.factories.EndpointAttributeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.slf4j.Logger;

public class DaConfigurationTransformer {
	private static final Logger logger = DA.cfgLogger;

	private final EndpointAttributeFactory endpointAttributeFactory = new EndpointAttributeFactory();
	/**
	 * Keys are created on first lookup of any name and kept in name order. The map is shared with
	 * every activity builder and is cleared at the start of each transform call, so keys from
	 * earlier transform calls do not carry over.
	 */
	private final Map<String, ModelDictionaryKey> endpointKeyFactory = LazyMap.decorate(new TreeMap<String, ModelDictionaryKey>(),
			new Transformer() {
				@Override
				public Object transform(Object name) {
					return new ModelDictionaryKey((String) name);
				}
			});

	private final FilterFormatter filterFormatter = new FilterFormatter();
	private final DAStats daStats;

	public DaConfigurationTransformer(DAStats daStats) {
		this.daStats = daStats;
	}

	public DaConfiguration transform(ServerDAConfiguration cfg) throws DaConfigurationException {
		logger.trace("Mobile DA reconfigured");
		// Without this, keys left over from the previous configuration would be numbered and
		// exported again.
		endpointKeyFactory.clear();

		// A duplicate ID or OID throws here and aborts the whole transform, unlike a bad activity,
		// which is only logged and skipped.
		final EndpointAttribute[] endpointAttributes = mapEndpointAttributeByOid(cfg.getEndpointAttributes());
		final List<ActivityModel> activities = parseActivities(cfg.getMonitors());
		final Map<String, List<ActivityModel>> monitorsByPackageName = mapMonitorsByPackageName(activities);
		// Reads the key states left by the builders, so it cannot move above parseActivities.
		final Map<String, DictionaryKey> endpointKeys = createEndpointKeys();

		// Filled as a side effect of mapPackages, then read to build the JSON whitelist.
		final Map<String, PackageAttributeFilters> filtersByPackageName = new HashMap<String, PackageAttributeFilters>();
		final Map<String, List<Activity>> packages = mapPackages(filtersByPackageName, endpointKeys, monitorsByPackageName);
		final Map<String, List<String>> formattedPackageNameWhiteListConfiguration = formatPackageNameWhiteListConfiguration(filtersByPackageName);
		return new DaConfiguration(endpointAttributes, packages, endpointKeys.values(), formattedPackageNameWhiteListConfiguration);
	}

	/**
	 * Walks the factory in name order and gives consecutive indexes from 0 to each key that is
	 * both defined and referenced; skipped keys use no index. For keys a, b and c where b is
	 * undefined, a gets 0 and c gets 1. The returned map cannot be modified.
	 */
	private Map<String, DictionaryKey> createEndpointKeys() {
		final Map<String, DictionaryKey> endpointKeys = new TreeMap<String, DictionaryKey>();
		int endpointDictionaryIndex = 0;
		for (final ModelDictionaryKey key : endpointKeyFactory.values()) {
			if (!key.isDefined()) {
				logger.warn("Ignoring undefined endpoint dictionary key " + key);
			} else if (!key.isReferenced()) {
				logger.warn("Ignoring unreferenced endpoint dictionary key " + key);
			} else {
				endpointKeys.put(key.getName(), new EndpointDictionaryKey(key.getName(), endpointDictionaryIndex++));
			}
		}
		return Collections.unmodifiableMap(endpointKeys);
	}

	private static final EndpointAttribute[] NO_ENDPOINT_ATTRIBUTES = new EndpointAttribute[0];
	/**
	 * Returns the shared empty array for empty input. Otherwise the result is ordered by OID,
	 * because it is read from the TreeMap.
	 */
	private EndpointAttribute[] mapEndpointAttributeByOid(List<ServerDAConfiguration.EndpointAttribute> endpointAttributes) throws DaConfigurationException {
		if (endpointAttributes.isEmpty()) {
			return NO_ENDPOINT_ATTRIBUTES;
		}
		final Map<Integer, EndpointAttribute> byId = new HashMap<Integer, EndpointAttribute>();
		final Map<String, EndpointAttribute> byOid = new TreeMap<String, EndpointAttribute>();
		for (final ServerDAConfiguration.EndpointAttribute cfgEpa : endpointAttributes) {
			final EndpointAttribute epa = endpointAttributeFactory.create(cfgEpa);
			final EndpointAttribute oldById = byId.put(epa.getId(), epa);
			final EndpointAttribute oldByOid = byOid.put(epa.getOid(), epa);
			// The ID is checked before the OID, so an entry that repeats both is reported as a
			// duplicate ID.
			if (oldById != null) {
				throw new DaConfigurationException("Duplicate endpoint attribute ID " + epa.getId() + " " + epa.getName() + " - " + oldById.getName());
			}
			if (oldByOid != null) {
				throw new DaConfigurationException("Duplicate endpoint attribute OID " + epa.getOid() + " " + epa.getName() + " - " + oldByOid.getName());
			}
		}
		return byOid.values().toArray(new EndpointAttribute[byOid.size()]);
	}

	/**
	 * Each package gets its own filter set, which is registered before any of its activities is
	 * built. A package whose activities all fail still appears, with an empty list and its filter
	 * entry.
	 */
	private Map<String, List<Activity>> mapPackages(Map<String, PackageAttributeFilters> filtersByPackageName, Map<String, DictionaryKey> endpointKeys, Map<String, List<ActivityModel>> monitorsByPackageName)
			throws DaConfigurationException {
		Map<String, List<Activity>> packages = new HashMap<String, List<Activity>>();
		for (final Entry<String, List<ActivityModel>> entry : monitorsByPackageName.entrySet()) {
			final String packageName = entry.getKey();
			final PackageAttributeFilters packageFilters = new PackageAttributeFilters();
			filtersByPackageName.put(packageName, packageFilters);

			List<Activity> packageNameActivities = new ArrayList<Activity>();
			for (final ActivityModel model : entry.getValue()) {
				for (final String modelPackageName : model.packageNames) {
					// Builds the model once for each of its package names that equals the current
					// package.
					if (modelPackageName.equals(packageName)) {
						try {
							ActivityFactory factory = new ActivityFactory(endpointKeys, model);
							packageNameActivities.add(factory.getActivity());
							factory.mergeFilters(packageFilters);
						} catch (Exception e) {
							logger.error("Cannot parse activity on " + packageName + " " + model, e);
						}
					}
				}
			}
			packages.put(packageName, packageNameActivities);
			logger.trace("New activities for {}:{}", packageName, packageNameActivities);
		}
		return packages;
	}

	/**
	 * Takes a snapshot of all endpoint key states before each activity, so a failure anywhere in
	 * conversion, building or ID mapping can undo that activity's key changes. The failure is
	 * counted in DA_CONFIGURE_ACTIVITY_ERROR, and the remaining activities still run.
	 */
	private List<ActivityModel> parseActivities(List<Monitor> monitors) {
		List<ActivityModel> configuredActivities = new ArrayList<ActivityModel>();
		for (final Monitor monitor : monitors) {
			for (final ServerDAConfiguration.Activity activity : monitor.getActivities()) {
				final Map<String, ModelDictionaryKey.Snapshot> endpointEntriesSnapshot = createEndpointEntriesSnapshot();
				final String activityName = monitor.getMonitorName() + "/" + activity.getName();
				// This placeholder is what the error log shows when the ADL to Groovy conversion
				// itself threw.
				String groovyAdl = "FAILED_TO_TRANSFORM";
				try {
					groovyAdl = new AdlToGroovyTransformer(activity.getAdl()).getGroovy();
					MobileActivityBuilder builder = new MobileActivityBuilder(
							activityName,
							monitor.getId(),
							activity.getId(),
							monitor.getMonitorType(),
							endpointKeyFactory);
					builder.applyGroovy(groovyAdl);
					final ActivityModel model = builder.getModel();
					model.setMonitoredIds(mapMonitoredIds(activity));
					configuredActivities.add(model);
				} catch (Exception e) {
					daStats.reportValue(DAStatsType.DA_CONFIGURE_ACTIVITY_ERROR, 1L);
					logger.error("Ignoring failed activity [" + activityName + "] XML:\n" + activity + "\n\nGroovy:\n"
							+ groovyAdl, e);
					removeFailedActivityEndpointDictionaryEntries(endpointEntriesSnapshot);
				}
			}
		}
		return configuredActivities;
	}

	/**
	 * Copies the state of each existing key by name. Keys created later have no entry, and that
	 * absence marks them for removal.
	 */
	private Map<String, Snapshot> createEndpointEntriesSnapshot() {
		Map<String, Snapshot> snapshot = new HashMap<String, ModelDictionaryKey.Snapshot>();
		for (Entry<String, ModelDictionaryKey> entry : endpointKeyFactory.entrySet()) {
			snapshot.put(entry.getKey(), entry.getValue().snapshot());
		}
		return Collections.unmodifiableMap(snapshot);
	}

	/**
	 * Keys found in the snapshot are reset to their earlier state, and keys created after it are
	 * removed through the iterator. The lookup uses the plain snapshot map and not the lazy map,
	 * since a get on the lazy map would create a key.
	 */
	private void removeFailedActivityEndpointDictionaryEntries(Map<String, Snapshot> endpointEntriesSnapshot) {
		Iterator<Entry<String, ModelDictionaryKey>> iterator = endpointKeyFactory.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, ModelDictionaryKey> entry = iterator.next();
			Snapshot snapshot = endpointEntriesSnapshot.get(entry.getKey());
			if (snapshot != null) {
				entry.getValue().restoreFromSnapshot(snapshot);
			} else {
				iterator.remove();
			}
		}
	}

	/**
	 * A model whose package names include Mobile Generic Attributes is dropped for all of its
	 * packages, not only that one. Every other model is added once for each package name it lists.
	 */
	private static Map<String, List<ActivityModel>> mapMonitorsByPackageName(List<ActivityModel> configuredActivities) throws DaConfigurationException {
		final Map<String, List<ActivityModel>> map = new HashMap<String, List<ActivityModel>>();
		for (final ActivityModel model : configuredActivities) {
			if (model.packageNames.contains("Mobile Generic Attributes")) {
				logger.error("Activity defined on Mobile Generic Attributes: " + model);
				continue;
			}
			for (final String packageName : model.packageNames) {
				List<ActivityModel> activityModels = map.get(packageName);
				if (activityModels == null) {
					activityModels = new ArrayList<ActivityModel>();
					map.put(packageName, activityModels);
				}
				activityModels.add(model);
			}
		}
		return map;
	}

	private static Map<Monitored, Integer> mapMonitoredIds(ServerDAConfiguration.Activity activity) {
		final Map<AttributeTypes.Monitored, Integer> ids = new HashMap<AttributeTypes.Monitored, Integer>();
		// When two monitored attributes share a type, the later ID replaces the earlier one.
		for (final MonitoredAttribute mon : activity.getMonitoredAttributes()) {
			ids.put(mon.getMaType(), mon.getId());
		}
		return Collections.unmodifiableMap(ids);
	}

	/**
	 * Maps each package name to its list of JSON event filters. A formatting error in any package
	 * throws and ends the whole transform.
	 */
	public Map<String, List<String>> formatPackageNameWhiteListConfiguration(Map<String, PackageAttributeFilters> filtersByPackageName) throws DaConfigurationException {
		final Map<String, List<String>> out = new HashMap<String, List<String>>();
		for (final Entry<String, PackageAttributeFilters> packageEntry : filtersByPackageName.entrySet()) {
			out.put(packageEntry.getKey(), filterFormatter.formatFilterInJson(packageEntry.getKey(), packageEntry.getValue()));
		}
		return out;
	}
}
