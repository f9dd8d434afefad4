/* Stand-in for the platform's ThreadPoolsManager: logs the executors components create and hands each back unchanged (written from its callers). */
package com.evvirex.system.threads;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadPoolsManager {

    private static final Logger LOG = LoggerFactory.getLogger(ThreadPoolsManager.class);
    private static final ThreadPoolsManager INSTANCE = new ThreadPoolsManager();

    public static ThreadPoolsManager getInstance() {
        return INSTANCE;
    }

    public ExecutorService register(Class<?> owner, ExecutorService executorService) {
        return register(owner, owner.getSimpleName(), executorService);
    }

    /**
     * Returns the same executor it is given, so callers may cast it back to its own type.
     */
    public ExecutorService register(Class<?> owner, String name, ExecutorService executorService) {
        LOG.info("executor [{}] registered by [{}]", name, owner.getName());
        return executorService;
    }
}
