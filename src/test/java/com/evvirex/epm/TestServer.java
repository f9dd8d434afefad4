package com.evvirex.epm;

import com.evvirex.system.platforminvoker.PlatformLauncher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the EPM server the way the platform does, with the shipped GR file moved to free ports and
 * to a folder of the test's own, and reads what the EPM-services stand-in recorded.
 */
public class TestServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    public final File dir;
    public final int tcpPort;
    public final int sslPort;
    public final int httpPort;
    public final int vCenterPort;
    public final File grFile;
    public EndpointManager epm;

    public TestServer(String extraGrLines) throws IOException {
        dir = Files.createTempDirectory("epm-test").toFile();
        tcpPort = freePort();
        sslPort = freePort();
        httpPort = freePort();
        vCenterPort = freePort();
        String gr = new String(Files.readAllBytes(new File("stubs/data/epm-gr.txt").toPath()), StandardCharsets.UTF_8)
                .replace("TCP:7000", "TCP:" + tcpPort)
                .replace("SSL:7001", "SSL:" + sslPort)
                .replace("http.port = int:7080", "http.port = int:" + httpPort)
                .replace("127.0.0.1:7443", "127.0.0.1:" + vCenterPort)
                .replace("string:target/epmservices", "string:" + dir.getAbsolutePath());
        grFile = new File(dir, "gr.txt");
        Files.write(grFile.toPath(), (gr + "\n" + extraGrLines + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public EndpointManager start() throws Exception {
        epm = PlatformLauncher.start(grFile);
        return epm;
    }

    public void stop() {
        PlatformLauncher.stop();
    }

    /** Drops a message for the EPM into the stand-in's inbox. */
    public void drop(String name, String json) throws IOException {
        File inbox = new File(dir, "inbox");
        inbox.mkdirs();
        File tmp = new File(inbox, name + ".tmp");
        Files.write(tmp.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(inbox, name + ".json").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** The messages of one type recorded for a destination (EpmServices, RawData, StaticData, ...). */
    public List<JsonNode> recorded(String destination, String type) throws IOException {
        List<JsonNode> found = new ArrayList<>();
        File file = new File(dir, "records/" + destination + ".jsonl");
        if (!file.exists()) {
            return found;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            JsonNode node = JSON.readTree(line);
            if (node.get("type").asText().endsWith(type)) {
                found.add(node.get("message"));
            }
        }
        return found;
    }

    /** The last connectivity status recorded for an endpoint or path ("" before any). */
    public String connectivityStatus(int epId) throws IOException {
        String last = "";
        for (JsonNode message : recorded("EpmServices", "EpConnectivityStatusMessage")) {
            last = message.path("statuses").path(String.valueOf(epId)).asText(last);
        }
        return last;
    }

    public static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.call();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
