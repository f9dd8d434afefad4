/*
 * Runs one selector thread that accepts agent connections on TCP or SSL listeners, reads incoming
 * bytes into pooled buffers and writes queued outgoing buffers to each agent's socket channel.
 * Each doOnce pass sets interest ops from buffer state, accepts pending connections and builds a
 * compression-plus-wire protocol stack for each, then selects and services ready keys. About once
 * a minute it asks agents whose contexts report a timeout to disconnect. A nested dispatcher
 * thread drains the endpoint manager's outgoing queue and hands encoded buffers to each agent's
 * wire protocol; init must run before start, and pleaseStop shuts everything down.
 */
package com.evvirex.epm.core;

import com.evvirex.epm.EndpointManager;
import com.evvirex.epm.comm.messages.OutgoingMessage;
import com.evvirex.epm.events.Event;
import com.evvirex.epm.events.EventConsumer;
import com.evvirex.epm.events.EventManager;
import com.evvirex.epm.events.TcpAgentCommDisconnectionRequestEvent;
import com.evvirex.epm.events.TransportDisconnectedEvent;
import com.evvirex.epm.events.TransportDisconnectionRequestEvent;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;
import com.evvirex.epm.tcpagent.comm.AcceptedSocketInformation;
import com.evvirex.epm.tcpagent.comm.BufferHolder;
import com.evvirex.epm.tcpagent.comm.CachingPool;
import com.evvirex.epm.tcpagent.comm.CompressionProtocol;
import com.evvirex.epm.tcpagent.comm.CoupledSocketInformation;
import com.evvirex.epm.tcpagent.comm.SSLListener;
import com.evvirex.epm.tcpagent.comm.SimpleTransportProtocol;
import com.evvirex.epm.tcpagent.comm.SizedBuffer;
import com.evvirex.epm.tcpagent.comm.SocketListener;
import com.evvirex.epm.tcpagent.comm.TCPListener;
import com.evvirex.epm.tcpagent.comm.UpstackSender;
import com.evvirex.epm.tcpagent.comm.WireProtocol;
import com.evvirex.epm.tcpagent.comm.WireProtocolFactory;
import com.evvirex.epm.util.LocalIDPool;
import com.evvirex.system.common.InterruptibleTask;
import com.evvirex.system.common.utils.ClassUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.NDC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationManager extends InterruptibleTask implements EventConsumer {
	private static final Logger logger = LoggerFactory.getLogger(CommunicationManager.class);
	private ArrayList<SocketListener> listeners;
	private Selector selector;	
	private EndpointManager epm;
	private Configurator configurator;
	private OutgoingMessageDispatcher outgoingMessageDispatcher;
	/**
	 * Time of the last timeout sweep; doOnce runs a new sweep once more than one minute has passed
	 * since this value.
	 */
	private long lastTimer;
	/**
	 * Time of the first read, in the current run of reads, that found no pooled buffer; -1 means
	 * the latest read attempt got a buffer.
	 */
	private long firstTimeNoBufferForRead = -1;
	/**
	 * Static, so it is shared by every instance and guarded by the static syncObj; the constructor
	 * resets it, so a new instance can be stopped again.
	 */
	private static boolean isStopped = false;
	private static Object syncObj = new Object();

	private TcpAgentManager tcpAgentManager;
	private WireProtocolFactory wireProtocolFactory;
	private AgentRequestsStatsAccumulator requestsStatsAccumulator;

	public CommunicationManager(TcpAgentManager tcpAgentManager, WireProtocolFactory wireProtocolFactory, AgentRequestsStatsAccumulator requestsStatsAccumulator) throws IOException{
		lastTimer = System.currentTimeMillis();
		listeners = new ArrayList<SocketListener>();
		selector = Selector.open();
		isStopped = false;
		this.tcpAgentManager = tcpAgentManager;
		this.wireProtocolFactory = wireProtocolFactory;
		this.requestsStatsAccumulator = requestsStatsAccumulator;
	}
	
	/**
	 * Parses the listen configuration as comma-separated PROTOCOL:port items; for example
	 * "TCP:8080,SSL:8443" adds a TCPListener on 8080 and an SSLListener on 8443, both with the
	 * configured backlog. An unknown protocol throws RuntimeException, and a missing or
	 * non-numeric port throws from the array index or parseInt. Listeners added before the failure
	 * stay in the list. configurator must already be set by init.
	 */
	public void startListening() throws IOException{
		String config = configurator.getListenConfiguration();
		String[] protocols = config.split(",");
		for (String protocol : protocols) {
			String[] parts = protocol.split(":");
			if (parts[0].equals("TCP"))
				listeners.add(new TCPListener(Integer.parseInt(parts[1]),configurator.getListenQueueLength()));
			else if (parts[0].equals("SSL"))
				listeners.add(new SSLListener(Integer.parseInt(parts[1]),configurator.getListenQueueLength()));
			else
				throw new RuntimeException("Unsupported communication protocol");
		}
		
	}
	
	@Override
	public void pleaseStop() {
		// super.pleaseStop runs on every call to signal the loop, but the static flag makes later
		// calls only log, so resources are not closed twice.
		synchronized (syncObj) {
			super.pleaseStop();
			
			if (isStopped) {
				logger.debug("CommunicationManager already stopped");
				return;
			}
			logger.info("stopping CommunicationManager");
			outgoingMessageDispatcher.pleaseStop();
			outgoingMessageDispatcher = null;

			synchronized (listeners) {
				// Listeners are removed one at a time and a failing stop is only logged, so one
				// failure does not leave the remaining listeners open.
				while (listeners.size() > 0)
					try {
						listeners.remove(0).stop();
					} catch (Throwable e) {
						logger.error("closing a SocketChannel failed",e);
					}
			}
			tcpAgentManager.close();
			try {
				// Closing the selector makes the select in doOnce throw ClosedSelectorException,
				// which doOnce takes as the signal to return.
				selector.close();
			} catch (IOException e) {
				logger.error("closing the selector failed",e);
			}
			isStopped = true;
		}
	}

	@Override
	public void stop() {
		pleaseStop();
	}
	
	@Override
	protected void doOnce() throws InterruptedException {
		boolean noIncomingData = true;
		try {
			// Entries whose key was cancelled are collected under the read lock and disconnected
			// only after the lock is released, outside the iteration over the manager's entries.
			List<AgentEntry> entriesToDisconnect = new ArrayList<AgentEntry>();
			try {
				tcpAgentManager.lockReadLock();

				// set interest op for agent entries
				for (AgentEntry entry : tcpAgentManager.getEntries()) {
					SelectionKey skey = entry.getSelectionKey();
					if (skey != null) {
						try {
							// Throws CancelledKeyException when the key was already cancelled, for
							// example by handle after a read of end of stream.
							setSelectionKeyFor(skey);
						} catch (CancelledKeyException cke) {
							entriesToDisconnect.add(entry);
						}
					}
				}
			} finally {
				tcpAgentManager.unLockReadLock();
			}

			for (AgentEntry entry : entriesToDisconnect) {
				// handle cancels the key and closes the channel; the agent context is then told
				// that the transport is gone.
				this.handle ( new TransportDisconnectionRequestEvent(entry.getSocketChannel()));
				TcpAgentContext agentContext = entry.getAgentContext();
				agentContext.handle(new TransportDisconnectedEvent());
			}
			
			// Accepting before select means channels registered here take part in this pass's
			// select, which blocks for up to 500 ms.
			handleAccepts();
			
			// wait for something to happen
			selector.select(500L);
			
			// get iterator on selection-set
			Iterator it = selector.selectedKeys().iterator();
			
			// iterate over selection-set 
			while (it.hasNext()) {
				// Selected keys stay in the selected set until removed, so without the remove
				// below the same key would be processed again on the next pass.
				SelectionKey selKey = (SelectionKey)it.next();
				
				// removing the current selection key 
				it.remove();

				processSelectionKey(selKey);
				// Any ready key marks the pass as active, so the idle sleep at the end is skipped
				// and the loop selects again right away.
				noIncomingData = false;
			}

			// For example, with lastTimer at 0 the sweep first runs once the clock passes 60000
			// ms, and then resets lastTimer.
			if (lastTimer + TimeUnit.MINUTES.toMillis(1) < System.currentTimeMillis()){
				List<AgentEntry> entriesThatTimedout = new ArrayList<AgentEntry>();
				try {
					tcpAgentManager.lockReadLock();
					// The entries are copied and only hasTimedOut is called under the lock; the
					// disconnection requests are raised after the lock is released.
					Collection<AgentEntry> entries = new ArrayList<AgentEntry>(tcpAgentManager.getEntries());

					for(AgentEntry entry : entries){
						if (entry.getAgentContext().hasTimedOut())
							entriesThatTimedout.add(entry);
					}
				} finally {
					tcpAgentManager.unLockReadLock();
				}
				
				for (AgentEntry agentEntry : entriesThatTimedout){
					// The global ID is left out of the log line when it equals Integer.MIN_VALUE.
					logger.info("handling the time out disconnection for entry [L:"+agentEntry.getLocalAgentID()+((agentEntry.getGlobalAgentID() != Integer.MIN_VALUE) ? (", G:"+agentEntry.getGlobalAgentID()):"")+"]");
					agentEntry.getAgentContext().handle(new TcpAgentCommDisconnectionRequestEvent(false,true));
				}
				
				lastTimer = System.currentTimeMillis();
			}
		} catch(IOException ioe) {
			logger.error("Communication error occured",ioe);
		} catch(ClosedSelectorException cse) {
			logger.debug("selector closed, CommunicationManager is stopping");
			return;
		}
		// A pass with no ready keys sleeps another 500 ms on top of the select timeout.
		if (noIncomingData)
			idle(500L);
	}
	
	/**
	 * Write interest is set only while the attached BufferHolder has queued data; a connected
	 * socket is almost always writable, so a constant OP_WRITE would make select return at once on
	 * every pass.
	 */
	private void setSelectionKeyFor(SelectionKey sk){
		BufferHolder bh = (BufferHolder) sk.attachment();
		if ( bh.isDataAvailable() )
			sk.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		else
			sk.interestOps(SelectionKey.OP_READ);
	}

	/**
	 * Drains each listener until accept returns null, under the same lock pleaseStop uses to
	 * remove listeners.
	 */
	private void handleAccepts() throws IOException {
		// accept pending connections on every listener
		synchronized (listeners) {
		for (SocketListener listener : listeners) {
			while (true) {
				// accept connection
				AcceptedSocketInformation asi = listener.accept();
				if (asi == null)
					break;
		
				// register the accepted connection on Selector with OP_READ 
				SelectionKey sKey = asi.getSocketChannel().register(selector,SelectionKey.OP_READ,asi.getBufferHolder());
				// Every accepted connection is cast to CoupledSocketInformation, so a listener
				// that returns any other subtype would throw ClassCastException here.
				CoupledSocketInformation csi = (CoupledSocketInformation)asi;
				// create a new agent context

				TcpAgentContext agentContext = new TcpAgentContext(epm,configurator,wireProtocolFactory);
				// The client's IP address string becomes the context's connection identifier.
				String ip = asi.getSocketChannel().socket().getInetAddress().getHostAddress();
				agentContext.setConnectionIdentifier(ip);
				// spawn protocol stack
				WireProtocol wireProtocol = wireProtocolFactory.create();
				SimpleTransportProtocol compressionProtocol = new CompressionProtocol();
				((UpstackSender)csi.getDownstackReceiver()).setUpstackReceiver(compressionProtocol);
				compressionProtocol.setUpstackReceiver(wireProtocol);
				compressionProtocol.setDownstackReceiver(csi.getDownstackReceiver());
				wireProtocol.setDownstackReceiver(compressionProtocol);

				// get a unique agent id
				int epid = LocalIDPool.getInstance().get();

				// add agent entry
				tcpAgentManager.add(new AgentEntry(epid,true,asi.getSocketChannel(),sKey,wireProtocol,csi.getBufferHolder(),agentContext, listener.getProtocol()));

				logger.info("Accepted connection from "+ asi.getSocketChannel().socket().getRemoteSocketAddress () +" using local ID: L"+epid);
			}
		}
		}
	}

	private void processSelectionKey(SelectionKey selKey) {
		if (selKey.isValid() && selKey.isAcceptable())
		{
		}

		// Records whether an NDC entry is still pushed, so the finally block can pop it if an
		// exception escapes and keep the thread's diagnostic stack balanced.
		boolean ndcPushed = false;
		try {
			if (selKey.isValid() && selKey.isReadable())
			{
				SocketChannel sChannel = (SocketChannel) selKey.channel();
				// A null entry means the channel is not known to the agent manager; logs are then
				// tagged as a loosely-coupled transport, and no disconnect is raised on end of
				// stream.
				AgentEntry entry = tcpAgentManager.getBySocketChannel(sChannel);
				if (entry != null) {
					String epidString = tcpAgentManager.getBySocketChannel(sChannel).getAgentContext().getStringizedID();
					NDC.push("Agent "+ epidString);
					ndcPushed = true;
				} else {
					NDC.push("Loosely-coupled transport");
					ndcPushed = true;
				}


				// Waits up to 100 ms for a pooled buffer; on null the read is skipped, the data
				// stays in the socket and, with OP_READ still set, the key is selected again on
				// the next pass.
				ByteBuffer buf = CachingPool.getInstance().get(100L,logger);
				if (buf != null){
					firstTimeNoBufferForRead = -1;
					buf.clear();
					int numBytesRead = -1;

					try {
						numBytesRead = sChannel.read(buf);
					} catch (IOException ioe) {
						logger.warn("IOException occured during a read attempt ",ioe);
						numBytesRead = -1;
					}

					// Flip sets the limit to the bytes just read, so the holder sees exactly
					// numBytesRead bytes.
					buf.flip();
					
					// -1 means end of stream or a failed read; the buffer goes straight back to
					// the pool because nothing else will consume it.
					if (numBytesRead == -1)
					{
						// socket may have been disconnected - get rid of the buffer
						buf.clear();
						CachingPool.getInstance().put(buf,logger);

						logger.info("client sent FIN");
						if (entry != null) {
							TcpAgentContext agentContext = entry.getAgentContext();
							this.handle( new TransportDisconnectionRequestEvent(entry.getSocketChannel()));
							// The agent tag is popped while the context handles the event and
							// pushed back afterwards, so the pop after the read branch still
							// matches.
							String ndc = NDC.pop();
							ndcPushed = false;
							agentContext.handle(new TransportDisconnectedEvent());
							NDC.push(ndc);
							ndcPushed = true;
						}

					}
					else {
						BufferHolder bh = (BufferHolder) selKey.attachment();
						// The buffer passes to the holder together with its byte count and receive
						// time, and is not returned to the pool here.
						bh.feedFromDownstack(new SizedBuffer(buf,numBytesRead,System.currentTimeMillis()));
					}
				}else{
					if (logger.isDebugEnabled()){
						logger.debug("couldn't read due to no buffer available. will try to read again next round");
					}
					// The first starved read records the time; each later one logs an error once
					// more than 30000 ms have passed, for example reporting 31 secs at 31000 ms.
					if (firstTimeNoBufferForRead == -1){
						if (logger.isTraceEnabled()){
							logger.trace("first time couldn't read due to no buffer available");
						}
						firstTimeNoBufferForRead = System.currentTimeMillis();
					}else{
						long timePassed = System.currentTimeMillis()-firstTimeNoBufferForRead;
						if (timePassed > 30000){
							logger.error("couldn't read incoming messages for "+(timePassed/1000) + " secs due to no available buffers");
						}
					}
					
				}
				NDC.pop();
				ndcPushed = false;
			}

			// isValid is checked again because the read branch may have cancelled the key on end
			// of stream; a key that is both readable and writable is served by both branches in
			// one call.
			if (selKey.isValid() && selKey.isWritable())
			{
				SocketChannel sChannel = (SocketChannel) selKey.channel();
				AgentEntry agentEntry = tcpAgentManager.getBySocketChannel(sChannel);
				int epid = Integer.MIN_VALUE;
				if (agentEntry != null) {
					epid = agentEntry.getLocalAgentID();
					NDC.push("Agent "+ epid);
					ndcPushed = true;
				} else {
					NDC.push("Loosely-coupled transport");
					ndcPushed = true;
				}

				BufferHolder bh = (BufferHolder) selKey.attachment();
				if (bh.isDataAvailable()){
					// Only the next queued buffer is written per selected key per pass.
					SizedBuffer sb = bh.getNextBuffer();
					long numBytesWritten = 0;

					try {
						numBytesWritten = sChannel.write(new ByteBuffer[] {sb.getBuffer()},0,1);
					} catch (IOException e) {
						logger.warn("error writing to socket channel",e);
						if (agentEntry != null) {
							this.handle( new TransportDisconnectionRequestEvent(agentEntry.getSocketChannel()));
							TcpAgentContext agentContext = agentEntry.getAgentContext();
							if (agentContext != null)
								agentContext.handle(new TransportDisconnectedEvent());
							else
								logger.warn("unable to handle TransportDisconnectEvent due to null agent context");
						}
						else
							logger.warn("unable to disconnect socket");
					}
					
					// A full write releases the buffer from the holder; otherwise the unwritten
					// rest stays queued for the next pass.
					if (numBytesWritten == sb.getCount())
					{
						bh.releaseNextBuffer();
					}
					else
					{
						// Compact moves the unwritten bytes to the front and flip makes them
						// readable; for example, 40 of 100 bytes written leaves position 0, limit
						// 60 and count 60.
						sb.getBuffer().compact();
						sb.getBuffer().flip();
						sb.setCount((int)(sb.getCount()-numBytesWritten));
					}
				}

				NDC.pop();
				ndcPushed = false;
			}

		} finally {
			// Only true here if an exception left a branch before its own pop.
			if (ndcPushed) {
				logger.error("agent wasn't successfully handled. popping in finally");
				NDC.pop();
				ndcPushed = false;
			}
		}
	}

	@Override
	public void init(EventManager eventManager) {
		this.epm = eventManager.getEndpointManager();
		this.configurator = eventManager.getConfigurator();
		this.init(eventManager.getConfigurator().getThreadIdleSleepPeriod(), AgentHealthMonitor.getMonitor());

		outgoingMessageDispatcher = new OutgoingMessageDispatcher(epm);		
	}
	
	@Override
	public Class[] getInterest() {
		return new Class[]{TransportDisconnectionRequestEvent.class};
	}

	@Override
	public void start() {
		Thread myThread = new Thread(this,this.getClass().getSimpleName());
		try{
			startListening();
		}catch(IOException e) {
			logger.error("error while starting to listen for Agent connections",e);
		} 
		
		Thread outgoingMessageDispatcherThread = new Thread(outgoingMessageDispatcher,outgoingMessageDispatcher.getClass().getSimpleName());
		outgoingMessageDispatcherThread.start();
		
		myThread.start();		
	}
	
	@Override
	public void handle(Event event) {
		if (event instanceof TransportDisconnectionRequestEvent){			
			TransportDisconnectionRequestEvent tdre = (TransportDisconnectionRequestEvent)event;
			if (logger.isDebugEnabled()){
				logger.debug("hanging up transport due to disconnection request");
			}
			AgentEntry agentEntry = tcpAgentManager.getBySocketChannel(tdre.getSocketChannel());
			if (agentEntry != null){
				SelectionKey selectionKey = agentEntry.getSelectionKey();
				if (selectionKey != null){
					selectionKey.cancel();
					try {
						agentEntry.getSocketChannel().close();
					} catch (Exception e) {
						logger.error("closing a SocketChannel failed",e);
					}
				} else {
					logger.error("closing a SocketChannel failed - can't get socket channel for agent");
				}
			}else{
				logger.error("closing a SocketChannel failed - can't get agent entry");
			}
		}		
	}
	
	/**
	 * An inner class, so it uses the outer configurator, tcpAgentManager and
	 * requestsStatsAccumulator; each doOnce handles at most one queued message.
	 */
	public class OutgoingMessageDispatcher extends InterruptibleTask {
		private EndpointManager epm;
		
		public OutgoingMessageDispatcher(EndpointManager epm) {
			this.epm = epm;
			this.init(configurator.getThreadIdleSleepPeriod(),AgentHealthMonitor.getMonitor());
		}

		@Override
		protected void doOnce() throws InterruptedException {
			
			// poll does not block; an empty queue sends the thread to idle and then returns.
			OutgoingMessage msg = epm.getOutgoingMessageQueue().poll();
			
			if (msg == null){
				idle();
				return;
			}
			
			// Messages are routed by local agent ID; when no entry exists, the message is dropped
			// with only a debug log.
			AgentEntry entry = tcpAgentManager.getByLocalAgentId(msg.getEPId());

			if (entry != null){
				if (logger.isDebugEnabled()) {
					String logMsg = "going to encode message. entry " + entry.getLocalAgentID() + "," 
							+ entry.getGlobalAgentID() + "," + msg.getClass().getSimpleName()
							+ ", toString(): " + msg.toString();
					logger.debug(logMsg);
				}
				// Encoding runs on the dispatcher thread; the stats accumulator records each sent
				// message by the short name of its class.
				SizedBuffer[] buffers = msg.encode();

				if (logger.isDebugEnabled()) {
					logger.debug("going to send message. entry "+entry.getLocalAgentID() + "," + entry.getGlobalAgentID());
				}
				entry.getWireProtocol().sendOutgoingMessage(buffers);
				requestsStatsAccumulator.reportOutgoingResponse( ClassUtils.getClassShortName(msg.getClass()));
			} else { 
				if (logger.isDebugEnabled()) {
					logger.debug("Entry is null, can't send message: [{}] local epId:[{}]",
							msg.getClass().getSimpleName(), msg.getEPId());
				}
			}

		}
	}

}
