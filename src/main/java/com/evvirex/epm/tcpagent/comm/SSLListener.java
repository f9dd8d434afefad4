/*
 * Accepts TLS connections and builds each connection's chain: a BufferHolder at the socket end and
 * an SSLTransportProtocol above it, each registered with the other. The TLS context is built once,
 * when the class loads, from the PKCS12 key store that GR names for this machine's EPM, and is
 * shared by every connection; each accepted socket gets its own server-mode SSLEngine from it. If
 * the key store cannot be loaded the context stays null and every constructor call stops the base
 * listener and fails.
 */
package com.evvirex.epm.tcpagent.comm;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.system.platforminvoker.GrSlaveStaticHolder;
import com.evvirex.system.platforminvoker.PlatformEnvironmentProperties;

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
		
		private static final Logger logger = LoggerFactory.getLogger(SSLListener.class);
		
		/**
		 * Static so the key store is read once; null when loading failed.
		 */
		private static SSLContext context;
		
		//==============================================================================
		//==============================================================================
		
		/**
		 * The key and certificate come from the PKCS12 key store that GR names for this EPM
		 * (ssl.keyStore, ssl.keyStorePassword, inherited from evvirex.epm).
		 */
		static {
			try {
				IGRSlave gr = GrSlaveStaticHolder.getGrSlave();
				// The GR path includes this machine's id, so each EPM finds its own key store
				// entry.
				String path = "evvirex.epm.epm" + PlatformEnvironmentProperties.getInstance().getMachineId();
				String keyStoreFile = (String) gr.queryValue(path, "ssl.keyStore", true);
				char[] password = ((String) gr.queryValue(path, "ssl.keyStorePassword", true)).toCharArray();
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				InputStream in = new FileInputStream(keyStoreFile);
				// The finally closes the file even when loading fails, for example on a wrong
				// password.
				try {
					keyStore.load(in, password);
				} finally {
					in.close();
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// Only key managers are supplied; null trust managers and random source leave the
				// JSSE defaults in place.
				sslContext.init(kmf.getKeyManagers(), null, null);
				context = sslContext;
			} catch (Exception e) {
				// Any failure leaves context null; the constructor then refuses to start, so no
				// SSL port listens without key material.
				logger.error("unable to load the TLS key store named in GR", e);
			}
		}
		
		//==============================================================================
		//==============================================================================
		
		
		public SSLListener (int port, int listenQueueLength) throws IOException {
			super (port, listenQueueLength);
			if (context == null) {
				// The base constructor has already run, so stop is called on it before the failure
				// is reported.
				stop();
				throw new IOException("no TLS key material, SSL port " + port + " not listening");
			}
		}
	
		//==============================================================================
		//==============================================================================
		
		@Override
		public AcceptedSocketInformation doAccept (SocketChannel sc) {
			
			BufferHolder bh			= new BufferHolder ();
			
			SSLEngine engine = context.createSSLEngine();
			// Server mode: the connecting agent opens the handshake.
			engine.setUseClientMode(false);
			SSLTransportProtocol tp = new SSLTransportProtocol(engine);
			// Both directions are wired: the protocol writes down into bh, and bh passes received
			// bytes up to the protocol.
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
