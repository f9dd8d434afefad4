/*
 * Builds the opcode 104 message: the SSL URL, then the plain URL, each as a length-prefixed
 * string, then a 'T' or 'F' byte for preferSSL. A URL that is not blank gets /agentupdates/
 * appended, so "base" becomes "base/agentupdates/". A blank URL is sent unchanged, and a null one
 * as an empty string.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class OutgoingUrlMessage extends OutgoingMessage {

	private static final String AGENTUPDATES = "/agentupdates/";

	public OutgoingUrlMessage(int epid,
		                      String sslUrl,
		                      String url,
		                      boolean preferSSL) throws IOException {
		super((byte) 104, epid);
		if(StringUtils.isNotBlank(url)){
			url+=AGENTUPDATES;
		}
		if(StringUtils.isNotBlank(sslUrl)){
			sslUrl+=AGENTUPDATES;
		}
		writeLPString(sslUrl);
		writeLPString(url);
		dos.writeByte(preferSSL ? 'T': 'F');
	}
}
