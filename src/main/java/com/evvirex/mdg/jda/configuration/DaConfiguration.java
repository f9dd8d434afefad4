/*
 * Holds the loaded activity configuration: endpoint attributes, endpoint dictionary keys,
 * per-package whitelists and activities. The constructor builds an index for each package, by
 * device type and then by version, plus one flat sorted set of all activities.
 * getRelevantActivities goes from package to the endpoint's device type to its version to select
 * the activities that apply. setAbsoluteStateMachineTimeout sets one timeout on every activity,
 * and toString renders the whole configuration as an indented tree.
 */
package com.evvirex.mdg.jda.configuration;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.DaEndpoint;
import com.evvirex.mdg.jda.activities.Activity;
import com.evvirex.mdg.jda.attributes.EndpointAttribute;
import com.evvirex.mdg.jda.dictionaries.DictionaryKey;
import com.evvirex.mdg.jda.pathtracing.DaPathTracer;
import com.evvirex.mdg.jda.pathtracing.LoggingDaPathTracer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaConfiguration {

    /**
     * This is an instance field, using the same logger name as ActivitiesByVersion.
     */
    private final Logger eventActivitiesLogger = LoggerFactory.getLogger("MOBILE_DA_EVENT_ACTIVITIES");

    private final EndpointAttribute[] endpointAttributes;
    private final Map<String, ActivitiesByDeviceType> packages;
    private final DictionaryKey[] endpointDictionaryKeys;
    private final SortedSet<Activity> allActivities;
    private final Map<String, List<String>> formattedPackageNameWhiteListConfiguration;

    public DaConfiguration(EndpointAttribute[] endpointAttributes,
                           Map<String, List<Activity>> activitiesByPackageName,
                           Collection<DictionaryKey> endpointDictionaryKeys,
                           Map<String, List<String>> formattedPackageNameWhiteListConfiguration) {
        this.endpointAttributes = endpointAttributes;
        this.packages = splitActivities(activitiesByPackageName);
        // The collection is copied into a new array of matching size, so later changes to that
        // collection do not reach this object. endpointAttributes and the whitelist map are kept
        // exactly as passed.
        this.endpointDictionaryKeys = endpointDictionaryKeys.toArray(new DictionaryKey[endpointDictionaryKeys.size()]);
        // An activity listed under several packages is counted once here, because a TreeSet drops
        // elements that compare as equal. The activity still appears in each package's index.
        this.allActivities = flattenActivities(activitiesByPackageName);
        this.formattedPackageNameWhiteListConfiguration = formattedPackageNameWhiteListConfiguration;
    }

    private static Map<String, ActivitiesByDeviceType> splitActivities(Map<String, List<Activity>> activitiesByPackageName) {
        final Map<String, ActivitiesByDeviceType> map = new HashMap<>();
        for (Map.Entry<String, List<Activity>> entry : activitiesByPackageName.entrySet()) {
            map.put(entry.getKey(), new ActivitiesByDeviceType(entry.getValue()));
        }
        return map;
    }

    private static SortedSet<Activity> flattenActivities(Map<String, List<Activity>> activitiesByPackageName) {
        final SortedSet<Activity> activities = new TreeSet<>();
        for (List<Activity> packageActivities : activitiesByPackageName.values()) {
            activities.addAll(packageActivities);
        }
        return activities;
    }

    public EndpointAttribute[] getEndpointAttributes() {
        return endpointAttributes;
    }

    public Collection<Activity> getRelevantActivities(String packageName, DaEndpoint endpoint) {
        eventActivitiesLogger.trace("{} searches for relevant activities on {}", endpoint, packageName);

        final ActivitiesByDeviceType packageActivities = packages.get(packageName);
        // An unknown package yields an immutable empty list, not null.
        if (packageActivities == null) {
            eventActivitiesLogger.debug("{} unknown package name {}", endpoint, packageName);
            return Collections.emptyList();
        }

        // A LoggingDaPathTracer is created only when debug logging is enabled; otherwise the
        // shared EMPTY tracer is used.
        final DaContext ctx = new DaContext(eventActivitiesLogger.isDebugEnabled() ? new LoggingDaPathTracer() : DaPathTracer.EMPTY, null);
        ctx.tracer.debug(endpoint, " searching for relevant activities on package name [", packageName, "]");

        // The lookup has two steps: the device-type bucket, where a null device type maps to the
        // other bucket, then version matching.
        final Collection<Activity> activities = packageActivities.get(endpoint.getDeviceType()).getActivities(ctx, endpoint);
        // The tracer is logged once after the lookup, through its toString.
        eventActivitiesLogger.debug("{}", ctx.tracer);
        return activities;
    }

    public DictionaryKey[] getEndpointDictionaryKeys() {
        return endpointDictionaryKeys;
    }

    public void setAbsoluteStateMachineTimeout(long absoluteStateMachineTimeout) {
        // Only the distinct activities in allActivities are visited. Package indexes refer to the
        // same Activity objects, so they see the new timeout too.
        for (Activity activity : allActivities) {
            activity.setAbsoluteStateMachineTimeout(absoluteStateMachineTimeout);
        }
    }

    public int getNumOfActivities() {
        // This counts distinct activities, not entries per package.
        return allActivities.size();
    }

    public List<String> getWhiteListConfiguration(String packageName) {
        // Returns null for a package that has no whitelist entry.
        return formattedPackageNameWhiteListConfiguration.get(packageName);
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append(getClass().getSimpleName());

        s.append("\n\t").append(endpointAttributes.length).append(" endpoint attributes");
        for (EndpointAttribute epa : endpointAttributes) {
            s.append("\n\t\t").append(epa);
        }

        s.append("\n\t").append(endpointDictionaryKeys.length).append(" endpoint dictionary keys");
        for (DictionaryKey key : endpointDictionaryKeys) {
            s.append("\n\t\t").append(key);
        }

        s.append("\n\t").append(allActivities.size()).append(" activities");
        for (Activity activity : allActivities) {
            s.append("\n\t\t");
            activity.appendTo(s);
        }

        // Packages print in HashMap iteration order, which has no defined sequence.
        for (Map.Entry<String, ActivitiesByDeviceType> packageEntry : packages.entrySet()) {
            s.append("\n\tPackage name [").append(packageEntry.getKey()).append("]");
            packageEntry.getValue().appendTo(s, "\n\t\t");
        }

        return s.toString();
    }
}
