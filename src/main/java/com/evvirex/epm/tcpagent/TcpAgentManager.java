/*
 * Keeps a registry of connected TCP agents, indexing each AgentEntry in five HashMaps: by local
 * id, global id, agent context, wire protocol and socket channel. One static fair read-write lock
 * guards all five maps. Lookups take the read lock, add and remove take the write lock, and close
 * shuts each socket and removes its entry. newGlobalID moves a global id onto an agent's entry and
 * logs when another entry already holds it. As a stats reporter it also counts agent contexts per
 * state name.
 */
package com.evvirex.epm.tcpagent;

import com.evvirex.epm.core.AgentEntry;
import com.evvirex.epm.tcpagent.comm.UpstackReceiver;
import com.evvirex.epm.tcpagent.comm.WireProtocol;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.stat.StatsReporterRegistry;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections.FactoryUtils;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpAgentManager implements IStatsReporter {
	
	private static Logger LOG = LoggerFactory.getLogger(TcpAgentManager.class);
	private static Logger traceLog = LoggerFactory.getLogger("epm.trace.TcpAgentManager");
	private static TcpAgentManager instance = null;
	
	/**
	 * Static, so every manager instance shares this one lock. Fair, so waiting threads get it in
	 * about arrival order and a stream of readers cannot starve add and remove. The read lock is
	 * reentrant, so newGlobalID can call the public getters while it already holds it.
	 */
	private static ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
	
	/**
	 * The five indexes normally point at the same entries: add puts an entry into all of them, and
	 * remove takes it out only where a map still points to that exact entry.
	 */
	private HashMap<Integer, AgentEntry> byLocalAgentId;
	private HashMap<Integer, AgentEntry> byGlobalAgentId;
	private HashMap<TcpAgentContext, AgentEntry> byAgentContext = new HashMap<TcpAgentContext, AgentEntry>();
	private HashMap<UpstackReceiver, AgentEntry> byWireProtocol;
	private HashMap<SocketChannel, AgentEntry> bySocketChannel;

	/**
	 * Sets the static instance to this object, replacing any earlier manager, and registers for a
	 * report every five minutes.
	 */
	public TcpAgentManager(StatsReporterRegistry reporterRegistry) {
		byLocalAgentId = new HashMap<Integer, AgentEntry>();
		byGlobalAgentId = new HashMap<Integer, AgentEntry>();
		bySocketChannel = new HashMap<SocketChannel, AgentEntry>();
		byWireProtocol = new HashMap<UpstackReceiver, AgentEntry>();
		instance = this;
		reporterRegistry.registerReporter(this, 5,TimeUnit.MINUTES, LOG);
	}
	
	/**
	 * Returns null before any manager is constructed and after close.
	 */
	@Deprecated
	public static TcpAgentManager getInstance() {
		return instance;
	}
	
	/**
	 * Closes all socket channels, removes their entries and clears the singleton instance.
	 */
	public void close() {
		// Takes no lock of its own: getEntries and each remove call lock separately. Iterating a
		// copy of the entries lets remove change the maps during the loop.
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock close");
			}
			for (AgentEntry agentEntry : new ArrayList<AgentEntry>(getEntries())) {
				try {
					// A socket that fails to close is logged, and its entry is still removed.
					agentEntry.getSocketChannel().close();
				} catch (Throwable e) {
					LOG.error("closing a SocketChannel failed", e);
				}
				getInstance().remove(agentEntry);
			}
			// Cleared only after the loop, so getInstance still returns a manager during the
			// removals.
			instance = null;
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock close");
			}
		}
	}
	
	/**
	 * Generates stats report with break down per TcpAgentState
	 */
    @Override
    public StatsReport report() {
        LOG.trace("Enter report()::");
        try{
            List<TcpAgentContext> agentContexts = null;
            // Copy the TcpAgentContext keys under the read lock so they can be iterated without holding it
            rwLock.readLock().lock();
            try {
                agentContexts = new ArrayList<TcpAgentContext>(byAgentContext.keySet());
            } finally {
                rwLock.readLock().unlock();
            }
            // LazyMap creates an AtomicInteger starting at zero the first time a state name is
            // read, so get never returns null. The TreeMap prints the state names in sorted order.
            Map<String, AtomicInteger> agentStateBreakDown = LazyMap.decorate(new TreeMap(), FactoryUtils.instantiateFactory(AtomicInteger.class));
            for (TcpAgentContext agentContext : agentContexts) {
                String stateName = agentContext.getStateName();
                // Null or empty state names are counted together under UnknownState.
                if(StringUtils.isEmpty(stateName)){
                   stateName = "UnknownState"; 
                }
                agentStateBreakDown.get(stateName).incrementAndGet();
            }
            // Example: two contexts in state A and one with no state give "A:[2]", then
            // "UnknownState:[1]", then "Total Number of TCP Agents:[3]".
            StringBuilder sb = new StringBuilder();
            for (String stateName : agentStateBreakDown.keySet()) {
                sb.append(stateName).append(":[").append(agentStateBreakDown.get(stateName).get()).append("]\n");            
            }
            sb.append("Total Number of TCP Agents:[").append(agentContexts.size()).append("]\n");
            LOG.trace("Exit report()::");
            return new StatsReport("TcpAgentContext BreakDown", sb.toString());
        }catch(Exception e){
            LOG.error("error in creating report line", e);
            return new StatsReport("TcpAgentContext BreakDown", e.getMessage());
        }
    }

	/**
	 * Each getter holds the read lock only for one map lookup and returns null when no entry
	 * matches. The int key is boxed to match the Integer keys.
	 */
	public AgentEntry getByLocalAgentId(int agentId) {
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock getByLocalAgentId");
			}
			rwLock.readLock().lock();
			return byLocalAgentId.get(agentId);
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock getByLocalAgentId");
			}
			rwLock.readLock().unlock();
		}
	}

	public AgentEntry getByGlobalAgentId(int agentId) {
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock getByGlobalAgentId");
			}
			rwLock.readLock().lock();
			return byGlobalAgentId.get(agentId);
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock getByGlobalAgentId");
			}
			rwLock.readLock().unlock();
		}
	}
	
	public AgentEntry getByAgentContext(TcpAgentContext agentContext) {
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock getByAgentContext");
			}
			rwLock.readLock().lock();
			return byAgentContext.get(agentContext);
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock getByAgentContext");
			}
			rwLock.readLock().unlock();
		}
	}

	/**
	 * The map is keyed by UpstackReceiver, but HashMap.get accepts any Object, so a lookup by
	 * WireProtocol finds an entry whose stored key is equal to it.
	 */
	public AgentEntry getByWireProtocol(WireProtocol wireProtocol) {
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock getByWireProtocol");
			}
			rwLock.readLock().lock();
			return byWireProtocol.get(wireProtocol);
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock getByWireProtocol");
			}
			rwLock.readLock().unlock();
		}
	}
	
	public AgentEntry getBySocketChannel(SocketChannel socketChannel) {
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock getBySocketChannel");
			}
			rwLock.readLock().lock();
			return bySocketChannel.get(socketChannel);
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock getBySocketChannel");
			}
			rwLock.readLock().unlock();
		}
	}
	
	/**
	 * Each map is cleared only where it still maps the key to this same entry object. Example: an
	 * old entry and a newer one share local id 5 and add has replaced the old one; removing the
	 * old entry then leaves id 5 pointing at the newer one.
	 */
	public void remove(AgentEntry agentEntry) {
		try {
			if (traceLog.isDebugEnabled()){
				traceLog.debug("about to acquire write lock in remove");
			}
			rwLock.writeLock().lock();
			if (traceLog.isDebugEnabled()){
				traceLog.debug("aquired write lock in remove");
			}
			if (byLocalAgentId.get(agentEntry.getLocalAgentID()) == agentEntry) {
				byLocalAgentId.remove(agentEntry.getLocalAgentID());
			}
			if (byGlobalAgentId.get(agentEntry.getGlobalAgentID()) == agentEntry) {
				byGlobalAgentId.remove(agentEntry.getGlobalAgentID());
			}
			if (byAgentContext.get(agentEntry.getAgentContext()) == agentEntry) {
				byAgentContext.remove(agentEntry.getAgentContext());
			}
			if (byWireProtocol.get(agentEntry.getWireProtocol()) == agentEntry) {
				byWireProtocol.remove(agentEntry.getWireProtocol());
			}
			if (bySocketChannel.get(agentEntry.getSocketChannel()) == agentEntry) {
				bySocketChannel.remove(agentEntry.getSocketChannel());
			}
		} finally {
			if (traceLog.isDebugEnabled()){
				traceLog.debug("about to unlock write lock in remove");
			}
			rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * All five puts happen under one write lock, so readers never see the entry in only some maps.
	 * An earlier entry with an equal key is overwritten in that map, but it stays in any map where
	 * its key differs.
	 */
	public void add(AgentEntry agentEntry) {
		try {
			if (traceLog.isDebugEnabled()){
				traceLog.debug("about to acquire write lock in add");
			}
			rwLock.writeLock().lock();
			if (traceLog.isDebugEnabled()){
				traceLog.debug("aquired write lock in add");
			}
			byLocalAgentId.put(agentEntry.getLocalAgentID(), agentEntry);
			byGlobalAgentId.put(agentEntry.getGlobalAgentID(), agentEntry);
			byAgentContext.put(agentEntry.getAgentContext(), agentEntry);
			byWireProtocol.put(agentEntry.getWireProtocol(), agentEntry);
			bySocketChannel.put(agentEntry.getSocketChannel(), agentEntry);
		} finally {
			if (traceLog.isDebugEnabled()){
				traceLog.debug("about to unlock write lock in add");
			}
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Callers may iterate the returned list while other threads add or remove entries.
	 */
	public Collection<AgentEntry> getEntries() {
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock getEntries");
			}
			rwLock.readLock().lock();
			// Returns a copy of the HashMap's values taken under the read lock. Each entry appears
			// once because entries are keyed by wire protocol here.
			return new ArrayList<AgentEntry>(byWireProtocol.values());
		} finally {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock getEntries");
			}
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Returns the context of the entry that already holds the global id, or null if no entry holds
	 * it, and then sets the id on the entry found for agentContext. The read lock must be released
	 * before the write lock is taken, because ReentrantReadWriteLock cannot upgrade a held read
	 * lock. The two flags tell the finally block which lock is still held.
	 */
	public TcpAgentContext newGlobalID(TcpAgentContext agentContext, int id) {
		TcpAgentContext oldContext = null;
		boolean isWriteLocked = false;
		boolean isReadLocked = false;
		
		try {
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to acquire read lock newGlobalID");
			}
			rwLock.readLock().lock();
			isReadLocked = true;
			if (traceLog.isTraceEnabled()){
				traceLog.debug("acquired read lock newGlobalID");
			}
			
			// This re-enters the read lock already held; the reentrant lock allows that.
			AgentEntry oldEntry = getByGlobalAgentId(id);
			
			if (oldEntry != null) {
				oldContext = oldEntry.getAgentContext();
				
				// A null context on either side yields a null identifier.
				Object oldIdentifier = (oldContext == null) ? null : oldContext.getConnectionIdentifier();
				Object newIdentifier = (agentContext == null) ? null : agentContext.getConnectionIdentifier();
				
				// Example: if both contexts report the same identifier X, the same endpoint has
				// returned, which is logged as info. If the old one reports X and the new one
				// reports Y or null, a warning is logged.
				if (newIdentifier != null && newIdentifier.equals(oldIdentifier)) {
					LOG.info("Endpoint has received global id " + id + " while EP old instance is still connected " +
							"(former, duplicate EP message): " + oldContext.getStringizedID());
				} else {
					LOG.warn("Endpoint has received global id " + id + " while a duplicate EP is still connected: " + 
							oldContext.getStringizedID() + ", old IP: " + oldIdentifier + ", new Identifier: " + newIdentifier);
				}
			}

			AgentEntry newEntry = getByAgentContext(agentContext);
			
			if (traceLog.isTraceEnabled()) {
				traceLog.trace("about to unlock read lock newGlobalID");
			}
			// Other writers may run between this unlock and the write lock below. newEntry was
			// already read under the read lock.
			rwLock.readLock().unlock();
			if (traceLog.isDebugEnabled()){
				traceLog.debug("unlocked read lock newGlobalID");
			}
			isReadLocked = false;

			if (traceLog.isDebugEnabled()) {
				traceLog.debug("about to acquire write lock newGlobalID");
			}
			rwLock.writeLock().lock();
			if (traceLog.isDebugEnabled()){
				traceLog.debug("acquired write lock newGlobalID");
			}
			isWriteLocked = true;
			
			// The write lock covers only setting the id on the entry; the maps are not changed
			// here.
			newEntry.setGlobalAgentID(id);
		
		} finally {
			// At most one flag can be true, because the read flag is cleared before the write lock
			// is requested.
			if (isWriteLocked) {
				if (traceLog.isTraceEnabled()) {
					traceLog.trace("about to unlock write lock newGlobalID");
				}
				rwLock.writeLock().unlock();
				if (LOG.isDebugEnabled()){
					traceLog.debug("unlocked write lock newGlobalID");
				}
				isWriteLocked = false;
			} else if (isReadLocked) {
				if (traceLog.isTraceEnabled()) {
					traceLog.trace("about to acquire write lock newGlobalID");
				}
				rwLock.readLock().unlock();
				if (LOG.isDebugEnabled()){
					traceLog.debug("unlocked read lock newGlobalID");
				}
				isReadLocked=false;
			}
		}		
		return oldContext;
	}
	
	/**
	 * Lock the write-lock of the TcpAgentManager.
	 * Must be paired with a call to unLockWriteLock.
	 */
	public void lockWriteLock() {
		if (traceLog.isDebugEnabled()) {
			traceLog.debug("locking write lock of TcpAgentManager");
		}
		// Because the lock is static, holding it blocks add, remove and lookups on every manager.
		// A thread holding the write lock can still call the getters, since a write-lock holder
		// may also take the read lock.
		rwLock.writeLock().lock();
		if (traceLog.isDebugEnabled()) {
			traceLog.debug("write lock of TcpAgentManager locked");
		}
	}
	
	/**
	 * Unlock the write-lock of the TcpAgentManager.
	 * This must to be done if lockWriteLock was called!!!
	 */
	public void unLockWriteLock() {
		if (traceLog.isDebugEnabled()) {
			traceLog.debug("unlocking write lock of TcpAgentManager");
		}
		// Calling this without holding the write lock throws IllegalMonitorStateException.
		rwLock.writeLock().unlock();
	}
	
	/**
	 * Lock the read-lock of the TcpAgentManager.
	 * Must be paired with a call to unLockReadLock.
	 */
	public void lockReadLock() {
		if (traceLog.isDebugEnabled()) {
			traceLog.debug("locking read lock of TcpAgentManager");
		}
		// A thread holding only this read lock must not call add, remove or lockWriteLock: the
		// write lock cannot be granted while its own read lock is held, so the call would wait
		// forever.
		rwLock.readLock().lock();
		if (traceLog.isDebugEnabled()) {
			traceLog.debug("read lock of TcpAgentManager locked");
		}
	}
	
	/**
	 * Unlock the read-lock of the TcpAgentManager.
	 * This must to be done if lockReadLock was called!!!
	 */
	public void unLockReadLock() {
		if (traceLog.isDebugEnabled()) {
			traceLog.debug("unlocking read lock of TcpAgentManager");
		}
		// Calling this without holding the read lock throws IllegalMonitorStateException.
		rwLock.readLock().unlock();
	}
}
