/*
 * Extracts the msgData body of an HTTP request into IncomingMessageData. GET requests take the
 * msgData parameter as UTF-8 bytes. Other methods read the multipart part named msgData and gunzip
 * it when its content type starts with application/gzip. Any failure, including an oversized
 * decompressed body, becomes ParserException.
 */
package com.evvirex.epm.httpagent.messages.incoming.parsers;

import com.evvirex.system.common.utils.io.FastByteArrayInputStream;
import com.evvirex.system.common.utils.io.OptimizedByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageParserBase {

    private static Logger LOG = LoggerFactory.getLogger(MessageParserBase.class);

    // Compressed msgData may expand to at most this many bytes (what the gateways keep of a part in memory)
    static final long MAX_DECOMPRESSED_SIZE = 1024 * 1024 * 10;

    protected IncomingMessageData extractMsgData(HttpServletRequest request) {
        // 512 is only the starting capacity of the output buffer, not a limit on the body.
        return extractMsgData(request, 512);
    }

    protected IncomingMessageData extractMsgData(HttpServletRequest request, int initialOutputStreamSize) {
        // Stays empty when no msgData parameter or part exists, which yields data of size 0 rather
        // than an error.
        List<FastByteArrayInputStream> msgDataBytes = Collections.EMPTY_LIST;
        try {
            if ("GET".equals(request.getMethod())) {
                String msgData = request.getParameter("msgData");
                if (null != msgData) {
                    msgDataBytes = Collections.singletonList(new FastByteArrayInputStream(msgData.getBytes("UTF-8")));
                }
            } else {
                Part msgDataPart = request.getPart("msgData");
                if (null != msgDataPart) {
                    InputStream inputStream = null;
                    try {
                        // Compression is decided by the part's declared content type alone; the
                        // bytes are not inspected.
                        boolean isCompressed = isCompressionEnabled(msgDataPart);
                        inputStream = msgDataPart.getInputStream();
                        if (isCompressed) {
                            // At trace level the compressed bytes are buffered once so their size
                            // can be logged. They are then replayed from memory into the GZIP
                            // stream, so the unlogged path is not needed.
                            if (LOG.isTraceEnabled()) {
                                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                                IOUtils.copy(inputStream, boas);
                                LOG.trace("msgData is compressed, compressed msg size is [{}]", boas.size());
                                inputStream = new ByteArrayInputStream(boas.toByteArray());
                            }
                            inputStream = new GZIPInputStream(inputStream);
                        }
                        // Only compressed bodies are capped, at 10 × 1024 × 1024 = 10,485,760
                        // decompressed bytes. Uncompressed parts get Long.MAX_VALUE, which no
                        // request reaches.
                        msgDataBytes = readMsgBytes(inputStream, initialOutputStreamSize, isCompressed ? MAX_DECOMPRESSED_SIZE : Long.MAX_VALUE);
                    } finally {
                        // Closing the outermost stream also closes the part stream it wraps;
                        // errors while closing are ignored.
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }
            // Also reached for GET requests and for requests without msgData, always with a list.
            return new IncomingMessageByteData(msgDataBytes);
        } catch (Exception e) {
            throw new ParserException("failed to parse msgData", e);
        }
    }

    private boolean isCompressionEnabled(Part part) {
        String contentType = part.getContentType();
        // A null content type means uncompressed. The prefix test also accepts a type followed by
        // parameters.
        return null != contentType && contentType.startsWith("application/gzip");
    }

    private List<FastByteArrayInputStream> readMsgBytes(InputStream inputStream, int initialOutputStreamSize, long maxSize) throws IOException {
        OptimizedByteArrayOutputStream fbaos = new OptimizedByteArrayOutputStream(initialOutputStreamSize);
        byte[] buffer = new byte[512];
        long size = 0;
        // Reads to end of stream in chunks of at most 512 bytes. The running total is checked
        // before each write, so with maxSize 1000 a chunk that brings the total to 1001 throws
        // before being stored.
        for(int n = 0; -1 != (n = inputStream.read(buffer));) {
            if ((size += n) > maxSize) {
                throw new IOException("msgData exceeds " + maxSize + " bytes");
            }
            fbaos.write(buffer, 0, n);
        }
        // The collected bytes come back as a list of byte-array streams, which
        // IncomingMessageByteData later sums and concatenates.
        return fbaos.toByteArrayInputStreams();
    }
}
