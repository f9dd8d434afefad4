/*
 * Sits at the socket end of a connection's protocol chain. Buffers read from the socket pass
 * straight through feedFromDownstack to the upstack receiver, while buffers coming down from the
 * protocol are queued for the writer. The writer checks isDataAvailable, peeks with getNextBuffer
 * and, when done with it, calls releaseNextBuffer to drop the head and return its ByteBuffer to
 * the CachingPool. setUpstackReceiver must be called before any received data arrives.
 */
package com.evvirex.epm.tcpagent.comm;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//******************************************************************************
	//**  BufferHolder                                                            **
	//******************************************************************************
	
	/**
	* Holds sized buffers, can be pre-processed by received buffers until they
	* are consumed.
	* 
	*/
	
	public class BufferHolder implements DownstackReceiver, UpstackReceiver, UpstackSender, DownstackPollable {
	
	    //==============================================================================
	    //==============================================================================
	    
	    private UpstackReceiver			upstackReceiver;
	    /**
	     * LinkedBlockingQueue is unbounded, so feedFromUpstack never blocks, and FIFO order keeps
	     * outgoing bytes in the order they were produced.
	     */
	    private Queue<SizedBuffer>		bufferQueue;
		private Logger logger = LoggerFactory.getLogger(BufferHolder.class);
	
	    //==============================================================================
	    //==============================================================================
	        
	    public BufferHolder () {
	    	bufferQueue = new LinkedBlockingQueue<SizedBuffer> ();
	    }
	    
	    //==============================================================================
	    //==============================================================================
	    
	    public void setUpstackReceiver (UpstackReceiver upstackReceiver) {
	    	this.upstackReceiver	= upstackReceiver;
	    }
	    
	    //==============================================================================
	    //==============================================================================
	    
	    public void feedFromDownstack (SizedBuffer buffer) {
	    	// No queuing on the receive side; the call runs on the caller's thread through the
	    	// whole upstack chain.
	    	upstackReceiver.feedFromDownstack (buffer);
	    }
	
	    //==============================================================================
	    //==============================================================================
	        
	    public synchronized void feedFromUpstack (SizedBuffer buffer) {
	    	bufferQueue.add (buffer);
	    }
	    
	    //==============================================================================
	    //==============================================================================
	    
	    public synchronized boolean isDataAvailable () {
	    	return !bufferQueue.isEmpty ();
	    }
	    
	    //==============================================================================
	    //==============================================================================
	    
	    public synchronized SizedBuffer getNextBuffer () {
	    	// peek leaves the buffer at the head, so the caller can work with it over several
	    	// steps before releasing it; returns null when the queue is empty.
	    	return bufferQueue.peek ();
	    }
	    
	    //==============================================================================
	    //==============================================================================
	    
	    public synchronized void releaseNextBuffer () {
	    	// poll returns null on an empty queue and the next line would then throw, so call this
	    	// only after isDataAvailable returned true.
	    	SizedBuffer sizedBuffer = bufferQueue.poll ();
			CachingPool.getInstance().put(sizedBuffer.getBuffer(), logger);
	    	// Marking it cleared keeps SizedBuffer's finalizer from returning the same ByteBuffer
	    	// to the pool a second time.
	    	sizedBuffer.markCleared ();
	    }
	
	}
