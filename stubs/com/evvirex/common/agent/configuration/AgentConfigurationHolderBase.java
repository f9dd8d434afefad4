/* Stand-in for the platform's holder of the latest agent configuration versions (written from its callers). */
package com.evvirex.common.agent.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the last few agent configuration versions, so endpoints still working with an older version can
 * be served. Readers take the read lock, writers the write lock; both locks are reentrant.
 */
public class AgentConfigurationHolderBase {
    private static final Logger LOG = LoggerFactory.getLogger(AgentConfigurationHolderBase.class);

    /** How many configuration versions are kept. */
    private static final int KEPT_VERSIONS = 3;

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /** version -> configuration, ascending */
    protected Map<Integer, AgentConfiguration> agentConfiguration = new TreeMap<>();

    /** The versions the last setNewAgentConfiguration dropped. */
    protected Iterable<Integer> versionsToDelete = Collections.emptyList();

    private volatile int latestVersion = -1;

    /**
     * Adds the configuration as the latest version and drops the oldest versions beyond the kept number.
     */
    public void setNewAgentConfiguration(AgentConfiguration configuration, int configurationVersion) {
        try {
            lockWL();
            agentConfiguration.put(configurationVersion, configuration);
            latestVersion = configurationVersion;
            List<Integer> dropped = new ArrayList<>();
            for (Integer version : agentConfiguration.keySet()) {
                if (agentConfiguration.size() - dropped.size() <= KEPT_VERSIONS) {
                    break;
                }
                dropped.add(version);
            }
            agentConfiguration.keySet().removeAll(dropped);
            versionsToDelete = dropped;
            LOG.info("agent configuration version {} set, dropped versions {}", configurationVersion, dropped);
        } finally {
            unlockWL();
        }
    }

    /**
     * @return -1 before the first configuration is set
     */
    public int getLatestVersion() {
        return latestVersion;
    }

    /**
     * @return the configuration of that version, or the latest one when that version is not held
     */
    public AgentConfiguration getAgentConfiguration(int configurationVersion) {
        try {
            lockRL();
            return agentConfiguration.get(checkConfigVersion(configurationVersion));
        } finally {
            unlockRL();
        }
    }

    /**
     * @return the version itself when it is held, otherwise the latest version
     */
    protected int checkConfigVersion(int configurationVersion) {
        if (agentConfiguration.containsKey(configurationVersion)) {
            return configurationVersion;
        }
        LOG.warn("agent configuration version {} is not held, using the latest version {}", configurationVersion, latestVersion);
        return latestVersion;
    }

    public void lockRL() {
        lock.readLock().lock();
    }

    public void unlockRL() {
        lock.readLock().unlock();
    }

    public void lockWL() {
        lock.writeLock().lock();
    }

    public void unlockWL() {
        lock.writeLock().unlock();
    }
}
