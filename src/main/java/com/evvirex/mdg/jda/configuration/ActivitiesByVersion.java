/*
 * Indexes activities by app version for lookup per endpoint. Activities without versions match any
 * endpoint. A version ending in "*" is stored as a prefix, and any other version is stored as an
 * exact version. getActivities merges the unversioned set, the exact match and every matching
 * prefix, tracing each step to the context tracer and a named logger. Every set is a TreeSet, so
 * Activity ordering decides both iteration order and which duplicates are dropped.
 */
package com.evvirex.mdg.jda.configuration;

import com.evvirex.mdg.jda.DaContext;
import com.evvirex.mdg.jda.DaEndpoint;
import com.evvirex.mdg.jda.activities.Activity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitiesByVersion {

    /**
     * DaConfiguration uses the same logger name, so traces from both classes appear under one
     * logger.
     */
    private static final Logger eventActivitiesLogger = LoggerFactory.getLogger("MOBILE_DA_EVENT_ACTIVITIES");

    private final Set<Activity> withoutVersion = new TreeSet<>();
    private final Map<String, Set<Activity>> specificVersions = new HashMap<>();
    private final Map<String, Set<Activity>> versionPrefixes = new HashMap<>();

    public void add(Activity activity) {
        // An activity goes either into withoutVersion or under each of its listed versions, never
        // both.
        if (activity.getVersions().isEmpty()) {
            withoutVersion.add(activity);

        } else {
            for (String version : activity.getVersions()) {
                Map<String, Set<Activity>> versionsMap;

                if (version.endsWith("*")) {
                    // prefix
                    version = version.substring(0, version.length() - 1);
                    versionsMap = versionPrefixes;

                } else {
                    // specific version
                    versionsMap = specificVersions;
                }

                // The set for a version key is created on the first activity that uses that key.
                Set<Activity> activities = versionsMap.get(version);
                if (activities == null) {
                    activities = new TreeSet<>();
                    versionsMap.put(version, activities);
                }

                activities.add(activity);
            }
        }
    }

    public Collection<Activity> getActivities(DaContext ctx, DaEndpoint endpoint) {
        String version = endpoint.getVersion();

        // A null or empty endpoint version gets only the unversioned activities. The internal set
        // itself is returned, so callers must not modify it.
        if (StringUtils.isEmpty(version)) {
            ctx.tracer.debug("Found activities without version: ", withoutVersion);
            eventActivitiesLogger.trace("{} found activities without version: {}", endpoint, withoutVersion);
            return withoutVersion;
        }

        eventActivitiesLogger.trace("{} searching for activities with version", endpoint);

        // Copying keeps the stored unversioned set unchanged. For version "2.1", unversioned {A},
        // exact "2.1" {B} and prefix "2" {C} give {A, B, C}.
        Set<Activity> activities = new TreeSet<>(withoutVersion);

        Set<Activity> specificVersionsActivities = specificVersions.get(version);
        if (specificVersionsActivities != null) {
            ctx.tracer.debug("Found activities with specific version: ", specificVersionsActivities);
            eventActivitiesLogger.trace("{} found activities with specific version: {}", endpoint, specificVersionsActivities);
            activities.addAll(specificVersionsActivities);
        }

        // Every prefix is checked, and several can match one version; for example, both "2" and
        // "2.1" match "2.1.4".
        for (Map.Entry<String, Set<Activity>> entry : versionPrefixes.entrySet()) {
            if (version.startsWith(entry.getKey())) {
                ctx.tracer.debug("Found activities with version prefix: ", entry.getValue());
                eventActivitiesLogger.trace("{} found activities with version prefix: {}", endpoint, entry.getValue());
                activities.addAll(entry.getValue());
            }
        }

        ctx.tracer.debug("Found activities: ", activities);
        eventActivitiesLogger.trace("{} found activities: {}", endpoint, activities);

        return activities;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        appendTo(s, "\n");
        return s.toString();
    }

    public void appendTo(StringBuilder s, String lineBreak) {
        s.append(lineBreak).append("Activity ids without version: ").append(collectActivityIds(withoutVersion));
        // When there are no versioned activities, output stops after the unversioned line.
        if (specificVersions.isEmpty() && versionPrefixes.isEmpty()) {
            return;
        }

        s.append(lineBreak).append("Activity ids with version:");

        for (Map.Entry<String, Set<Activity>> entry : specificVersions.entrySet()) {
            s.append(lineBreak).append('\t').append(entry.getKey());
            s.append(": ").append(collectActivityIds(entry.getValue()));
        }
        for (Map.Entry<String, Set<Activity>> entry : versionPrefixes.entrySet()) {
            s.append(lineBreak).append('\t').append(entry.getKey());
            // The star is added back so prefixes print as they were configured.
            s.append("*: ").append(collectActivityIds(entry.getValue()));
        }
    }

    private static Set<Integer> collectActivityIds(Collection<Activity> activities) {
        // A sorted set of integers prints the ids in ascending order and lists each id once.
        final Set<Integer> ids = new TreeSet<>();
        for (Activity activity : activities) {
            ids.add(activity.getActivityId());
        }
        return ids;
    }
}
