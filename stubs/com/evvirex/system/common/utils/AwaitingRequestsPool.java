/* Stand-in for the platform's AwaitingRequestsPool: requests queued per key until their receiver polls for them or they expire (written from its callers). */
package com.evvirex.system.common.utils;

import com.evvirex.system.time.TimeManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwaitingRequestsPool<T, K> {

    public interface PoolObserver<T> {
        void onRequestRemoval(T request, int polledRequestCount);
    }

    private Logger LOG = LoggerFactory.getLogger(AwaitingRequestsPool.class);

    private final Map<K, LinkedList<Entry<T>>> requests = new HashMap<K, LinkedList<Entry<T>>>();

    public void setLOG(Logger log) {
        this.LOG = log;
    }

    /**
     * Queues the request behind the key's earlier ones. It is handed out by at most maxPolls
     * polls, and dropped expirySeconds from now if still there. Expired requests of every key are
     * dropped first.
     */
    public synchronized void addRequest(K key, T request, int expirySeconds, int maxPolls) {
        dropExpired(TimeManager.currentTimeMillis());
        LinkedList<Entry<T>> queue = requests.get(key);
        if (queue == null) {
            queue = new LinkedList<Entry<T>>();
            requests.put(key, queue);
        }
        queue.add(new Entry<T>(request, TimeManager.currentTimeMillis() + expirySeconds * 1000L, maxPolls));
        LOG.debug("request {} added for {}, {} waiting", request, key, queue.size());
    }

    /**
     * The key's oldest unexpired request, or null. Expired requests are dropped on the way.
     */
    public synchronized T pollRequest(K key) {
        LinkedList<Entry<T>> queue = requests.get(key);
        if (queue == null) {
            return null;
        }
        long now = TimeManager.currentTimeMillis();
        T found = null;
        for (Iterator<Entry<T>> it = queue.iterator(); it.hasNext() && found == null;) {
            Entry<T> entry = it.next();
            if (entry.expiresAt <= now) {
                it.remove();
                LOG.info("request {} for {} expired after {} polls", entry.request, key, entry.polls);
                continue;
            }
            entry.polls++;
            found = entry.request;
            if (entry.polls >= entry.maxPolls) {
                it.remove();
            }
        }
        if (queue.isEmpty()) {
            requests.remove(key);
        }
        LOG.debug("polled {} for {}", found, key);
        return found;
    }

    private void dropExpired(long now) {
        for (Iterator<Map.Entry<K, LinkedList<Entry<T>>>> keys = requests.entrySet().iterator(); keys.hasNext();) {
            Map.Entry<K, LinkedList<Entry<T>>> queue = keys.next();
            for (Iterator<Entry<T>> it = queue.getValue().iterator(); it.hasNext();) {
                Entry<T> entry = it.next();
                if (entry.expiresAt <= now) {
                    it.remove();
                    LOG.info("request {} for {} expired after {} polls", entry.request, queue.getKey(), entry.polls);
                }
            }
            if (queue.getValue().isEmpty()) {
                keys.remove();
            }
        }
    }

    private static final class Entry<T> {
        final T request;
        final long expiresAt;
        final int maxPolls;
        int polls;

        Entry(T request, long expiresAt, int maxPolls) {
            this.request = request;
            this.expiresAt = expiresAt;
            this.maxPolls = maxPolls;
        }
    }
}
