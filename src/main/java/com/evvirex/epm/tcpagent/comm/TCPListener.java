/*
 * Listens for TCP connections and, for each one accepted, builds a new buffer holder and transport
 * protocol that are linked to each other.
 */
package com.evvirex.epm.tcpagent.comm;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class TCPListener extends SocketListenerBase {

	public TCPListener(int port, int listenQueueLength)
			throws IOException {
		super(port, listenQueueLength);
	}

	@Override
	public AcceptedSocketInformation doAccept(SocketChannel sc) {
		BufferHolder bh = new BufferHolder();
		SimpleTransportProtocol tp = new SimpleTransportProtocol();
		// The two links form the stack: the holder feeds received data up to the protocol, and the
		// protocol sends data down through the holder.
		tp.setDownstackReceiver(bh);
		bh.setUpstackReceiver(tp);
		return new CoupledSocketInformation(sc, bh, tp);
	}
	
	public String getProtocol() {
		return "TCP";
	}
}
