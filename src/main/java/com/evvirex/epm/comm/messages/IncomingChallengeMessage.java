/*
 * Takes as the challenge exactly the bytes the stream reports as available at construction, sizing
 * the buffer from available() and filling it with readFully; zero available bytes give an empty
 * array.
 */
package com.evvirex.epm.comm.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IncomingChallengeMessage extends IncomingMessage {

    private byte[] challenge;

    public IncomingChallengeMessage(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        int available = dis.available();
        challenge = new byte[available];
        dis.readFully(challenge);
    }

    public byte[] getChallenge() {
        return challenge;
    }
}
