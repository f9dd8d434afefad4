package com.evvirex.epm.core;

/**
 * Watches a ContextCache once start is called with it.
 */
public interface ContextCacheMonitor <T extends ContextCache> {
    // Start monitoring the passed cache
    public void start(T cache);
}
