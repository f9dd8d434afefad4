/*
 * Reads one signed byte as the challenge sequence length, so wire values above 127 come back
 * negative, e.g. 0x80 gives -128.
 */
package com.evvirex.epm.comm.messages;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IncomingChallengeSequenceLengthMessage extends IncomingMessage {

    private byte length;

    public IncomingChallengeSequenceLengthMessage(InputStream is) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        length = dis.readByte();
    }

    public byte getLength() {
        return length;
    }
}
