/*
 * Takes as the response exactly the bytes the stream reports as available at construction, sizing
 * the buffer from available() and filling it with readFully; zero available bytes give an empty
 * array.
 */
package com.evvirex.epm.comm.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IncomingChallengeResponseMessage extends IncomingMessage {

    private byte[] response;

    public IncomingChallengeResponseMessage(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);

        int available = dis.available();
        response = new byte[available];
        dis.readFully(response);
    }

    public byte[] getResponse() {
        return response;
    }
}
