/*
 * Holds contexts in two independent hash maps, one under a subclass-chosen key and one under an
 * endpoint ID, so a context put under one key is not reachable under the other until it is also
 * put there. None of the methods takes the read-write lock itself; callers bracket their accesses
 * with readLock and readUnLock, or writeLock and writeUnlock.
 */
package com.evvirex.epm.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContextCache <T extends ReportingComponentContext, K> {

	private static Logger LOG = LoggerFactory.getLogger(ContextCache.class);

	/**
	 * Protected so that subclasses can search it in removeByContext.
	 */
	protected Map<K,T> contextByKey 				= new HashMap<K, T>();
	private Map<Integer,T> contextByEndpointId 		= new HashMap<Integer, T>();
	private ReadWriteLock rwLock 					= new ReentrantReadWriteLock();

	public abstract void removeByContext(T context);

	/**
	 * Returns a snapshot copy, so later changes to the cache do not show up in the returned list.
	 */
	public List<T> getAllContexts(){
		return new ArrayList<>(contextByKey.values());
	}

	public List<K> getAllContextsIds() { return new ArrayList<>(contextByKey.keySet()); };

	public int size(){
		return contextByKey.size();
	}

	public void removeByContextKey(K contextKey){
		LOG.trace("Enter removeByContextKey():: {}", contextKey);
		contextByKey.remove(contextKey);
		LOG.trace("Exit removeByContextKey()::");
	}

	/**
	 * Removes only the endpoint-ID mapping; the same context can remain in contextByKey.
	 */
	public void removeByEndPointId(int epid){
		LOG.trace("Enter removeByEndPointId():: {}", epid);
		contextByEndpointId.remove(epid);
		LOG.trace("Exit removeByEndPointId()::");
	}

	public void readLock() { this.rwLock.readLock().lock(); };
	public void readUnLock() { this.rwLock.readLock().unlock(); };
	public void writeLock() {this.rwLock.writeLock().lock(); };
	public void writeUnlock() { this.rwLock.writeLock().unlock(); };

	public T getByEPId(int epId) {
		return contextByEndpointId.get(epId);
	}

	public T getByContextKey(K contextKey) {
		return contextByKey.get(contextKey);
	}

	public void putByContextKey(K contextKey, T context) {
		contextByKey.put(contextKey, context);
	}

	public void putByEPId(int epId, T context) {
		contextByEndpointId.put(epId, context);
	}
}
