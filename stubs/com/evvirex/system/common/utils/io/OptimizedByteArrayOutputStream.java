/* Stand-in for the platform's OptimizedByteArrayOutputStream: collects bytes in chunks that are never copied to grow (written from its callers). */
package com.evvirex.system.common.utils.io;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The first chunk has the initial size; each further chunk is as large as all before it.
 */
public class OptimizedByteArrayOutputStream extends OutputStream {

    private final List<byte[]> chunks = new ArrayList<byte[]>();
    private byte[] current;
    private int currentCount;
    private int total;

    public OptimizedByteArrayOutputStream(int initialSize) {
        current = new byte[Math.max(initialSize, 16)];
        chunks.add(current);
    }

    @Override
    public void write(int b) {
        if (currentCount == current.length) {
            nextChunk();
        }
        current[currentCount++] = (byte) b;
        total++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        while (len > 0) {
            if (currentCount == current.length) {
                nextChunk();
            }
            int n = Math.min(len, current.length - currentCount);
            System.arraycopy(b, off, current, currentCount, n);
            currentCount += n;
            total += n;
            off += n;
            len -= n;
        }
    }

    /**
     * One stream per chunk holding data, in write order.
     */
    public List<FastByteArrayInputStream> toByteArrayInputStreams() {
        List<FastByteArrayInputStream> streams = new ArrayList<FastByteArrayInputStream>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            byte[] chunk = chunks.get(i);
            int count = i == chunks.size() - 1 ? currentCount : chunk.length;
            if (count > 0) {
                streams.add(new FastByteArrayInputStream(chunk, count));
            }
        }
        return streams;
    }

    private void nextChunk() {
        current = new byte[total];
        currentCount = 0;
        chunks.add(current);
    }
}
