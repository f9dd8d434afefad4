/*
 * Builds the opcode 115 message: a 'T' or 'F' start byte, the url and proxy info as
 * length-prefixed UTF-8 strings, then the constant int 1.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingDiagnosticsStatusMessage extends OutgoingMessage {

    public OutgoingDiagnosticsStatusMessage(int epid, boolean start, String url, String proxyInfo) throws IOException {
        super((byte) 115, epid);
        dos.writeByte(start ? 'T' : 'F');
        writeLPString(url);
        writeLPString(proxyInfo);
        writeInt(1);
    }

}
