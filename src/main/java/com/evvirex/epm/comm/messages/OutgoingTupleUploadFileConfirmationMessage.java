/*
 * Builds the opcode 66 message, which has no payload, so its bytes are just the opcode.
 */
package com.evvirex.epm.comm.messages;

import java.io.IOException;

public class OutgoingTupleUploadFileConfirmationMessage extends OutgoingMessage {

    public OutgoingTupleUploadFileConfirmationMessage(int epid) throws IOException {
        super((byte) 66, epid);
    }
}
