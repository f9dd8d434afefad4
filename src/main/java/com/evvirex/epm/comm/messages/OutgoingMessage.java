/*
 * Base for messages sent to an agent. The constructor writes a one-byte opcode into an in-memory
 * stream. Subclass constructors then append fields through writeInt, writeLengthPrefix,
 * writeLPString or dos directly, and toBytes or encode read the finished bytes. Integers are
 * little-endian, and this class keeps the agent id only for getEPId without writing it.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.epm.events.Event;
import com.evvirex.epm.tcpagent.comm.CachingPool;
import com.evvirex.epm.tcpagent.comm.SizedBuffer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingMessage implements Event {
	private static final Logger logger = LoggerFactory.getLogger(OutgoingMessage.class);
	
	private int localAgentId;
	protected DataOutputStream dos;
	private ByteArrayOutputStream baos;

	protected OutgoingMessage(byte opcode, int localAgentId) throws IOException {
		this.localAgentId = localAgentId;
		baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		dos.writeByte(opcode);
	}
	
	/**
	 * Writes the value least significant byte first, so 258 becomes 02 01 00 00.
	 */
	protected void writeInt(int value) throws IOException {
		dos.writeByte(value & 0xff);
		dos.writeByte(value >> 8 & 0xff);
		dos.writeByte(value >> 16 & 0xff);
		dos.writeByte(value >> 24 & 0xff);
	}

	protected void writeLengthPrefix(int len) throws IOException {
		writeInt(len);
	}

	public byte[] toBytes() {
		return baos.toByteArray();
	}

	/**
	 * A null string is sent like an empty one, with length 0. The prefix counts UTF-8 bytes rather
	 * than characters, so "é" gives 2.
	 */
	protected void writeLPString(String s) throws IOException {
		if (s == null)
			s = "";

		byte[] bytes = s.getBytes("UTF8");
		writeLengthPrefix(bytes.length);
		dos.write(bytes);
	}

	/**
	 * Splits the bytes into pool buffers of at most the pool capacity, then adds one buffer
	 * holding the 4-byte little-endian total length. With capacity 1024 and 2500 bytes this gives
	 * 1024, 1024 and 452, then 2500. The opcode byte guarantees at least one data buffer.
	 */
	public SizedBuffer[] encode() {
		ArrayList<SizedBuffer> al = new ArrayList<SizedBuffer>();
		
		byte[] data = baos.toByteArray();
		int totalLen = data.length;
		int index = 0;
		while (totalLen > 0) {
			ByteBuffer bb = CachingPool.getInstance().get(logger);
			int len = CachingPool.getInstance().getCapacity();
			
			if (len > totalLen) {
				len = totalLen;
			}
			try {
				bb.put(data, index, len);
			} catch (BufferOverflowException boe) {
				logger.error("buffer overflow", boe);
			}
			
			bb.rewind();
			bb.limit(len);
			totalLen -= len;
			index += len;
			
			al.add(new SizedBuffer(bb, len, System.currentTimeMillis()));
		}
		
		ByteBuffer bb = CachingPool.getInstance().get(logger);
		bb.put((byte) (index & 0xff));
		bb.put((byte) (index >>> 8 & 0xff));
		bb.put((byte) (index >>> 16 & 0xff));
		bb.put((byte) (index >>> 24 & 0xff));
		bb.flip();
		al.add(new SizedBuffer(bb, 4, System.currentTimeMillis()));
		
		return al.toArray(new SizedBuffer[0]);
	}

	public int getEPId()  {
		return localAgentId;
	}
}
