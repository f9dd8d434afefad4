/* Stand-in for the platform's SequenceInputStream: reads several streams one after the other (written from its callers). */
package com.evvirex.system.common.utils.io;

import java.io.InputStream;
import java.util.Enumeration;

public class SequenceInputStream extends java.io.SequenceInputStream {

    public SequenceInputStream(Enumeration<? extends InputStream> streams) {
        super(streams);
    }
}
