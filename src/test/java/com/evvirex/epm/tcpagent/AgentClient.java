package com.evvirex.epm.tcpagent;

import com.evvirex.epm.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.DeflaterOutputStream;

/**
 * Plays a Windows agent over the binary TCP protocol: little-endian length-prefixed frames; after the
 * version exchange every frame is wrapped uncompressed (flag 0).
 */
public class AgentClient implements AutoCloseable {
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private boolean wrap;

    public AgentClient(String host, int port) throws IOException {
        this(new Socket(host, port));
    }

    /** Over a socket of the caller's (plain or TLS). */
    public AgentClient(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(20000);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    /** A frame from the server: its opcode and a little-endian reader over its body. */
    public static class Frame {
        public final char op;
        public final ByteBuffer body;

        Frame(char op, ByteBuffer body) {
            this.op = op;
            this.body = body;
        }

        public String lpString() {
            byte[] b = new byte[body.getInt()];
            body.get(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        public byte[] lpBytes() {
            byte[] b = new byte[body.getInt()];
            body.get(b);
            return b;
        }
    }

    /** Body builder, little-endian. */
    public static class Body {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public Body i8(int v) {
            bytes.write(v);
            return this;
        }

        public Body i16(int v) {
            return i8(v).i8(v >> 8);
        }

        public Body i32(int v) {
            return i16(v).i16(v >> 16);
        }

        public Body i64(long v) {
            return i32((int) v).i32((int) (v >> 32));
        }

        public Body raw(byte[] b) {
            bytes.write(b, 0, b.length);
            return this;
        }

        public Body lp(byte[] b) {
            return i32(b.length).raw(b);
        }

        public Body lp(String s) {
            return lp(s.getBytes(StandardCharsets.UTF_8));
        }

        /** SString: LE16 length + UTF-8. */
        public Body s16(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            return i16(b.length).raw(b);
        }

        /** A block: LE32 count of the bytes that follow + those bytes. */
        public Body block(Body inner) {
            return lp(inner.bytes());
        }

        /** A block with a LE16 byte count. */
        public Body block16(Body inner) {
            return i16(inner.bytes().length).raw(inner.bytes());
        }

        public byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    public void send(char op, Body body) throws IOException {
        write(frame(op, body));
    }

    /** Two frames in one chunk (one wrapped block once wrapping is on). */
    public void sendTogether(char op, Body body, char op2, Body body2) throws IOException {
        write(new Body().raw(frame(op, body)).raw(frame(op2, body2)).bytes());
    }

    /** One frame in a deflate-compressed block: flag 1, the LE32 uncompressed length, then the zlib stream. */
    public void sendCompressed(char op, Body body) throws IOException {
        byte[] frame = frame(op, body);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
            deflater.write(frame);
        }
        out.write(new Body().i32(deflated.size() + 5).i8(1).i32(frame.length).raw(deflated.toByteArray()).bytes());
        out.flush();
    }

    private static byte[] frame(char op, Body body) {
        byte[] b = body == null ? new byte[0] : body.bytes();
        return new Body().i32(b.length + 1).i8(op).raw(b).bytes();
    }

    private void write(byte[] frames) throws IOException {
        out.write(wrap ? new Body().i32(frames.length + 1).i8(0).raw(frames).bytes() : frames);
        out.flush();
    }

    public Frame receive() throws IOException {
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] b = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(b);
        return new Frame((char) b[0], ByteBuffer.wrap(b, 1, b.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN));
    }

    /** Reads frames until one with this opcode comes. */
    /** Waits up to 90 s for the condition, sending keepalives meanwhile. */
    public boolean keepAliveUntil(Callable<Boolean> condition) throws Exception {
        return TestServer.waitFor(90000, () -> {
            send('M', null);
            return condition.call();
        });
    }

    public Frame await(char op) throws IOException {
        Frame frame;
        do {
            frame = receive();
        } while (frame.op != op);
        return frame;
    }

    /**
     * Version, no challenges, the attribute values (-1 endpoint type 1, and 1, 2, 3 from the shipped
     * GR's identifying and SM attributes) up to 'A'; returns the endpoint id.
     */
    public int handshake(String version, String host) throws IOException {
        identify(version, host);
        return await('A').body.getInt();
    }

    /** The handshake up to the attribute values, without waiting for the answer. */
    public void identify(String version, String host) throws IOException {
        send('I', new Body().raw(version.getBytes(StandardCharsets.UTF_8)));
        await('I');
        wrap = true;
        send('C', new Body().i8(0));
        await('C');
        send('V', new Body().lp("<Values>" + value(-1, "1", "Integer") + value(1, host, "String")
                + value(2, "dom", "String") + value(3, "sm1", "String") + "</Values>").lp("<Blacklist/>"));
    }

    /** The handshake, then G -> g and e: the agent is connected; returns the endpoint id. */
    public int connect(String version, String host) throws IOException {
        int epId = handshake(version, host);
        send('G', new Body().i32(0));
        await('g');
        send('e', new Body().lp("<ConfigurationErrors fatalErrorOccured=\"false\"/>"));
        return epId;
    }

    private static String value(int id, String value, String type) {
        return "<AttributeValue id=\"" + id + "\" value=\"" + value + "\" type=\"" + type + "\"/>";
    }

    public void setTimeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
