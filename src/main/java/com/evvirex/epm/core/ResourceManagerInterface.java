/*
 * Queues outgoing messages for the resource manager and sends them one at a time from the
 * InterruptibleTask loop through AsyncCommHandler. send and sendNoReply only enqueue. doOnce
 * drains one item per call, skips items whose TCP agent TcpAgentManager no longer knows, and idles
 * when the queue is empty. Replies reach the sender's Context through a weak reference, so a
 * collected context gets no callback. sendSync bypasses the queue and waits for the reply.
 */
package com.evvirex.epm.core;

import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.system.common.InterruptibleTask;
import com.evvirex.system.communicationlayer.AsyncCommHandler;
import com.evvirex.system.communicationlayer.Callback;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ResourceManagerInterface extends InterruptibleTask {
  private static final Logger logger = Logger.getLogger(ResourceManagerInterface.class);

  /**
   * Unbounded queue filled by send and sendNoReply and drained by doOnce.
   */
  private LinkedBlockingQueue<QueueItem> outgoingRMQueue;
  private AsyncCommHandler asyncCommHandler;
  /**
   * Static, so it is shared by every instance; each constructor resets it to false.
   */
  private static boolean isStopped = false;

  public ResourceManagerInterface(Configurator configurator, AsyncCommHandler asyncCommHandler) {
    this.asyncCommHandler = asyncCommHandler;
    outgoingRMQueue = new LinkedBlockingQueue<QueueItem>();
    init(configurator.getThreadIdleSleepPeriod(), AgentHealthMonitor.getMonitor());
    isStopped = false;
  }

  @Override
  protected void doOnce() throws InterruptedException {
    QueueItem item = outgoingRMQueue.poll();
    if (item == null) {
      idle();
    } else {
      // check for valid agent context prior to sending the message.
      // if agent channel has been disconnected then skip to next message.
      // otherwise fall through.
      while (!validateAgentContextPriorToSending(item)) {
        // Keeps polling while the current item's agent is gone. A null item passes validation, so
        // the loop ends once the queue is empty.
        item = outgoingRMQueue.poll();
      }
      if (item == null) {
        idle();
        return;
      }
      // Only a weak reference is captured, so the pending callback does not keep the agent context
      // alive.
      final WeakReference<? extends Context> context = item.context;
      try {
        final Serializable request = item.message;
        if (item.context != null) {
          asyncCommHandler.sendRequestNoWait(request, new Callback() {
            @Override
            public void onMessage(final Serializable response) {
              // Null once the context has been collected; the response is then discarded.
              Context currentAgentContext = context.get();
              if (currentAgentContext != null) {
                currentAgentContext.handle(response);
              }
            }

            @Override
            public void onTimeout() {
              // Timeouts are logged at warn level, but only when debug logging is enabled.
              if (logger.isDebugEnabled()) {
                logger.warn("request was timed out " + request);
              }
            }
          });
        } else {
          // With no context, the message is sent with no callback.
          asyncCommHandler.sendRequestNoWait(request);
        }
      }
      catch (Exception e){
        logger.error("error",e);
      }
    }
  }

  /**
   * Only TcpAgentContext contexts are checked against TcpAgentManager; any other type, a null
   * context or a cleared reference passes.
   */
  private boolean validateAgentContextPriorToSending(QueueItem item) {
    if (item == null || item.context == null) {
      if(logger.isDebugEnabled()) {
          logger.debug("message is without agentContext at all");
      }
      return true;
    }
    WeakReference<? extends Context> weakReferenceContext = item.context;
    if (weakReferenceContext.get() instanceof TcpAgentContext) {
      AgentEntry agentContext = TcpAgentManager.getInstance().getByAgentContext((TcpAgentContext) weakReferenceContext.get());
      if (agentContext == null) {
        logger.info("agent disconnected already. Repolling outgoing Queue.");
        return false;
      }
    }
    return true;
  }

  /**
   * Only enqueues; the actual send happens later in doOnce.
   */
  public void send(Serializable object, WeakReference<? extends Context> context) {
    outgoingRMQueue.add(new QueueItem(object, context));
  }

  public void sendNoReply(Serializable object) {
    send(object, null);
  }

  public Object sendSync(Serializable message) {
    return asyncCommHandler.sendRequestAndWait(message);
  }

  /**
   * Marks this interface as stopped and stops the task.
   */
  @Override
  public void pleaseStop() {
    if (!isStopped) {
      ResourceManagerInterface.isStopped = true;
    }
    super.pleaseStop();
  }

  private static class QueueItem {
    public final Serializable message;
    public final WeakReference<? extends Context> context;

    public QueueItem(Serializable message, WeakReference<? extends Context> context) {
      this.context = context;
      this.message = message;
    }
  }
}
