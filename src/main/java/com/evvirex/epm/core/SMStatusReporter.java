/*
 * Reports this EPM's status to EPM services. The constructor sends a STOPPED report at once, then
 * schedules a report every sm_cycle_length period, starting after a 60-second delay. Each report
 * carries the status name plus text gathered from each configured IStatsReporter. Reports go out
 * without waiting for a reply, and send failures are logged, not thrown.
 */
package com.evvirex.epm.core;

import com.evvirex.common.messages.sm.StatusReport;
import com.evvirex.epm.EndpointManager;
import com.evvirex.system.common.stat.IStatsReporter;
import com.evvirex.system.common.stat.StatsReport;
import com.evvirex.system.common.utils.CollectionUtils;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.kpi.KpiModule;
import com.evvirex.system.platforminvoker.Component;
import com.evvirex.system.platforminvoker.ComponentError;
import com.evvirex.system.scheduler.EvvirexTask;
import com.evvirex.system.scheduler.Scheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMStatusReporter {

  private static final int STATUS_MESSAGE_PRIORITY = 9;

  private static final Logger LOG = LoggerFactory.getLogger(SMStatusReporter.class);

  private EndpointManager epm;
  private AsyncCommHandler asyncCommHandler;
  private List<IStatsReporter> epmStatsReporters;

  public SMStatusReporter(EndpointManager epm, Configurator configurator, AsyncCommHandler asyncCommHandler, List<IStatsReporter> epmStatsReporters) {
    this.epm = epm;
    this.asyncCommHandler = asyncCommHandler;
    this.epmStatsReporters = epmStatsReporters;
    // In milliseconds: a setting of 30 gives 30000, so reports repeat every 30 s after the first
    // 60,000 ms delay.
    int smCycleLength = configurator.getSMCycleLength();
    sendReport(Component.Status.STOPPED);
    Scheduler.scheduleAtFixedRate(new EvvirexTask(KpiModule.EPM,"SMStatusReporter") {
      public void run_internal() {
        sendReport();
      }

      // Allows each run up to 60 minutes.
      protected long getTimeout(TimeUnit unit) {
        return unit.convert(60, TimeUnit.MINUTES);
      }
    }, TimeUnit.SECONDS.toMillis(60), smCycleLength, TimeUnit.MILLISECONDS);
  }

  /**
   * A ComponentError from getStatus skips this cycle's report and is logged.
   */
  protected void sendReport() {
    try {
      sendReport(epm.getStatus());
    } catch (ComponentError e) {
      if(this.epm == null){
        LOG.error("epm ref is null , sending stop status");
        sendReport(Component.Status.STOPPED);
      }
      LOG.error("caught excpetion when reporting status to SM. status report will not be sent", e);
    }
	}

  /**
   * Each non-null report is framed by its headline between runs of = signs. Any exception stops
   * the loop and appends its message, so the status report is still sent with the stats collected
   * so far.
   */
  private String generateAdditionalInfoStats() {
    StringBuilder sb = new StringBuilder();
    try {
      //iterate over IStatsReporter instances
      if (CollectionUtils.isNotEmpty(epmStatsReporters)) {
        for (IStatsReporter epmStatsReporter : epmStatsReporters) {
          StatsReport report = epmStatsReporter.report();
          if (report != null) {
            sb.append("================").append(report.getReportHeadline()).append("================").append("\n").append(report.getReport()).append("\n")
              .append("================").append(report.getReportHeadline()).append("================").append("\n\n");
          }
        }
      }
    } catch(Exception e){
        LOG.error("Error in generating addition info stats", e);
        sb.append("Error in generating addition info stats:").append(e.getMessage()).append("\n");
    }
    return sb.toString();
  }

  /**
   * Sends without waiting; any exception from the send is logged and swallowed, so the scheduled
   * task keeps running.
   */
  protected void sendReport(Component.Status status) {
    LOG.trace("Enter sendReport()::");
    StatusReport messageData = new StatusReport(status.name(),generateAdditionalInfoStats());
    LOG.info("sending StatusReport to EPMServices with status [{}]", status);
    try {
      asyncCommHandler.sendRequestNoWait(messageData);
    } catch (Exception e) {
      LOG.error("!!!!!!!communication error occurred!!!!!!! reporting failed to send epm status to epm services", e);
    }
    LOG.trace("Exit sendReport()::");
  }
}
