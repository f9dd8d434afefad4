/*
 * Hands each incoming message to a thread pool and returns at once. On a worker thread, the
 * message's reporting context, cast to TcpAgentContext, handles it, and the stats accumulator
 * records the request's processing time. When no context is found, a facade error is counted
 * instead. Exceptions thrown while handling are logged on the worker and never reach the caller of
 * handleMessage.
 */
package com.evvirex.epm.tcpagent;

import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.events.ContextNotFoundException;
import com.evvirex.system.common.utils.ClassUtils;
import com.evvirex.system.threads.ThreadPoolsManager;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpAgentIncomingMessageHandler implements IncomingMessageHandler {
  
  private static Logger LOG = LoggerFactory.getLogger(TcpAgentIncomingMessageHandler.class);
  private ExecutorService executorService;
  private AgentRequestsStatsAccumulator requestsStatsAccumulator;

  public TcpAgentIncomingMessageHandler(ExecutorService executorService, AgentRequestsStatsAccumulator requestsStatsAccumulator) {
    // The executor returned by the ThreadPoolsManager registration is the one stored, so every
    // later submission goes through it rather than through the argument.
    this.executorService = ThreadPoolsManager.getInstance().register(getClass(), executorService);
    this.requestsStatsAccumulator = requestsStatsAccumulator;
  }

  @Override
  public void handleMessage(final IncomingMessage incomingMessage) {
    executorService.submit(new Runnable() {
      @Override
      public void run() {
        try {
          handleIncomingMessage(incomingMessage);
        } catch (Exception e) {
          LOG.error("error handleIncomingMessage", e);
        }
      }
    });
  }
  
  private void handleIncomingMessage(IncomingMessage msg) {
    TcpAgentContext context = null;
    // A ContextNotFoundException leaves context null, which sends control to the else branch,
    // where the facade error is counted.
    try {
      context = (TcpAgentContext)msg.getReportingComponentContext();
    }
    catch (ContextNotFoundException cnfe) {
      LOG.warn("Cannot find context for epid " + msg.getEPID());
    }
    if (context != null) {
      context.handle(msg);
      // Runs only after the context has handled the message, passing the message's short class
      // name and its own timestamp.
      requestsStatsAccumulator.reportAgentRequestProcessTime(ClassUtils.getClassShortName(msg.getClass()), msg.getTimestamp());
    }
    else {
      requestsStatsAccumulator.reportAgentRequestFacadeError();
      LOG.warn("cannot find context for epid " + msg.getEPID());
    }
  }
}
