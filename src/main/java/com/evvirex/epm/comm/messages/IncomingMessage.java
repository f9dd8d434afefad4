/*
 * Base for every decoded agent message. It holds the arrival timestamp and the reporting context.
 * It also supplies the little-endian primitive readers that subclass constructors call to pull
 * fields off the stream in wire order. Strings and byte arrays are length-prefixed, and readBytes
 * enforces that length, throwing EOFException when the stream ends early. The context stays absent
 * until setReportingComponentContext is called, and getReportingComponentContext refuses to return
 * it before then.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.epm.core.ReportingComponentContext;
import com.evvirex.epm.events.ContextNotFoundException;
import com.evvirex.epm.events.ContextedEvent;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.system.time.TimeManager;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public abstract class IncomingMessage implements ContextedEvent
{
	private static final Logger logger = Logger.getLogger(IncomingMessage.class);

	/**
	 * Set from the clock at construction; the binary parser overwrites it with the arrival
	 * timestamp passed to parse.
	 */
	private long                   timestamp;
	private ReportingComponentContext agentContext;
	private int                    epid;
	/**
	 * Stays 0 until a context is set or setAccountId is called.
	 */
	private int                    accountId  = 0; 
	private String                 fullEPID;

	protected IncomingMessage()
	{
		timestamp = TimeManager.currentTimeMillis();
	}

	/**
	 * Takes the epid, account id and full id from the context, so the context must not be null
	 * here.
	 */
	protected IncomingMessage(TcpAgentContext context, long timestamp)
	{
		setReportingComponentContext(context);
		this.timestamp = timestamp;
	}

	/**
	 * Every length prefix is a four-byte little-endian int; readLPString and readByteArray both
	 * rely on this.
	 */
	protected int readLengthPrefix(InputStream is)
			throws IOException
	{
		return readInt(is);
	}

	// little-endian
	protected int readInt(InputStream is)
			throws IOException
	{
		// read returns 0..255, or -1 at end of stream; checking each byte stops a short stream
		// from yielding a bogus value.
		final int byte0 = is.read();

		if (byte0 < 0)
		{
			throw new EOFException();
		}

		final int byte1 = is.read();

		if (byte1 < 0)
		{
			throw new EOFException();
		}

		final int byte2 = is.read();

		if (byte2 < 0)
		{
			throw new EOFException();
		}

		final int byte3 = is.read();

		if (byte3 < 0)
		{
			throw new EOFException();
		}

		// Byte 0 is least significant, so bytes 0x10 0x00 0x00 0x00 give 16. A top byte of 0x80 or
		// more yields a negative int, which readBytes rejects as a length.
		return (byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24));
	}

	// little-endian
	protected short readShort(InputStream is)
			throws IOException
	{
		final int byte0 = is.read();

		if (byte0 < 0)
		{
			throw new EOFException();
		}

		final int byte1 = is.read();

		if (byte1 < 0)
		{
			throw new EOFException();
		}

		// The cast keeps 16 bits as a signed value, so bytes 0xFF 0x7F give 32767 while 0x00 0x80
		// give -32768.
		return (short) (byte0 + (byte1 << 8));
	}

	// little-endian
	protected long readLong(InputStream is)
			throws IOException
	{
		// Each byte is held as a long so that shifts of 32 or more do not wrap as they would on an
		// int.
		final long byte0 = is.read();

		if (byte0 < 0)
		{
			throw new EOFException();
		}

		final long byte1 = is.read();

		if (byte1 < 0)
		{
			throw new EOFException();
		}

		final long byte2 = is.read();

		if (byte2 < 0)
		{
			throw new EOFException();
		}

		final long byte3 = is.read();

		if (byte3 < 0)
		{
			throw new EOFException();
		}

		final long byte4 = is.read();

		if (byte4 < 0)
		{
			throw new EOFException();
		}

		final long byte5 = is.read();

		if (byte5 < 0)
		{
			throw new EOFException();
		}

		final long byte6 = is.read();

		if (byte6 < 0)
		{
			throw new EOFException();
		}

		final long byte7 = is.read();

		if (byte7 < 0)
		{
			throw new EOFException();
		}

		return byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24) + (byte4 << 32) +
				(byte5 << 40) + (byte6 << 48) + (byte7 << 56);
	}

	/**
	 * Caps the working buffer, so a huge length prefix does not allocate its full size before any
	 * data arrives.
	 */
	private static final int READ_CHUNK_SIZE = 8192;

	private byte[] readBytes(InputStream is, int length)
			throws IOException
	{
		// A negative length, such as a prefix with its top bit set, is rejected before any read.
		if (length < 0)
		{
			throw new IOException("invalid length prefix " + length);
		}

		// Length 0 makes chunkSize 0 and skips the loop, giving an empty array. For length 20000
		// the buffer is 8192 bytes, and the loop reads until all 20000 bytes are in.
		int chunkSize = Math.min(length, READ_CHUNK_SIZE);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] buffer = new byte[chunkSize];
		int remaining = length;

		while (remaining > 0)
		{
			// read may return fewer bytes than requested, so the loop counts what remains rather
			// than assuming one call fills the buffer.
			int bytesRead = is.read(buffer, 0, Math.min(remaining, buffer.length));
			if (bytesRead < 0)
			{
				throw new EOFException();
			}
			out.write(buffer, 0, bytesRead);
			remaining -= bytesRead;
		}

		return out.toByteArray();
	}

	/**
	 * Returns the decoded text together with the two-byte length read before it.
	 */
	protected Pair<String, Short> readSString(InputStream is)
			throws IOException
	{
		short length = readShort(is);

		byte[] data = readBytes(is, length);

		String value = new String(data, "UTF8");

		return new Pair<>(value, length);

	}

	protected String readLPString(InputStream is)
			throws IOException
	{
		int length = readLengthPrefix(is);

		byte[] data = readBytes(is, length);

		return new String(data, "UTF8");
	}

	protected byte[] readByteArray(InputStream is)
			throws IOException
	{
		int length = readLengthPrefix(is);

		return readBytes(is, length);
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * The ids are copied out of the context once, here. A null argument throws at getEpID after
	 * the field has already been set to null.
	 */
	public void setReportingComponentContext(ReportingComponentContext agentContext)
	{
		this.agentContext = agentContext;
		this.epid = agentContext.getEpID();
		this.accountId = agentContext.getAccountId();
		this.fullEPID = agentContext.getStringizedID();
	}

	/**
	 * Throws with the stored epid, which is 0 if no context was ever set.
	 */
	@Override
	public ReportingComponentContext getReportingComponentContext() throws ContextNotFoundException
	{
		if(isValid())
		{
			return agentContext;
		}
		throw new ContextNotFoundException(epid);
	}

	@Override
	public boolean isValid()
	{
		return agentContext != null;
	}

	public int getEPID()
	{
		return epid;
	}

	public String getFullEPID()
	{
		return fullEPID;
	}

	public int getAccountId()
	{
		return accountId;
	}

	/**
	 * Changes only accountId; epid and fullEPID still come from the context.
	 */
	public void setAccountId(int accountId)
	{
		this.accountId = accountId;
	}

	protected void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	@Override
	public String toString()
	{
		return "IncomingMessage{" +
				"timestamp=" + timestamp +
				", agentContext=" + agentContext +
				", epid=" + epid +
				", fullEPID='" + fullEPID + '\'' +
				'}';
	}
}
