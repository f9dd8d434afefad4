/*
 * Holds a message body as an ordered list of byte-array streams. The body can be exposed as one
 * total size, as a single concatenated stream, or as one byte array.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import com.evvirex.system.common.utils.io.FastByteArrayInputStream;
import com.evvirex.system.common.utils.io.SequenceInputStream;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingMessageByteData implements IncomingMessageData {

    private static Logger LOG = LoggerFactory.getLogger(IncomingMessageByteData.class);

    private List<FastByteArrayInputStream> buffers;
    private int size;

    public IncomingMessageByteData(List<FastByteArrayInputStream> buffers) {
        this.buffers = buffers;
        // The size is summed once, here. For example, buffers of 512 and 300 bytes give 812. Later
        // changes to the buffers do not update it.
        for(FastByteArrayInputStream buffer : buffers) {
            size += buffer.count();
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public InputStream toInputStream() {
        // Chains the buffers in list order into one stream.
        return new SequenceInputStream(Collections.enumeration(buffers));
    }

    @Override
    public byte[] toByteArray() {
        // With a single buffer the conversion is left to that buffer. Otherwise each buffer's
        // count bytes are read in order into an array of the summed size; for example, 512 and 300
        // bytes land at offsets 0 and 512.
        if (buffers.size() == 1) {
            return buffers.get(0).toByteArray();
        }
        byte []data = new byte[size];
        int currentOffset = 0;
        for(FastByteArrayInputStream buffer : buffers) {
            buffer.read(data, currentOffset, buffer.count());
            currentOffset += buffer.count();
        }
        return data;
    }
}
