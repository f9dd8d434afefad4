/* Stand-in for the platform's Spring profile manager: activates profiles for the Spring contexts created afterwards (written from its callers). */
package com.evvirex.system.platforminvoker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.AbstractEnvironment;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SpringProfileManager {
    private static final Logger LOG = LoggerFactory.getLogger(SpringProfileManager.class);
    private static final SpringProfileManager INSTANCE = new SpringProfileManager();

    private SpringProfileManager() {
    }

    public static SpringProfileManager instance() {
        return INSTANCE;
    }

    /**
     * Adds the profile (by its enum name) to the system property "spring.profiles.active", which
     * every Spring environment created later reads.
     */
    public synchronized void profile(SpringProfile profile) {
        Set<String> profiles = new LinkedHashSet<>();
        String current = System.getProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME);
        if (current != null) {
            for (String p : current.split(",")) {
                if (!p.trim().isEmpty()) {
                    profiles.add(p.trim());
                }
            }
        }
        profiles.add(profile.name());
        String value = String.join(",", profiles);
        System.setProperty(AbstractEnvironment.ACTIVE_PROFILES_PROPERTY_NAME, value);
        LOG.info("active Spring profiles: {}", value);
    }
}
