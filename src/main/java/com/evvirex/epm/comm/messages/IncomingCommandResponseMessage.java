/*
 * Holds a command response read as one length-prefixed string at construction.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;

public class IncomingCommandResponseMessage extends IncomingMessage {

    private String response;

    public IncomingCommandResponseMessage(InputStream is) throws IOException {
        response = readLPString(is);
    }

    public String getResponse() {
        return response;
    }

}
