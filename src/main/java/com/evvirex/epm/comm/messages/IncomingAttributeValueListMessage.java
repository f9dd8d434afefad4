/*
 * Reads two length-prefixed strings in fixed order, values first and then blacklist, and keeps
 * both unparsed for the getters.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;
import java.io.InputStream;

public class IncomingAttributeValueListMessage extends IncomingMessage {

    private String values;
    private String blacklist;

    public IncomingAttributeValueListMessage(InputStream is) throws IOException {
        values = readLPString(is);
        blacklist = readLPString(is);
    }

    public String getValues() {
        return values;
    }

    public String getBlacklist() {
        return blacklist;
    }

}
