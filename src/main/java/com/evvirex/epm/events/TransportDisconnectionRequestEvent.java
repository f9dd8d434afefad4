package com.evvirex.epm.events;

import java.nio.channels.SocketChannel;

/**
 * A disconnection request that carries the SocketChannel identifying the transport to disconnect.
 */
public class TransportDisconnectionRequestEvent implements Event
{

	/**
	 * The channel itself identifies which transport to disconnect. Nothing here checks it for
	 * null.
	 */
	private SocketChannel socketChannel;

	public TransportDisconnectionRequestEvent(SocketChannel sc)
	{
		socketChannel = sc;
	}

	public SocketChannel getSocketChannel()
	{
		return socketChannel;
	}

}
