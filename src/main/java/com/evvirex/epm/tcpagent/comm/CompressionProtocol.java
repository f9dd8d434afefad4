/*
 * Sits above the transport in a connection's chain and undoes the agent's per-message compression.
 * When the agent context has no version, buffers pass upstack untouched; otherwise a
 * BufferCollector gathers length-prefixed messages, each message's first byte chooses between
 * inflating the rest and copying it as is, and the result is cut into pool-sized buffers sent
 * upstack. The upstack receiver must be a WireProtocol known to TcpAgentManager, since every feed
 * looks up the agent context through it.
 */
package com.evvirex.epm.tcpagent.comm;

import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.epm.tcpagent.TcpAgentManager;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompressionProtocol extends SimpleTransportProtocol {

	public  CompressionProtocol() {
		super();
		
		inflater = new Inflater();
		// The inflater reads from byteInputStream, whose array is swapped for each message, so one
		// stream and one Inflater serve every message; its read buffer matches the pool buffer
		// capacity.
		inflateInStream = new InflaterInputStream(byteInputStream, inflater, 
			CachingPool.getInstance().getCapacity());
		bufferCollector = new BufferCollector();
	}

	private static final Logger logger = LoggerFactory.getLogger(CompressionProtocol.class);
	private static final Logger compressionLog = LoggerFactory.getLogger("epm.data.compression");

	byte[] originaldData = new byte[1];
	ReplaceableByteArrayInputStream byteInputStream = new ReplaceableByteArrayInputStream(originaldData); 
	InflaterInputStream inflateInStream;
	private Inflater inflater;
	private BufferCollector bufferCollector;
	
	@Override
	public void feedFromDownstack(SizedBuffer buffer) {
		
		if (shouldUseDefualtCompression()) {
			//send the data upstack without modifications
			upstack.feedFromDownstack(buffer);
			return;
		}			
			
		if (compressionLog.isTraceEnabled())
			compressionLog.trace("adding a buffer");
		
		// Several messages can complete from one buffer, so the loop runs until the collector
		// holds no whole message.
		bufferCollector.feed(buffer);
		while (bufferCollector.isMessageReady()){
			byte[] uncompressedData = null;
			if (compressionLog.isTraceEnabled())
				compressionLog.trace("Allocating buffer of size " + bufferCollector.bytesExpected + " for original data");
			// One array per message, sized by its header; example, a 528-byte body gives a
			// 528-byte array whose first byte is the method code.
			originaldData = new byte[bufferCollector.bytesExpected];
			byteInputStream.replaceByteArry(originaldData);
			try {
				// Reading the full body ends the message in the collector, which then starts on
				// the next header.
				bufferCollector.read(originaldData, 0, originaldData.length);
			} catch (IOException ioe) {
				logger.error("IO exception while trying to read from buffer collector", ioe);	
				compressionLog.error("IO exception while trying to read from buffer collector", ioe);
				return;
			}
	
			// "1" indicates deflate compression, anything else that the data wasn't compressed
			if (originaldData[0] == 1) {
				if (compressionLog.isTraceEnabled()) {
					compressionLog.trace("starting decompression");
					compressionLog.trace(Arrays.toString(originaldData));
				}
				
				// A compressed message needs the method byte plus a 4-byte uncompressed length
				// before any deflate data.
				if (originaldData.length < 5) {
					logger.error("compressed message of " + originaldData.length + " bytes is too short to hold its header");
					compressionLog.error("compressed message of " + originaldData.length + " bytes is too short to hold its header");
					return;
				}
				
				// Example: bytes 1 to 4 of 0x00 0x20 0x00 0x00 give 0x2000 = 8192 bytes.
				int uncompressedLength = 	(originaldData[1] &255) + 
											((originaldData[2] &255) << 8) +
											((originaldData[3] &255) << 16) + 
											((originaldData[4] &255) << 24);
		
				// A top byte of 0x80 or more makes the sum negative, and such a message is
				// dropped.
				if (uncompressedLength < 0) {
					logger.error("invalid uncompressed length " + uncompressedLength + " in compressed message");
					compressionLog.error("invalid uncompressed length " + uncompressedLength + " in compressed message");
					return;
				}
		
				if (compressionLog.isTraceEnabled())
					compressionLog.trace("Allocating buffer of size" + uncompressedLength + " for uncompressed data");
					
				// Starts no larger than one pool buffer, so a large declared length is not
				// allocated in full before any data inflates.
				uncompressedData = new byte[Math.min(uncompressedLength, CachingPool.getInstance().getCapacity())];
				// reset returns to the mark, the array start set by replaceByteArry, before the 5
				// header bytes are skipped.
				byteInputStream.reset();
				//skip the first 5 bytes that is code describing the compression method and length
				byteInputStream.skip(5);
				// Clears state from the previous message so inflation starts on a new deflate
				// stream.
				inflater.reset();
						
				try {
					int read = 0;
					int capacity = CachingPool.getInstance().getCapacity();
					while (read < uncompressedLength) {
						// A full array doubles, capped at uncompressedLength; example, 8192
						// declared grows 4096 to 8192.
						if (read == uncompressedData.length)
							uncompressedData = Arrays.copyOf(uncompressedData,
								(int) Math.min((long) uncompressedLength, 2L * uncompressedData.length));
						// Each read asks for at most one pool buffer's worth.
						int readSize = Math.min(uncompressedData.length - read, capacity);
						int count = inflateInStream.read(uncompressedData, read, readSize);
						// Data ending before the declared length is reached raises an
						// EOFException, and the message is dropped.
						if (count < 0)
							throw new EOFException("compressed data ended after " + read + " of " + uncompressedLength + " bytes");
						read	+= count;
					}
				}
				catch (IOException ioe) {
					logger.error("IO exception while trying to read from inflater input stream", ioe);
					compressionLog.error("IO exception while trying to read from inflater input stream", ioe);
					return;
				}
					
				if (compressionLog.isTraceEnabled()) {
					compressionLog.trace("decompression ended");
					compressionLog.trace(Arrays.toString(uncompressedData));
				}
					
			} else {
				// Any other method byte means the bytes after it are the plain data.
				uncompressedData = new byte[originaldData.length - 1];
				System.arraycopy(originaldData, 1, uncompressedData, 0, uncompressedData.length);
			}
	
			// feed the uncompressed data up the stack

			int bytesSentUpstack = 0;
			while (bytesSentUpstack < uncompressedData.length) {
				// This get waits for a free pool buffer, so sending upstack can block while
				// buffers are scarce.
				ByteBuffer uncompressedBuffer = CachingPool.getInstance().get(logger);
				int bytesToFill = Math.min(uncompressedData.length - bytesSentUpstack, uncompressedBuffer.capacity());
				uncompressedBuffer.put(uncompressedData, bytesSentUpstack, bytesToFill);
				// rewind and limit make the buffer cover exactly the bytes just put, from position
				// zero.
				uncompressedBuffer.rewind();
				uncompressedBuffer.limit(bytesToFill);
				upstack.feedFromDownstack(new SizedBuffer(uncompressedBuffer, bytesToFill, System.currentTimeMillis()));
				bytesSentUpstack += bytesToFill;
			}
		}
	}

	/*
	 	the only way to know if we can use compression is the agent version
	 	if the agent version is null then we shuold send the data along untouched 
	 */
	private boolean shouldUseDefualtCompression() {
		// The upstack receiver is cast to WireProtocol to find this connection's agent context.
		TcpAgentContext context = TcpAgentManager.getInstance().getByWireProtocol((WireProtocol)upstack).getAgentContext();
		return context.getAgentVersion() == null;		
	}

}
