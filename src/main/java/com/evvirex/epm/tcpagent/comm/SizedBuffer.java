/*
 * Wraps a pooled ByteBuffer with the number of valid bytes and the time it was received or made,
 * so layers can pass partly filled pool buffers along. Whoever returns the ByteBuffer to the
 * CachingPool calls markCleared; if an unmarked SizedBuffer is garbage collected, its finalizer
 * returns the buffer instead, so a dropped buffer still goes back to the pool.
 */
package com.evvirex.epm.tcpagent.comm;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//******************************************************************************
//**  SizedBuffer                                                             **
//******************************************************************************

/**
* A buffer that can contain a quantity of data.  Buffers may be reused for
* performance improvements - there is no point clearing beyond the amount
* of data that will be read.  This object holds a buffer with a count so
* only that quantity of data will be read.
* 
*/

public class SizedBuffer {

   //==============================================================================
   //==============================================================================
   
   private ByteBuffer
       buffer;
   /**
    * Number of valid bytes; readers use it in place of the buffer's limit.
    */
   private int
       count;
   /**
    * Milliseconds from System.currentTimeMillis where the shown code creates one;
    * BufferStreamer.getTimestamp reports the oldest part's.
    */
   private long
       timestamp;
   /**
    * Set once the holder's use of the ByteBuffer has ended, so finalize does not put it into the
    * pool a second time.
    */
   private boolean
       wasCleared;
   
   private static Logger logger = LoggerFactory.getLogger(SizedBuffer.class);

   //==============================================================================
   //==============================================================================
   
   public SizedBuffer (ByteBuffer buffer, int count, long timestamp) {
       this.buffer = buffer;
       this.count  = count;
       this.timestamp = timestamp;
       wasCleared = false;
   }
   
   //==============================================================================
   //==============================================================================

   public int getCount () {
	   return count;
   }
   
   //==============================================================================
   //==============================================================================
   
   public ByteBuffer getBuffer () {
	   return buffer;
   }
   
   //==============================================================================
   //==============================================================================

   public long getTimestamp() {
       return timestamp;
   }
   
   //==============================================================================
   //==============================================================================

   public void setCount (int count) {
       // Changes only the count; the buffer and its position are untouched.
       this.count = count;
   }
   
   //==============================================================================
   //==============================================================================
   
   public void markCleared () {
       wasCleared = true;
   }
   
   //==============================================================================
   //==============================================================================
   
   @Override
   protected void finalize () {
      // Finalization runs on the collector's thread at an unknown time, so a buffer only comes
      // back this way when it was not returned explicitly.
      if (!wasCleared) {
          // flip then clear leaves position zero and limit at capacity, ready for reuse.
          buffer.flip();
          buffer.clear();
		if (logger.isDebugEnabled())
			logger.debug("putting back buffer "+ System.identityHashCode(this.getBuffer()));
          CachingPool.getInstance().put(buffer, logger);
      }
   }
   
}
