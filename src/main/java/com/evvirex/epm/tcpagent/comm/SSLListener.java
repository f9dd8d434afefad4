package com.evvirex.epm.tcpagent.comm;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

//******************************************************************************
	//**  SSLListener                                                         **
	//******************************************************************************
	
	/**
	* Listens on a socket channel for incoming connections.
	* 
	*/
	
	public class SSLListener extends SocketListenerBase {
	
		//==============================================================================
		//==============================================================================
		
		private static SSLEngine engine;
		
		//==============================================================================
		//==============================================================================
		
		static {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				engine = context.createSSLEngine();
				engine.setUseClientMode(false);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		
		//==============================================================================
		//==============================================================================
		
		
		public SSLListener (int port, int listenQueueLength) throws IOException {
			super (port, listenQueueLength);
		}
	
		//==============================================================================
		//==============================================================================
		
		@Override
		public AcceptedSocketInformation doAccept (SocketChannel sc) {
			
			BufferHolder bh			= new BufferHolder ();
			
			SSLTransportProtocol tp = new SSLTransportProtocol();
			tp.setDownstackReceiver(bh);
					
			bh.setUpstackReceiver (tp);
			
			return new CoupledSocketInformation (sc, bh, tp);
			
		}
		
		//==============================================================================
		//==============================================================================
		
		@Override
		public String getProtocol () {
			return "SSL";
		}
	
	}
