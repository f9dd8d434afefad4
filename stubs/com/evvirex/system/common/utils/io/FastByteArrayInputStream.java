/* Stand-in for the platform's FastByteArrayInputStream: an unsynchronized stream over a byte array (written from its callers). */
package com.evvirex.system.common.utils.io;

import java.io.InputStream;
import java.util.Arrays;

public class FastByteArrayInputStream extends InputStream {

    private final byte[] buf;
    private final int count;
    private int pos;

    public FastByteArrayInputStream(byte[] buf) {
        this(buf, buf.length);
    }

    FastByteArrayInputStream(byte[] buf, int count) {
        this.buf = buf;
        this.count = count;
    }

    /**
     * The number of bytes the stream holds, whatever has been read.
     */
    public int count() {
        return count;
    }

    /**
     * All the bytes the stream holds; the array itself when it holds exactly them.
     */
    public byte[] toByteArray() {
        return count == buf.length ? buf : Arrays.copyOf(buf, count);
    }

    @Override
    public int read() {
        return pos < count ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) {
        if (pos >= count) {
            return len == 0 ? 0 : -1;
        }
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public long skip(long n) {
        long skipped = Math.max(0, Math.min(n, count - pos));
        pos += (int) skipped;
        return skipped;
    }

    @Override
    public int available() {
        return count - pos;
    }
}
