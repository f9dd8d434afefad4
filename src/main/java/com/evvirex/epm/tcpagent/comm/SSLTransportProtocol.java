package com.evvirex.epm.tcpagent.comm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TLS between the buffer holder below and the compression layer above, through one SSLEngine per
 * connection. Received bytes are unwrapped (the handshake runs as they come) and the plain bytes
 * go upstack; bytes from upstack wait until the handshake is done, then go down wrapped. Both go
 * in pooled buffers, and the buffers handed in are returned to the pool once copied.
 */
public class SSLTransportProtocol implements UpstackReceiver, UpstackSender,
		DownstackReceiver, DownstackSender {

	private static final Logger logger = LoggerFactory.getLogger(SSLTransportProtocol.class);

	private UpstackReceiver upstack;
	private DownstackReceiver downstack;
	private final SSLEngine engine;
	// netIn and appOut are kept ready for writing; appIn and netOut are emptied after each use
	private ByteBuffer netIn, appIn, appOut, netOut;

	public SSLTransportProtocol(SSLEngine engine) {
		this.engine = engine;
		netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
		appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
		appOut = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
	}

	@Override
	public void setDownstackReceiver(DownstackReceiver downstackReceiver) {
		this.downstack = downstackReceiver;
	}

	@Override
	public void feedFromDownstack(SizedBuffer buffer) {
		List<SizedBuffer> received = new ArrayList<SizedBuffer>();
		synchronized (this) {
			netIn = append(netIn, buffer);
			process(received);
		}
		for (SizedBuffer sb : received)
			upstack.feedFromDownstack(sb);
	}

	@Override
	public void setUpstackReceiver(UpstackReceiver upstackReceiver) {
		this.upstack = upstackReceiver;
	}

	@Override
	public synchronized void feedFromUpstack(SizedBuffer buffer) {
		appOut = append(appOut, buffer);
		process(null);
	}

	@Override
	public DownstackReceiver getDownStackReceiver() {
		return downstack;
	}

	/**
	 * Runs the engine until it waits for bytes from the agent or has nothing left to send. A TLS
	 * failure is logged and the engine's alert sent; the agent then closes the connection.
	 */
	private void process(List<SizedBuffer> received) {
		try {
			while (true) {
				switch (engine.getHandshakeStatus()) {
				case NEED_TASK:
					Runnable task;
					while ((task = engine.getDelegatedTask()) != null)
						task.run();
					break;
				case NEED_WRAP:
					if (!wrap())
						return;
					break;
				case NEED_UNWRAP:
					if (!unwrap(received))
						return;
					break;
				default:
					if (netIn.position() > 0 && unwrap(received))
						break;
					if (appOut.position() > 0 && wrap())
						break;
					return;
				}
			}
		} catch (SSLException e) {
			logger.warn("TLS failure, closing the TLS session", e);
			engine.closeOutbound();
			try {
				while (wrap())
					;
			} catch (SSLException e2) {
				logger.debug("could not send the TLS alert", e2);
			}
		}
	}

	/** Only the reading side (received not null) unwraps, so plain bytes go upstack in order. */
	private boolean unwrap(List<SizedBuffer> received) throws SSLException {
		if (received == null)
			return false;
		netIn.flip();
		SSLEngineResult result = engine.unwrap(netIn, appIn);
		netIn.compact();
		if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
			appIn = ByteBuffer.allocate(appIn.capacity() * 2);
			return true;
		}
		appIn.flip();
		while (appIn.hasRemaining())
			received.add(copyToPooledBuffer(appIn));
		appIn.clear();
		return result.getStatus() == SSLEngineResult.Status.OK;
	}

	private boolean wrap() throws SSLException {
		appOut.flip();
		SSLEngineResult result = engine.wrap(appOut, netOut);
		appOut.compact();
		if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
			netOut = ByteBuffer.allocate(netOut.capacity() * 2);
			return true;
		}
		netOut.flip();
		while (netOut.hasRemaining())
			downstack.feedFromUpstack(copyToPooledBuffer(netOut));
		netOut.clear();
		return result.getStatus() == SSLEngineResult.Status.OK;
	}

	/** Copies up to one pooled buffer's worth of the source's remaining bytes. */
	private static SizedBuffer copyToPooledBuffer(ByteBuffer source) {
		ByteBuffer bb = CachingPool.getInstance().get(logger);
		ByteBuffer chunk = source.duplicate();
		chunk.limit(chunk.position() + Math.min(chunk.remaining(), bb.remaining()));
		bb.put(chunk);
		source.position(chunk.position());
		bb.flip();
		return new SizedBuffer(bb, bb.limit(), System.currentTimeMillis());
	}

	/** Appends the buffer's bytes to the target, growing it if needed, and frees the buffer. */
	private static ByteBuffer append(ByteBuffer target, SizedBuffer buffer) {
		ByteBuffer source = buffer.getBuffer().duplicate();
		source.limit(source.position() + buffer.getCount());
		if (target.remaining() < source.remaining()) {
			ByteBuffer larger = ByteBuffer.allocate(target.position() + source.remaining());
			target.flip();
			larger.put(target);
			target = larger;
		}
		target.put(source);
		CachingPool.getInstance().put(buffer.getBuffer(), logger);
		buffer.markCleared();
		return target;
	}
}
