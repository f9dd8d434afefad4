/*
 * Keep-alive request: it adds nothing to the base request beyond fixing its MessageType to
 * KeepAlive, and its toString wraps the base class output.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Collector keep-alive message
 *
 */
public class KeepAliveMessage extends DataCollectorRequest {

    private static Logger LOG = LoggerFactory.getLogger(KeepAliveMessage.class);

    public KeepAliveMessage(DataCollectorKey dataCollectorKey) {
        super(MessageType.KeepAlive, dataCollectorKey);
    }

    @Override
    public String toString() {
        return "KeepAliveMessage{" + super.toString() + "} ";
    }
}
