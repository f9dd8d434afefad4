/*
 * Frames one message as a 4-byte little-endian length followed by the bytes from toBytes, so that
 * consecutive messages on one stream can be told apart.
 */
package com.evvirex.epm.httpagent.messages.outgoing.serializers.binary;

import com.evvirex.epm.comm.messages.OutgoingMessage;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryMessageEncoder {

  private static Logger LOG = LoggerFactory.getLogger(BinaryMessageEncoder.class);

  public static void encodeMessage(OutgoingMessage outgoingMessage, OutputStream outputStream) throws IOException {
    byte[] msgBytes = outgoingMessage.toBytes();
    byte[] msgLength = new byte[4];

    // encode msg length
    msgLength[0] = (byte) (msgBytes.length & 0xFF);
    // Low byte first: a 300-byte body (0x12C) gives prefix bytes 0x2C, 0x01, 0x00, 0x00.
    msgLength[1] = (byte) (msgBytes.length >>> 8 & 0xFF);
    msgLength[2] = (byte) (msgBytes.length >>> 16 & 0xFF);
    msgLength[3] = (byte) (msgBytes.length >>> 24 & 0xFF);

    if (LOG.isDebugEnabled())
      LOG.debug("writing msg  [{}] to output stream [{}] bytes", outgoingMessage.getClass().getName(), msgBytes.length + 4);

    // The prefix goes before the body, and the logged size counts both.
    outputStream.write(msgLength);
    outputStream.write(msgBytes);
  }

}
