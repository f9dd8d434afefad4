package com.evvirex.epm.httpagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an HTTP agent: requests to /Httpagent/<Type> (Windows, binary frames) or /MacAgent/<Type>
 * (XML), the ids in the query string and the payload as the multipart part "msgData".
 */
public class HttpAgentClient {
    public final String base;
    public int epId;
    public int configId;
    public int enabledMonitorsConfigId;

    public HttpAgentClient(int httpPort, String agentPath) {
        base = "http://127.0.0.1:" + httpPort + "/" + agentPath + "/";
    }

    public static class Reply {
        public int status;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The Windows reply's frames, each starting with its opcode. */
        public List<ByteBuffer> frames() {
            List<ByteBuffer> frames = new ArrayList<>();
            ByteBuffer in = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
            while (in.remaining() >= 4) {
                byte[] frame = new byte[in.getInt()];
                in.get(frame);
                frames.add(ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN));
            }
            return frames;
        }

        public ByteBuffer frame(int opcode) {
            for (ByteBuffer frame : frames()) {
                if (frame.get(0) == opcode) {
                    frame.position(1);
                    return frame;
                }
            }
            return null;
        }
    }

    /** An endpoint request with this agent's ids. */
    public Reply send(String type, byte[] msgData) throws IOException {
        return request(type, "epId=" + epId + "&configId=" + configId + "&enabledMonitorsConfigId=" + enabledMonitorsConfigId, msgData, null);
    }

    /** GET without msgData, POST multipart with it. */
    public Reply request(String type, String query, byte[] msgData, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + type + (query == null ? "" : "?" + query)).openConnection();
        if (token != null) {
            c.setRequestProperty("Evvirex", token);
        }
        if (msgData != null) {
            String boundary = "b" + System.nanoTime();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"msgData\"; filename=\"msgData\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(msgData);
                out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = c.getResponseCode();
        try (InputStream in = reply.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    body.write(buffer, 0, n);
                }
            }
            reply.body = body.toByteArray();
        }
        return reply;
    }

    /**
     * Windows msgData: 4 bytes the server skips, the opcode, then the fields, little-endian; a String
     * is length-prefixed UTF-8, a byte[] is written as it is.
     */
    public static byte[] windowsMessage(int opcode, Object... fields) {
        ByteBuffer out = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0).put((byte) opcode);
        for (Object field : fields) {
            if (field instanceof Integer) {
                out.putInt((Integer) field);
            } else if (field instanceof Long) {
                out.putLong((Long) field);
            } else if (field instanceof Byte) {
                out.put((Byte) field);
            } else if (field instanceof Short) {
                out.putShort((Short) field);
            } else if (field instanceof Float) {
                out.putFloat((Float) field);
            } else if (field instanceof String) {
                byte[] text = ((String) field).getBytes(StandardCharsets.UTF_8);
                out.putInt(text.length).put(text);
            } else {
                out.put((byte[]) field);
            }
        }
        byte[] result = new byte[out.position()];
        out.flip();
        out.get(result);
        out.clear();
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(result.length - 4);
        return result;
    }

    /** Handshake attribute values: id, type, value triples. */
    public static String attributes(Object... idTypeValue) {
        StringBuilder xml = new StringBuilder("<AttributeValues>");
        for (int i = 0; i < idTypeValue.length; i += 3) {
            xml.append("<AttributeValue id=\"").append(idTypeValue[i]).append("\" type=\"").append(idTypeValue[i + 1])
                    .append("\" value=\"").append(idTypeValue[i + 2]).append("\"/>");
        }
        return xml.append("</AttributeValues>").toString();
    }
}
