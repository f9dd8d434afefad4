/*
 * Runs a scheduled task over a monitored device-context cache, holding the cache's write lock.
 * Each run drops contexts whose device id has no data collector contexts. Every few runs it also
 * sends a last-reporting-day report for each context with a recent request. start reads the
 * monitor interval from the cache configuration, works out how many runs make up the reporting
 * interval, and schedules the task. loopCount, shared with the task, counts the runs between
 * reports. Each report is an IncomingReportMessage carrying the day of week of the last request,
 * and it is handed to the event manager.
 */
package com.evvirex.mdg;

import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.epm.core.ContextCacheMonitor;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.IncomingMessageConsumer;
import com.evvirex.mdg.dc.DataCollectorManager;
import com.evvirex.mdg.jda.attributes.EndpointAttribute;
import com.evvirex.system.threads.ThreadPoolsManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *Periodically monitors mobile device context cache and validate that
 * mobile device has connected data collectors otherwise they will be
 * removed from cache.
 * The monitoring frequency is defined by cache configuration
 * In addition this class report to EPM "Last Reporting Day" of all contexts that handles
 * request up to "last day"
 *
 */
public class DeviceContextCachePeriodicalMonitor implements ContextCacheMonitor<MonitoredDeviceContextCache> {

    private static Logger LOG = LoggerFactory.getLogger(DeviceContextCachePeriodicalMonitor.class);

    private DataCollectorManager dataCollectorManager;

    private ScheduledExecutorService executorService;

    private IncomingMessageConsumer incomingMessageConsumer;

    private int sendLastReportingDayIntervalMinutes;

    private MonitoredDeviceContextCache monitoredCache;

    private int loopCount = 0;

    private int maxLoopCount;


    public DeviceContextCachePeriodicalMonitor(DataCollectorManager dataCollectorManager, int sendLastReportingDayIntervalMinutes, EventManager incomingMessageConsumer, ScheduledExecutorService executorService) {
        this.dataCollectorManager = dataCollectorManager;
        this.sendLastReportingDayIntervalMinutes = sendLastReportingDayIntervalMinutes;
        this.incomingMessageConsumer = incomingMessageConsumer;
        // The executor passed in is handed to ThreadPoolsManager, and the executor it returns is
        // cast back and kept; start schedules on that kept instance.
        this.executorService = (ScheduledExecutorService) ThreadPoolsManager.getInstance().register(getClass(),executorService);

    }

    @Override
    public void start(MonitoredDeviceContextCache cache) {
        int monitorIntervalSeconds = cache.getCacheConfiguration().getMonitorIntervalSeconds();

        // The cast applies to the seconds value before the division, which truncates. For example,
        // 60 minutes gives 3600 seconds, and with a 30-second monitor interval that is 120 runs
        // per report; with a 7-second interval it is 514. A zero interval gives 0 and so avoids
        // dividing by zero.
        maxLoopCount = monitorIntervalSeconds != 0 ? (int) TimeUnit.MINUTES.toSeconds(sendLastReportingDayIntervalMinutes) / monitorIntervalSeconds : 0;    //calculates send last reporting day frequency in according to cache monitor interval
        LOG.info("Enter start():: cache is monitored every {} seconds , ",monitorIntervalSeconds);
        this.monitoredCache = cache;
        // Only a positive interval schedules the task; a negative value also falls to the warning
        // branch.
        if (monitorIntervalSeconds > 0) {
            // With a fixed delay, each run starts one interval after the previous run ends, so
            // runs never overlap. The first run comes one interval after start.
            executorService.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    // Runs of this one task never overlap, so loopCount is incremented here
                    // without the cache lock.
                    loopCount++;
                    // Validation removes entries and reporting reads all contexts, so both happen
                    // under one write lock. The finally block releases the lock even when a step
                    // throws.
                    monitoredCache.writeLock();
                    try {
                        validateCache();
                        reportLastReportingDay();
                    } catch (Exception e) {
                        LOG.error("error while monitoring cache", e);
                    } finally {
                        monitoredCache.writeUnlock();
                    }
                }
            }, monitorIntervalSeconds, monitorIntervalSeconds, TimeUnit.SECONDS);

        }else{
          LOG.warn("No cache monitoring will be done since monitoring interval is zero!!!! ");
        }
    LOG.trace("Exit start()::");
    }


    /**
     * Report Last Reporting Day of devices that handled requests up to X minutes ago (X=sendLastReportingDayIntervalMinutes)
     */
    private void reportLastReportingDay(){
        // With maxLoopCount at 120, reports go out on runs 120, 240 and so on, since the count is
        // reset to 0 each time. With maxLoopCount at 0 or 1, every run reports.
        if(loopCount >= maxLoopCount){
            loopCount=0;
            List<DeviceContext> liveContexts = monitoredCache.getAllContexts();

            LOG.info("Sending reportLastReportingDay for [{}] live DeviceContexts that handle requests up to [{}] minutes ago",liveContexts.size(),sendLastReportingDayIntervalMinutes);
            int sentReportsCount=0;

            for(DeviceContext deviceContext : liveContexts){
                boolean isReportSent  = reportLastReportingDayForEndPoint(deviceContext);
                if(isReportSent){
                    sentReportsCount++;
                }
            }

            LOG.info("Total number of report sent [{}]",sentReportsCount);
        }
    }

    private boolean reportLastReportingDayForEndPoint(DeviceContext deviceContext){
        // For example, with the time now at 10:00 and a 60-minute interval, the cutoff is 9:00,
        // and only contexts whose last request is at or after 9:00 are reported. A timestamp of 0
        // means no request was recorded and is skipped.
        long compareDate= System.currentTimeMillis()-TimeUnit.MINUTES.toMillis(sendLastReportingDayIntervalMinutes);
        if((deviceContext.getLastRequestTimestamp()!=0) && (deviceContext.getLastRequestTimestamp() >= compareDate) ){
            try {
                IncomingReportMessage reportMessage = createReportMessage(deviceContext);
                // Returns true only if building and handling the message did not throw; a failure
                // is logged and the method returns false.
                incomingMessageConsumer.handleMessage(reportMessage);
                return  true;
            } catch (Exception e) {
                LOG.error("Error constructing IncomingReportMessage",e);
            }
        }

        return false;

    }

        private IncomingReportMessage createReportMessage(DeviceContext deviceContext) throws Exception {
        LOG.trace("Enter createReportMessage()::");
        IncomingReportMessage.AttributeData attributeData = new IncomingReportMessage.AttributeData();
        attributeData.attributeId = 32027;
        attributeData.values = new Object[] {getDayOfWeek(deviceContext.getLastRequestTimestamp())};
        attributeData.valueSchema = EndpointAttribute.SIMPLE;

        // The message is stamped with the time of the last request, not the time of sending.
        IncomingReportMessage message = new IncomingReportMessage(deviceContext.getLastRequestTimestamp(),Arrays.asList(attributeData));
        message.setReportingComponentContext(deviceContext);
        LOG.trace("Exit createReportMessage():: {}",message);
        return message;
    }

    /**
     *
     * @param lastRequestTimestamp
     * @return DAY_OF_WEEK from calendar using this cal.get(Calendar.DAY_OF_WEEK);
     * Which is a 1 based value starting with Sunday
     */
    private int getDayOfWeek (long lastRequestTimestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastRequestTimestamp);
        // The day is computed in the JVM's default time zone, so a timestamp near midnight can map
        // to different days on servers set to different zones.
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    private void validateCache() {
        LOG.info("Enter validateCache()::");
        try {
            List<DeviceContext> deviceContexts = monitoredCache.getAllContexts();
            LOG.info("Got {} device contetx in cache to validate",deviceContexts.size());
            for (DeviceContext deviceContext : deviceContexts) {
                // Data collectors are looked up by device id alone; the context's account id is
                // not passed.
                int dcPerDeviceId = dataCollectorManager.getDataCollectorContextsByDeviceId(deviceContext.getDeviceId()).size();
                if(dcPerDeviceId == 0){
                    LOG.info("DeviceId {} , epID {} does not have any connected data collectors thus removed from cache",deviceContext.getDeviceId(),deviceContext.getEpID());
                    monitoredCache.removeByContext(deviceContext);
                    // The report is sent after removal, so a device dropped from the cache still
                    // gets its report if its last request falls inside the interval.
                    reportLastReportingDayForEndPoint(deviceContext);
                }
            }

            LOG.info("Number of device contex in cache after validation {}",monitoredCache.size());
        } catch (Exception e) {
            LOG.error("Error in validating cache", e);
        }
        LOG.trace("Exit validateCache()::");
    }
}
