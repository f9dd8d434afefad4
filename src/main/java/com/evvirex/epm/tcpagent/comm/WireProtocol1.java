/*
 * Sits above a transport layer and turns incoming bytes into messages. Incoming buffers collect
 * until whole messages are ready; each message is parsed with the agent's version, passed to the
 * message handler and counted in the request statistics. Outgoing messages go down as an array of
 * buffers. On every feed the agent entry is looked up from the manager by this protocol instance,
 * because the layer keeps no link to its context.
 */
package com.evvirex.epm.tcpagent.comm;

import com.evvirex.epm.comm.messages.IncomingMessage;
import com.evvirex.epm.comm.messages.IncomingMsgParser;
import com.evvirex.epm.core.AgentEntry;
import com.evvirex.epm.core.AgentRequestsStatsAccumulator;
import com.evvirex.epm.events.FailedToConstructMessage;
import com.evvirex.epm.tcpagent.IncomingMessageHandler;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.system.common.utils.ClassUtils;
import com.evvirex.wellknownplaces.KnownNames;

import org.apache.log4j.Logger;

public class WireProtocol1 implements WireProtocol
{
  private static final Logger logger = Logger.getLogger(WireProtocol1.class);

  private DownstackReceiver downstackReceiver;
  private IncomingMessageHandler incomingMessageHandler;
  /**
   * Keeps bytes across feeds, so a message split over several buffers is completed by later calls.
   */
  private BufferCollector bufferCollector;
  private IncomingMsgParser msgParser;
  private TcpAgentManager tcpAgentManager;
  private AgentRequestsStatsAccumulator requestsStatsAccumulator;
  
  public WireProtocol1(IncomingMessageHandler incomingMessageHandler, IncomingMsgParser msgParser, TcpAgentManager tcpAgentMan, AgentRequestsStatsAccumulator agentRequestsStatsAccumulator)
  {
    this.incomingMessageHandler = incomingMessageHandler;
    this.msgParser = msgParser;
    this.tcpAgentManager = tcpAgentMan;
    this.requestsStatsAccumulator = agentRequestsStatsAccumulator;
    bufferCollector = new BufferCollector();
  }

  @Override
  public void sendOutgoingMessage(SizedBuffer[] buffers)
  {
    // Adds up every buffer except the last: buffers of 10, 20 and 5 bytes give 30. The value is
    // only logged.
    int len = 0;
    for (int i = 0; i < buffers.length-1; i++)
    {
      len += buffers[i].getCount();
    }
    if (logger.isDebugEnabled())
      logger.debug("would have set the length to " + len);

    // the last buffer is sent first, followed by the rest in order
    SizedBuffer sb = buffers[buffers.length-1];
    // setDownstackReceiver must have been called before any send; otherwise this call fails on a
    // null receiver.
    downstackReceiver.feedFromUpstack(sb);

    for (int i = 0; i < buffers.length-1; i++)
    {
      downstackReceiver.feedFromUpstack(buffers[i]);
    }
  }
    
    @Override
  public void drainTo(WireProtocol wireProtocol)
  {
    // Passes the request to the collector that holds incoming bytes not yet parsed.
    bufferCollector.drainTo(wireProtocol);
  }
  
  // from bottom to top
  @Override
  public void setDownstackReceiver(DownstackReceiver downstackReceiver)
  {
    this.downstackReceiver = downstackReceiver;
  }

  public DownstackReceiver getDownStackReceiver()
  {
    return downstackReceiver;
  }
  
  @Override
  public void feedFromDownstack(SizedBuffer buffer)
  {
    bufferCollector.feed(buffer);
    
    KnownNames.AGENT_VERSION version = null;
    
    // Marks the agent's comms as active and reads its version once per feed. With no entry,
    // messages are parsed with a null version and get a null context.
    AgentEntry agentEntry = tcpAgentManager.getByWireProtocol(this);
    TcpAgentContext context = agentEntry != null ? agentEntry.getAgentContext() : null;
    if(null != context)
    {
    	context.updateThatCommsAreActive();
    	version = context.getAgentVersion(); 
    }
    
    // A loop, because one feed may complete several messages; it stops when the collector reports
    // that no message is ready.
    while (bufferCollector.isMessageReady())
    {
    	long timestamp = System.currentTimeMillis();
    	// Get message size. Should be called before the message is parsed, for the bufferCollector is getting reset every time a message is parsed
    	int msgSize = bufferCollector.getBytesExpected();
    	
      IncomingMessage msg = msgParser.parse(bufferCollector, timestamp, version);
      if(msg != null)
      {
    	msg.setReportingComponentContext(context);
        incomingMessageHandler.handleMessage(msg);
        // Statistics are keyed by the message's short class name, using the size read before
        // parsing.
        requestsStatsAccumulator.reportAgentRequestMsgSize(ClassUtils.getClassShortName(msg.getClass()), msgSize); // Report message data incoming size, per message type
      }
      else
      {
    	logger.warn("message incorrectly constructed");
    	requestsStatsAccumulator.reportAgentRequestFacadeError(); // Report agent request error
    	// The entry is looked up again. If it is gone, the failure is only logged and counted.
    	AgentEntry entry = tcpAgentManager.getByWireProtocol(this);
        if(entry != null)
        {
        	TcpAgentContext agentContext = entry.getAgentContext();
        	agentContext.handle(new FailedToConstructMessage());
        }
      }
    }
  }


}
