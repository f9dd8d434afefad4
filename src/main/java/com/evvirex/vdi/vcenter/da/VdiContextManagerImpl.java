/*
 * Keeps one guest context per endpoint id and one host context per host UUID in two hash maps,
 * both guarded by a single fair read-write lock. Lookups take the read lock. Creation first looks
 * under the read lock, then re-checks under the write lock before inserting, because the read lock
 * cannot be upgraded and another thread may insert in between. Removing a guest unlinks it from
 * its cached host. Removing a host clears the host link of each of its guests and leaves the
 * guests cached.
 */
package com.evvirex.vdi.vcenter.da;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VdiContextManagerImpl implements VdiContextManager
{
    private static Logger logger = LoggerFactory.getLogger(VdiContextManagerImpl.class);

    private Map<Integer,VdiGuestContext> vdiGuestContextCache = new HashMap<>();
    private Map<String,VdiHostContext> vdiHostContextCache = new HashMap<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
    /**
     * Each context receives this handle when it is constructed, so it must be set before the first
     * get-or-create call; contexts created earlier keep a null handle.
     */
    private VdiMessageHandle vdiMessageHandle;


    public void setVdiMessageHandle(final VdiMessageHandle vdiMessageHandle)
    {
        this.vdiMessageHandle = vdiMessageHandle;
    }

    @Override
    public void removeVdiGuestContext(final int epId)
    {
        try
        {
            lock.writeLock().lock();
            VdiGuestContext vdiGuestContext = vdiGuestContextCache.remove(epId);
            // The host is found again by UUID in the cache, so a guest whose host was already
            // removed is skipped. The guest's own host link is not cleared here.
            if (vdiGuestContext != null && vdiGuestContext.getVdiHostContext() != null &&
                vdiHostContextCache.containsKey(vdiGuestContext.getVdiHostContext().getHostUUID()))
            {
                vdiHostContextCache.get(vdiGuestContext.getVdiHostContext().getHostUUID()).removeVdiGuestContext(vdiGuestContext);
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    @Override
    public VdiGuestContext getOrCreateVdiGuestContext(final int epId)
    {
        logger.trace("Enter getOrCreateVdiGuestContext():: {}",epId);
        VdiGuestContext vdiContext = getVdiGuestContext(epId);
        try
        {
            lock.writeLock().lock();
            if (vdiContext == null)
            {
                // This re-read under the write lock lets a thread that lost the race after the
                // read lookup find the context the winner inserted, so each epId maps to one
                // context.
                vdiContext = vdiGuestContextCache.get(epId);
                if (vdiContext == null)
                {
                    logger.debug("creating new guest context for id {}", epId);
                    vdiContext = new VdiGuestContext(epId, vdiMessageHandle);
                    vdiGuestContextCache.put(epId,vdiContext);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
        logger.trace("Exit getOrCreateVdiGuestContext():: {}", vdiContext);
        return vdiContext;
    }

    @Override
    public VdiHostContext getOrCreateVdiHostContext(final String hostUUID, String hostName)
    {
        logger.trace("Enter getOrCreateVdiHostContext():: hostUUID[{}], hostName[{}]", hostUUID, hostName);
        VdiHostContext vdiHostContext = getOrCreateVdiHostContext(hostUUID);
        boolean requestEpId = false;
        try
        {
            lock.writeLock().lock();
            // A null epId means no id was ever requested. Setting it to 0 under the write lock
            // marks the request as pending: when two threads meet a new host, only the first
            // requests an id, and the second sees 0 and skips.
            if (vdiHostContext.getEpId() == null)
            {
                vdiHostContext.setEpId(0);
                requestEpId = true;
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
        // The request goes out after the lock is released, so other lookups do not wait on the
        // message handle.
        if (requestEpId)
        {
            vdiHostContext.requestEPIdForHost(hostName);
        }
        logger.trace("Exit getOrCreateVdiHostContext()::");
        return vdiHostContext;
    }


    @Override
    public VdiHostContext getOrCreateVdiHostContext(final String hostUUID)
    {
        if (logger.isTraceEnabled())
            logger.trace("Enter getOrCreateVdiHostContext():: {}",hostUUID);
        VdiHostContext vdiContext = getVdiHostContext(hostUUID);
        if (vdiContext == null)
        {
            try
            {
                lock.writeLock().lock();
                // This is the same re-check as for guests. The host is created without an endpoint
                // id, and only the two-argument overload requests one.
                vdiContext = vdiHostContextCache.get(hostUUID);
                if (vdiContext == null)
                {
                    logger.info("creating new host context for id {}",hostUUID);
                    vdiContext = new VdiHostContext(hostUUID, vdiMessageHandle);
                    vdiHostContextCache.put(hostUUID, vdiContext);

                }
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        logger.trace("Exit getOrCreateVdiHostContext()::");
        return vdiContext;
    }

    private VdiHostContext getVdiHostContext(final String hostUUID)
    {
        try
        {
            lock.readLock().lock();
            return vdiHostContextCache.get(hostUUID);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    @Override
    public VdiGuestContext getVdiGuestContext(final int epId)
    {
        try
        {
            lock.readLock().lock();
            return vdiGuestContextCache.get(epId);
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    @Override
    public void removeVdiHostContext(final String hostUUID)
    {
        logger.trace("Enter removeVdiHostContext():: {}", hostUUID);
        try
        {
            lock.writeLock().lock();
            VdiHostContext vdiHostContext = vdiHostContextCache.remove(hostUUID);
            if (vdiHostContext != null)
            {
                // detach all guests from the removed host
                for (VdiGuestContext vdiGuestContext : vdiHostContext.getVdiGuestContexts())
                {
                    // The loop runs over a copy of the guest list. A detached guest treats its
                    // next reported host UUID as a change, even for the same host, and starts a
                    // new link.
                    vdiGuestContext.setVdiHostContext(null);
                }
            }
        }
        finally
        {
            lock.writeLock().unlock();
        }
        logger.trace("Exit removeVdiHostContext()::");
    }
}
