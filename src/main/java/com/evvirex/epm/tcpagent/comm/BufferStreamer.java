/*
 * Turns a sequence of fed buffers into a sequence of framed messages read through the InputStream
 * API. feed appends a buffer to messageParts and calls the subclass's evaluate, which sets
 * bytesExpected from a header; read then walks messageParts byte by byte with getNextByte, returns
 * each spent part to the CachingPool and gives -1 once the current message is exhausted. Finishing
 * a message calls init, which carries surplus bytes into the next message and evaluates its
 * header. feed and read are synchronized on the same object, so a feeding thread and a reader
 * share the counters under one lock.
 */
package com.evvirex.epm.tcpagent.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

	//******************************************************************************
	//**  BufferStreamer                                                          **
	//******************************************************************************
	
	/**
	* Buffer streamer.  Takes buffers of data and parses into messages.  Messages
	* are accessible as streams.  Buffer streamer and buffers and ready to go
	* instantly - zero latency.
	* 
	*/
	public abstract class BufferStreamer extends InputStream {
	
	    //==============================================================================
	    //==============================================================================
	    
	    private static final Logger 
	    		logger 			= LoggerFactory.getLogger (BufferStreamer.class);
	    
	    /**
	     * Body length of the current message; zero means no header has been parsed yet.
	     */
	    protected int				
	    		bytesExpected;
	    /**
	     * Received buffers that still hold unread bytes; the first may be partly read, up to
	     * messagePartPosition.
	     */
	    protected List<SizedBuffer> 
	    		messageParts;
	    /**
	     * Bytes held in messageParts for the current and following messages, with header bytes
	     * already taken out by evaluate.
	     */
	    protected int
	    		bytesReceived	= 0;
	    
	    /**
	     * bytesConsumed counts body bytes read from the current message; messagePartIndex and
	     * messagePartPosition locate the next byte inside messageParts.
	     */
	    private int
	    		bytesConsumed	= 0,
	    		messagePartIndex= 0,
	    		messagePartPosition = 0;
	
	    //==============================================================================
	    //==============================================================================
	    
	    public BufferStreamer () {
	    	messageParts	= new LinkedList<SizedBuffer> ();
	    	// With every counter at zero, evaluate finds too few bytes to parse a header here.
	    	init ();
	    }
	
	    //==============================================================================
	    //==============================================================================
	    
	    public synchronized void feed (SizedBuffer buffer) {
	    
	    	messageParts.add (buffer);
	    	// The count, not the buffer's capacity, is added, since pooled buffers are larger than
	    	// the data they carry.
	    	bytesReceived		+= buffer.getCount ();
	    	
	    	evaluate ();
	    	
	    }
	    
	    //==============================================================================
	    //==============================================================================
	    
	    // skips rest of this message
	    public long clean() throws IOException {
	    	if (bytesExpected!=0) {
	    		// Example: bytesExpected 528 and bytesConsumed 100 skip 428 bytes;
	    		// InputStream.skip reads them through read, so the streamer ends on the message
	    		// boundary and init runs. With no message in progress -1 is returned.
	    		int bytesCleand = (bytesExpected - bytesConsumed);
	    		if (logger.isDebugEnabled())
	    			logger.debug("bytesExpected="+bytesExpected+"; bytesConsumed="+bytesConsumed+";bytesReceived=" + bytesReceived);
	    		logger.info("cleaning buffer streamer of "+bytesCleand+" bytes");
	    		return this.skip(bytesCleand);
	    	}
	    	else {
	    		return -1;
	    	}
	    }
	
	    //==============================================================================
	    //==============================================================================
	    
	    protected abstract void evaluate ();
	    
	    //==============================================================================
	    //==============================================================================	
	    
	    public int getBytesExpected () {
	        return bytesExpected;
	    }
	
	    //==============================================================================
	    //==============================================================================	
	    
	    public synchronized int read () {
	    	
			byte b = 0;
			// A message in progress that is fully read gives -1; with no header parsed the read
			// goes on to the part check below.
			if (bytesExpected == 0) {
			} else if (bytesConsumed == bytesExpected) {
				return -1;
			}

			// An index past the last part means the byte has not arrived; the state is logged,
			// every held buffer goes back to the pool and the read fails with a RuntimeException.
			if (messageParts.size() <= messagePartIndex) {
				
				synchronized (this) {
					StringBuilder sb = new StringBuilder();
					sb
							.append(
									"Error in incoming message! Unable to successfully complete read")
							.append("\n\t\t");

					sb.append("bytesExpected: ").append(bytesExpected).append(
							"\n\t\t");
					sb.append("bytesConsumed: ").append(bytesConsumed).append(
							"\n\t\t");
					sb.append("bytesReceived: ").append(bytesReceived).append(
							"\n\t\t");
					sb.append("messageParts Size: ").append(
							messageParts.size()).append("\n\t\t");
					sb.append("messagePartIndex: ").append(messagePartIndex)
							.append("\n\t\t");
					sb.append("messagePartPosition: ").append(
							messagePartPosition).append("\n\t\t");

					logger.error(sb.toString());

					//return all held buffers to the pool
					for (SizedBuffer sizedBuffer : messageParts) {
						CachingPool.getInstance().put(
								sizedBuffer.getBuffer(), logger);
						sizedBuffer.markCleared();
					}
				}
				throw new RuntimeException("Shouldn't get here");
			} else {
				b = this.getNextByte();
			}

			// release messageParts that were depleted after the first message
			// crossed a buffer
			while (messagePartIndex > 0) {
				SizedBuffer mp = messageParts.remove(0);
				messagePartIndex--;

				CachingPool.getInstance().put(mp.getBuffer(), logger);
				mp.markCleared();
			}

			bytesConsumed++;

			// Finishing the message resets the counters and lets evaluate parse the header of a
			// next message already in messageParts.
			if (bytesConsumed == bytesExpected)
				init();

			// Masking returns the byte as 0 to 255, as InputStream requires, so a 0xFF byte is not
			// mistaken for the -1 end of stream.
			return (b) & 0xff;
	    
	    }
	
	    protected byte getNextByte() {
	    	byte b;
	    	// Reads by absolute index, so the ByteBuffer's own position is left alone; the part's
	    	// count, not its limit, decides where it ends.
	    	b = messageParts.get (messagePartIndex).getBuffer().get(messagePartPosition++);
	    	if (messagePartPosition == messageParts.get (messagePartIndex).getCount()) {
	    		messagePartPosition = 0;
	    		messagePartIndex++;
	    	}
			return b;
		}

		//==============================================================================
	    //==============================================================================	
	    
	    public void init () {
			
	    	// Bytes of the finished message leave bytesReceived; example, 600 received and 528
	    	// consumed leaves 72 for the next message.
	    	bytesReceived		-= bytesConsumed;
	    	bytesConsumed		= 0;
	    	bytesExpected		= 0;
	    	
	    	evaluate ();
	    	
	    }
	    
	    //==============================================================================
	    //==============================================================================	
	
	    public int available () {
			
	    	// Readable bytes of the current message are the smaller of what remains of it and what
	    	// has arrived; example, expected 528, received 300, consumed 100 gives min(428, 200) =
	    	// 200.
	    	int
	    			bytes		= bytesExpected - bytesConsumed,
	    			bytes2 		= bytesReceived - bytesConsumed;
			
			if (bytes2 < bytes) bytes = bytes2;
			
			if (bytesConsumed >= bytesExpected) return 0;
			if (bytesExpected == 0) 			return 0;
			return bytes;
			
	    }
	    
	    //==============================================================================
	    //==============================================================================	
	    
	    public boolean isMessageReady () {
	    	// True when the whole body of the current message has arrived and not all of it has
	    	// been read.
	    	return bytesReceived >= bytesExpected && bytesExpected != 0 && bytesConsumed < bytesExpected;
	    }
	    
	    //==============================================================================
	    //==============================================================================	
	    
	    @Override
		public void close () {
	    }
	
	    //==============================================================================
	    //==============================================================================	
	    
	    public long getTimestamp () {
	    	// Timestamp of the oldest held part; with messageParts empty, get(0) throws.
	    	return messageParts.get(0).getTimestamp ();
	    }
	
	    //==============================================================================
	    //==============================================================================	
	    
	    public synchronized void drainTo (WireProtocol wireProtocol) {

	    	// Every held part, including a partly read one, passes whole to the wire protocol,
	    	// which then owns it; all counters restart from zero.
	    	for (SizedBuffer messagePart : messageParts) 
				wireProtocol.feedFromDownstack(messagePart);
	    	messageParts.clear ();
	    	
	    	bytesExpected	= 0;
	    	bytesConsumed	= 0;
	    	bytesReceived	= 0;
	    	messagePartIndex	= 0;
	    	messagePartPosition	= 0;
	    
	    }
	
	}
