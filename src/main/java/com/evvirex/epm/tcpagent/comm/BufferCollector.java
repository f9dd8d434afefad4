/*
 * Splits a stream of fed buffers into length-prefixed messages. Each time BufferStreamer feeds a
 * buffer or finishes a message, evaluate parses the header once enough bytes are there, then wakes
 * any thread waiting on this object.
 */
package com.evvirex.epm.tcpagent.comm;

import org.apache.log4j.Logger;

//******************************************************************************
//**  BufferCollector                                                         **
//******************************************************************************

/**
* Buffer collector.  Collects buffers of data into messages, each prefixed
* by its length as a 4 byte little-endian integer.
* 
*/
public class BufferCollector extends BufferStreamer {

	private static final int MESSAGE_LENGTH_LENGTH=4;
	private static final Logger logger = Logger.getLogger(BufferCollector.class);
    //==============================================================================
    //==============================================================================

	@Override
	protected void evaluate () {
	    // A header is only read when no message is in progress (bytesExpected zero); with fewer
	    // than four buffered bytes the header waits for a later feed.
	    if (bytesExpected == 0 && bytesReceived >= MESSAGE_LENGTH_LENGTH) {
	    	// parse int from first 4 bytes
	    	int byte0 = 0xff & ((int) getNextByte());
	    	int byte1 = 0xff & ((int) getNextByte());
	    	int byte2 = 0xff & ((int) getNextByte());
	    	int byte3 = 0xff & ((int) getNextByte());
	    			    	
	    	// Example: header bytes 0x10 0x02 0x00 0x00 give 16 + (2 << 8) = 528. The 0xff masks
	    	// above keep each byte's sign bit out of the sum.
	    	bytesExpected = byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24);
	    	
	    	// Header bytes are not part of the body, so they leave bytesReceived, which then
	    	// counts only body bytes against bytesExpected.
	    	bytesReceived -= MESSAGE_LENGTH_LENGTH;
	    }
	    
	    synchronized (this) {
	    	notify ();
	    }
	}
}
