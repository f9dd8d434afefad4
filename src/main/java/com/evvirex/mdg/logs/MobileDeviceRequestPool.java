/*
 * Holds at most one pending log request per device key, hands it once to each distinct data
 * collector of that device, and reports how many collectors received it. addRequest stores an
 * entry. pollRequest is called per collector: it copies the request parameters, adds the
 * collector's package name and records the collector. When all expected collectors have polled, or
 * the lifetime has passed, the entry is removed and the handler is told the polled count. A
 * scheduled cleaner removes and reports entries that expire without a final poll. A read/write
 * lock lets polls run together, while adds and cleanups run alone.
 */
package com.evvirex.mdg.logs;

import com.evvirex.mdg.DeviceContext;
import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;

/**
 * Implementation for the {@link DeviceLogsRequestPool} <br>
 * Maintains a map of mobile devices log request.  <br>
 * This map is accessed from multiple threads.
 */
public class MobileDeviceRequestPool implements DeviceLogsRequestPool
{
   private static Logger LOG = LoggerFactory.getLogger(MobileDeviceRequestPool.class);
   /**
    * Keyed by DeviceContext.contextKey(account, device). The map is synchronized because polls
    * that share the read lock may remove from it concurrently. Iteration in cleanRequestPool
    * relies on the write lock, not on the map's monitor.
    */
   private Map <String, MobileDeviceLogRequestInfo> deviceLogRequestsPool = Collections.synchronizedMap(new HashMap <>());
   private LogCollectionHandler logCollectionHandler;
   /**
    * Polls take the read lock; adding and cleaning take the write lock. This way the cleaner's
    * iteration never overlaps a poll's conditional remove or an add.
    */
   private ReadWriteLock lock = new ReentrantReadWriteLock();
   /**
    * A value of 0 or less schedules no cleaner, so expired entries that are never polled again
    * stay in the map.
    */
   private int poolMonitorIntervalInMinutes = 60;
   private Scheduler scheduler;

   @Required
   public void setLogCollectionHandler(LogCollectionHandler logCollectionHandler)
   {
      this.logCollectionHandler = logCollectionHandler;
   }

   @Required
   public void setScheduler(Scheduler scheduler)
   {
      this.scheduler = scheduler;
   }

   /**
    * Must run after setScheduler. The interval is passed as both delay arguments of
    * scheduleWithFixedDelay.
    */
   public void init()
   {
      initPoolCleaner(poolMonitorIntervalInMinutes);
   }

   private void initPoolCleaner(int poolMonitorIntervalInMinutes)
   {
      if (poolMonitorIntervalInMinutes > 0)
      {
         scheduler.scheduleWithFixedDelay(new EvvirexTask(KpiModule.EPM, "CleanMobileDeviceRequestPool")
         {
            @Override
            public void run_internal()
            {
               cleanRequestPool();
            }

            @Override
            protected long getTimeout(TimeUnit unit)
            {
               return 0;
            }
         }, poolMonitorIntervalInMinutes, poolMonitorIntervalInMinutes, TimeUnit.MINUTES);
      }
   }

   /**
    * Expired entries are reported before removal, so a request whose lifetime passes with only
    * some collectors polled still yields a count. Example: with 2 of 3 collectors polled and a TTL
    * of 300 s passed, logRequestSentToDC receives 2. An exception ends the sweep for this run, but
    * the lock is still released.
    */
   private void cleanRequestPool()
   {
      LOG.trace("Enter cleanRequestPool()::");
      lock.writeLock().lock();
      try
      {
         // Removing through the key-set iterator is how entries are deleted during this loop. The
         // write lock keeps pollRequest and addRequest from changing the map meanwhile.
         Iterator <String> deviceIds = deviceLogRequestsPool.keySet().iterator();
         while (deviceIds.hasNext())
         {
            String deviceId = deviceIds.next();
            MobileDeviceLogRequestInfo requestInfo = deviceLogRequestsPool.get(deviceId);
            if (checkLogRequestExpiration(requestInfo))
            {
               deviceIds.remove();
            }
         }
      }
      catch (Exception e)
      {
         LOG.error("Failed to cleanRequestPool", e);
      }
      finally
      {
         lock.writeLock().unlock();
      }
      LOG.trace("Exit cleanRequestPool()::");
   }

   /**
    * Reports the entry when it is expired and returns the result; removing the entry is left to
    * the caller. From pollRequest the re-check stays true, because the polled count only grows and
    * the entry's age only increases.
    */
   private boolean checkLogRequestExpiration(MobileDeviceLogRequestInfo requestInfo)
   {
      boolean expired = requestInfo.isExpired();
      if (expired)
      { //if expired notify handler about unfinished request
         LOG.info("get logs for request expired {}", requestInfo);
         logCollectionHandler.logRequestSentToDC(requestInfo.getDeviceLogRequest().getRequestParams(), requestInfo.getPolledLogRequestCount());
      }
      return expired;
   }


   @Override
   public DataCollectorLogRequest pollRequest(DataCollectorKey dataCollectorKey)
   {
      LOG.trace("Enter pollRequest():: {}", dataCollectorKey);
      DataCollectorLogRequest logRequest = null;
      // Only the read lock is taken, so several collectors can poll at once. That is why the map
      // is synchronized and the entry's methods are synchronized.
      lock.readLock().lock();
      try
      {
         // requests are kept by account and device id, as device contexts are
         String deviceKey = DeviceContext.contextKey(dataCollectorKey.getAccountId(), dataCollectorKey.getDeviceId());
         MobileDeviceLogRequestInfo mobileDeviceLogRequestInfo = deviceLogRequestsPool.get(deviceKey);

         if (mobileDeviceLogRequestInfo != null)
         {
            LOG.debug("log request exist for device {}",dataCollectorKey.getDeviceId());
            // A collector key's first poll is recorded and returns true; later polls by the same
            // key return false and yield null.
            if (mobileDeviceLogRequestInfo.shouldRequestForLogs(dataCollectorKey))
            {
               LOG.info("log request exist for dc {}", dataCollectorKey);
               logRequest = new DataCollectorLogRequest(mobileDeviceLogRequestInfo.getDeviceLogRequest().getRequestParams());
               logRequest.addRequestParam(Params.APPLICATION_PKG_NAME, dataCollectorKey.getApplicationPackageName());
               // Once every collector of the device has polled, the entry counts as expired, so it
               // is reported and removed right after it is handed out to the last one.
               if (mobileDeviceLogRequestInfo.isExpired() &&
                     deviceLogRequestsPool.remove(deviceKey, mobileDeviceLogRequestInfo))
               { //if request expired remove from pool
                  // The conditional remove(key, value) ensures that only one of several concurrent
                  // pollers that see the entry expired removes and reports it. Example with 3
                  // collectors: the first two polls leave the entry in place; the third brings the
                  // count to 3, so the entry is removed and the handler is told 3. A collector
                  // polling after the TTL still gets the request before the entry is removed.
                  LOG.info("log request expired removing request from pool");
                  checkLogRequestExpiration(mobileDeviceLogRequestInfo);
               }
            }
         }
      }
      catch (Exception e)
      {
         LOG.error("Failed to poolRequest for dataCollectorKey " + dataCollectorKey, e);
      }
      finally
      {
         lock.readLock().unlock();
      }
      LOG.trace("Exit pollRequest()::{}", logRequest);
      return logRequest;
   }

   @Override
   public void addRequest(DeviceLogRequest deviceLogRequest, int timeToLiveInSeconds, int numOfDataCollectors)
   {
      LOG.info("Enter addRequest():: {}, num of data collectors #{} ", deviceLogRequest, numOfDataCollectors);
      lock.writeLock().lock();
      try
      {
         MobileDeviceLogRequestInfo requestInfo = new MobileDeviceLogRequestInfo(deviceLogRequest, timeToLiveInSeconds, numOfDataCollectors);
         LOG.info("adding mobile request to pool {}", requestInfo);
         // A new request for the same device key replaces any pending entry, and the replaced
         // entry's polled collectors are not reported.
         deviceLogRequestsPool.put(deviceLogRequest.getDeviceId(), requestInfo);
      }
      finally
      {
         lock.writeLock().unlock();
      }
      LOG.info("Exit addRequest()::");
   }

   /**
    * Tracks a single mobile device log request and the data collectors that polled it
    */
   class MobileDeviceLogRequestInfo
   {
      private DeviceLogRequest deviceLogRequest;
      private int timeToLiveInSeconds;
      private int numOfDataCollectors;
      /**
       * Holds each collector key that has received the request. Its size is the count reported as
       * the expected number of log files.
       */
      private Set <DataCollectorKey> polledDataCollectors = new HashSet <>();

      MobileDeviceLogRequestInfo(DeviceLogRequest deviceLogRequest, int timeToLiveInSeconds, int numOfDataCollectors)
      {
         this.deviceLogRequest = deviceLogRequest;
         this.timeToLiveInSeconds = timeToLiveInSeconds;
         // Raised to at least 1 so that a device with no known collectors completes after one
         // poll. With 0, isExpired would already be true before any poll, since 0 polled >= 0.
         this.numOfDataCollectors = Math.max(numOfDataCollectors, 1);
      }

      public DeviceLogRequest getDeviceLogRequest()
      {
         return deviceLogRequest;
      }

      /**
       * Synchronized because concurrent pollers holding the read lock may call it on the same
       * entry.
       */
      public synchronized boolean shouldRequestForLogs(DataCollectorKey key)
      {
         return polledDataCollectors.add(key);
      }

      public synchronized int getPolledLogRequestCount()
      {
         return this.polledDataCollectors.size();
      }

      private synchronized boolean isExpired()
      {
         // Expired when every collector of the device has polled, or when the age strictly exceeds
         // the TTL: TTL 300 gives 300000 ms. The product is int arithmetic, so TTLs above 2147483
         // seconds overflow.
         return getPolledLogRequestCount() >= numOfDataCollectors ||
               (System.currentTimeMillis() - deviceLogRequest.getCreationTime() > timeToLiveInSeconds * 1000);
      }


      @Override
      public String toString()
      {
         return "MobileDeviceLogRequestInfo{" +
               "deviceLogRequest=" + deviceLogRequest +
               ", timeToLiveInSeconds=" + timeToLiveInSeconds +
               ", numOfDeviceContexts=" + numOfDataCollectors +
               ", polledDataCollectors=" + polledDataCollectors +
               '}';
      }
   }
}
