/*
 * Builds the opcode 103 configuration message for one endpoint. It carries the config bytes, the
 * config version, the enabled-monitors XML and, for agents at version 6.3 or later, the
 * enabled-monitors config id. Each byte block is preceded by its little-endian length, and 0 is
 * written when the array is null or empty, so the receiver always finds the field. When the
 * agent-configuration trace log is on, the constructor also logs the monitors XML and the unzipped
 * config text; this happens between the version and the monitors block and adds nothing to the
 * message.
 */
package com.evvirex.epm.comm.messages;

import com.evvirex.wellknownplaces.KnownNames;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingConfigurationMessage extends OutgoingMessage {
	private static org.slf4j.Logger LOG = LoggerFactory.getLogger(OutgoingConfigurationMessage.class);
	private static final Logger configurationLogger = Logger.getLogger("com.evvirex.epm.agentconfigurationlog");
	
	public OutgoingConfigurationMessage(int localEpId, byte[] config, int configVersion, byte[] enabledMonitorsXml, int enabledMonitorsConfigId, KnownNames.AGENT_VERSION agent_version) throws IOException {
		super((byte) 103, localEpId);
		if(!ArrayUtils.isEmpty(config))
		{
			if(LOG.isDebugEnabled())
				LOG.debug("adding the config byte[] itself to the message");
			writeLengthPrefix(config.length);
			dos.write(config);
		}
		else
		{
			if(LOG.isDebugEnabled())
				LOG.debug("no config byte[] is sent in the message");
			writeLengthPrefix(0);
		}

		writeInt(configVersion);
		
		if (configurationLogger.isTraceEnabled()) {
			configurationLogger.trace(String.format("Configuration sent to localEpId: %d, with configVersion: %d: enabledMonitors: %s.", localEpId, configVersion, (enabledMonitorsXml == null ? "null" : new String(enabledMonitorsXml))) + "\n" + "configXml:\n"+unzipConfig(config));
		}
		
		if(!ArrayUtils.isEmpty(enabledMonitorsXml)) {
			LOG.debug("writing enabledMonitorsXml");
			writeLengthPrefix(enabledMonitorsXml.length);
			dos.write(enabledMonitorsXml);
		} else {
			LOG.info("enabledMonitorsXml does not exist");
			writeLengthPrefix(0);
		}

		// agent_version must not be null here; older agents get a message that ends after the
		// monitors block.
		if(agent_version.isBiggerOrEqual(KnownNames.AGENT_VERSION.VERSION6_3)) {
			// enabledMonitorsConfigId is only sent to agents of version 6.3 and above
			writeInt(enabledMonitorsConfigId);
		}
	}
	
	/**
	 * byteArray is replaced for each entry, so this returns the content of the last zip entry in
	 * config, as text in the platform charset. Null gives null, input with no entries gives an
	 * empty string, and on an exception the stack trace is printed and the partial result is
	 * returned.
	 */
	private String unzipConfig(byte[] config) throws IOException {
		if (config == null) {
			return null;
		}
		ByteArrayInputStream bais = null;
		ZipInputStream in = null;
		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		ZipEntry entry;
		try {
			BufferedOutputStream out=null;
			bais = new ByteArrayInputStream(config);
			in = new ZipInputStream(new BufferedInputStream(bais));
			while((entry = in.getNextEntry()) != null) {
				int count;
				byte[] data = new byte[1000];
				byteArray = new ByteArrayOutputStream();
				out = new BufferedOutputStream(byteArray, 1000);
				while((count = in.read(data, 0, 1000)) != -1) {
					out.write(data, 0, count);
				}
				out.flush();
				out.close();
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
		return byteArray.toString(); 
	}
}
