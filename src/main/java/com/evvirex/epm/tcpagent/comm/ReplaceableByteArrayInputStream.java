/*
 * A ByteArrayInputStream whose backing array can be swapped, so a stream chained over it, such as
 * CompressionProtocol's inflater input, reads new data without being rebuilt.
 */
package com.evvirex.epm.tcpagent.comm;

import java.io.ByteArrayInputStream;

public class ReplaceableByteArrayInputStream extends ByteArrayInputStream {

	public ReplaceableByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	public ReplaceableByteArrayInputStream(byte[] buf, int offset, int length) {
		super(buf, offset, length);
	}

	public void replaceByteArry(byte[] buf){
		this.buf = buf;
		pos = 0;
		count = buf.length;
		mark = 0;
		reset();
	}
	
	public void replaceByteArry(byte[] buf, int offset, int length){
		this.buf = buf;
		pos = offset;
		count = Math.min(offset + length, buf.length);
		mark = offset;
		reset();
	}
}
