package com.evvirex.mdg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays one mobile application's data collector against DCGatewayServlet: form posts of its requests,
 * answers read as JSON ({"instructions": {...}}).
 */
public class MobileAppClient {
    private static final ObjectMapper JSON = new ObjectMapper();

    public final String gatewayUrl;
    public final Map<String, String> key = new LinkedHashMap<>();
    public int status;

    public MobileAppClient(int httpPort, String deviceId, String capability) {
        gatewayUrl = "http://127.0.0.1:" + httpPort + "/DCGatewayServlet";
        key.put("device_id", deviceId);
        key.put("pkg_name", "com.example.app");
        key.put("pkg_ver", "1.0");
        key.put("capability_ver", capability);
    }

    /** Posts a request of the type with the key and the extra name/value pairs; returns the instructions. */
    public JsonNode send(String msgType, String... extra) throws IOException {
        Map<String, String> params = new LinkedHashMap<>(key);
        params.put("msg_type", msgType);
        for (int i = 0; i < extra.length; i += 2) {
            params.put(extra[i], extra[i + 1]);
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return post(gatewayUrl, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8)).path("instructions");
    }

    /** Posts a CrashDump request: the key fields and crash_hash as form fields, the dump as the part crash-dump. */
    public JsonNode sendCrashDump(String crashHash, byte[] dump) throws IOException {
        String boundary = "----mobile-app-client";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = new LinkedHashMap<>(key);
        params.put("msg_type", "CrashDump");
        params.put("crash_hash", crashHash);
        for (Map.Entry<String, String> p : params.entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey() + "\"\r\n\r\n"
                    + p.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"crash-dump\"; filename=\"crash.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(dump);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return post(gatewayUrl, "multipart/form-data; boundary=" + boundary, body.toByteArray()).path("instructions");
    }

    /** Posts raw bytes to a URL relative to the gateway's (as a SendLogs URL is); returns the answer text. */
    public String upload(String relativeUrl, byte[] bytes) throws IOException {
        HttpURLConnection c = open(new URL(new URL(gatewayUrl), relativeUrl).toString(), "application/zip", bytes);
        try (InputStream in = c.getInputStream()) {
            status = c.getResponseCode();
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private JsonNode post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = open(url, contentType, body);
        status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            String text = IOUtils.toString(in, StandardCharsets.UTF_8);
            if (status != 200) {
                throw new IOException("HTTP " + status + ": " + text);
            }
            return JSON.readTree(text);
        }
    }

    private static HttpURLConnection open(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }
}
