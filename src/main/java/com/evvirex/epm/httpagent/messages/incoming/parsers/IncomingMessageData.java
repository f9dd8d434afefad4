/*
 * A received message body that can be read as a stream or a byte array, or measured in bytes.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import java.io.InputStream;

public interface IncomingMessageData {

    InputStream toInputStream();

    byte[] toByteArray();

    int size();
}
