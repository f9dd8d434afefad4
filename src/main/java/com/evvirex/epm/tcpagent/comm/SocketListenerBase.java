/*
 * Opens a non-blocking server socket on a port and gives each accepted connection, also switched
 * to non-blocking mode, to a subclass that builds its per-connection information. Because the
 * channel never blocks, accept returns null when no connection is pending, so callers must keep
 * polling it.
 */
package com.evvirex.epm.tcpagent.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public abstract class SocketListenerBase implements SocketListener {
	private final static Logger logger = Logger
			.getLogger(TCPListener.class); 
	/**
	 * Package-private; the constructor sets it and stop closes its socket.
	 */
	ServerSocketChannel ssChannel = null;

	public SocketListenerBase(int port, int listenQueueLength)
			throws java.io.IOException {
		ssChannel = ServerSocketChannel.open();
		try {
			ssChannel.configureBlocking(false);
			// Reusing the address lets the port be bound again while old connections from an
			// earlier run are still closing.
			ssChannel.socket().setReuseAddress(true);
			ssChannel.socket().bind(new InetSocketAddress(port), listenQueueLength);
		} catch (IOException e) {
			// If configuring or binding fails, the channel is closed before the exception is
			// rethrown, so no open channel is left behind.
			ssChannel.close();
			throw e;
		}
		if (ssChannel != null) {
		} else /* Nothing is connected! Something went wrong! */{
			logger.warn("Not listening for incoming connection on any network endpoint");
		}
	}

	public AcceptedSocketInformation accept() throws java.io.IOException {
		// Returns null at once when no connection is waiting, since the channel is non-blocking.
		SocketChannel sc = ssChannel.accept();
		if (sc != null) {
			sc.configureBlocking(false);
			return doAccept(sc);
		}
		return null;
	}
	
	public abstract AcceptedSocketInformation doAccept(SocketChannel sc);

	/**
	 * Failures are only logged: catching Throwable means stop never lets an exception out.
	 */
	public void stop() {
		try {
			ssChannel.socket()
					.close();
		} catch (java.io.IOException e) {
			logger.error("Unable to close SSChannel", e);
		} catch (Throwable t) {
			logger.error("Unable to close SSChannel", t);
		}
	}
}
