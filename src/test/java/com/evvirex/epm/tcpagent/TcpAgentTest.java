package com.evvirex.epm.tcpagent;

import com.evvirex.epm.TestServer;


import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A Windows agent over TCP against the running server. The consumers
 * publish every second after their first run 60 s from the start; agents idle for 5 s are dropped at the
 * next minute's timer.
 */
public class TcpAgentTest {
    private static TestServer server;
    private static File data;

    @BeforeClass
    public static void start() throws Exception {
        data = Files.createTempDirectory("epm-data").toFile();
        FileUtils.copyDirectory(new File("stubs/data/epmservices"), data);
        System.setProperty("epmservices.dataFolder", data.getPath());
        server = new TestServer("[evvirex.epm]\nconnectivityEventReportingIntervalInSec = int:1\nrawDataReportingIntervalInSec = int:1\n"
                + "[evvirex.agent.windowsagent]\ninactivityTimeInSecondsForDisconnect = int:5");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** I, C, V -> u, l, A with the endpoint id EPM services gave. */
    @Test
    public void handshakeGivesEndpointId() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            assertTrue(agent.handshake("8.0", "host-b1") > 1000);
        }
    }

    /** G -> g with the zipped config.xml and the enabled monitors; e -> connected; a new published configuration is sent again. */
    @Test
    public void configurationRequestGivesZippedConfig() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            agent.handshake("8.0", "host-b2");
            agent.send('G', new AgentClient.Body().i32(0));
            AgentClient.Frame g = agent.await('g');
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(g.lpBytes()));
            assertEquals("config.xml", zip.getNextEntry().getName());
            String config = new String(org.apache.commons.io.IOUtils.toByteArray(zip), StandardCharsets.UTF_8);
            assertTrue(config, config.contains("WebShop"));
            g.body.getInt();
            assertTrue(g.lpString().contains("<EnabledMonitors ids=\"1,2"));
            agent.send('e', new AgentClient.Body().lp("<ConfigurationErrors fatalErrorOccured=\"false\"/>"));

            File file = new File(data, "agent-configuration.txt");
            FileUtils.write(file, FileUtils.readFileToString(file, "UTF-8").replace("version 1", "version 2")
                    .replace("name=\"WebShop\"", "name=\"WebStore\""), "UTF-8");
            server.drop("publish", "{\"class\": \"com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage\"}");
            zip = new ZipInputStream(new ByteArrayInputStream(agent.await('g').lpBytes()));
            zip.getNextEntry();
            config = new String(org.apache.commons.io.IOUtils.toByteArray(zip), StandardCharsets.UTF_8);
            assertTrue(config, config.contains("WebStore"));
        }
    }

    /** A report R and a tuple T -> StaticData and RawData records holding their values. */
    @Test
    public void reportAndTupleArePublished() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b3");
            agent.send('R', report("Windows 10 Pro"));
            agent.send('T', tuple(epId, "text/login", 1.5f));

            assertTrue(agent.keepAliveUntil(() -> server.recorded("StaticData", "StaticAttributesReportMessage").toString().contains("Windows 10 Pro")));
            assertTrue(agent.keepAliveUntil(() -> server.recorded("RawData", "TuplesMessage").toString().contains("text/login")));
        }
    }

    /** A report and a tuple each in its own compressed block are both read. */
    @Test
    public void compressedReportAndTupleAreBothRead() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b3z");
            agent.sendCompressed('R', report("Windows Server 2019"));
            agent.sendCompressed('T', tuple(epId, "text/zipped", 2.5f));

            assertTrue(agent.keepAliveUntil(() -> server.recorded("StaticData", "StaticAttributesReportMessage").toString().contains("Windows Server 2019")));
            assertTrue(agent.keepAliveUntil(() -> server.recorded("RawData", "TuplesMessage").toString().contains("text/zipped")));
        }
    }

    /** A report of attribute 5, a string. */
    private static AgentClient.Body report(String value) {
        return new AgentClient.Body().block(new AgentClient.Body().i64(System.currentTimeMillis())
                .i32(5).i8(0).i8(3).block16(new AgentClient.Body().s16(value)));
    }

    /** A tuple of monitor 2, activity 21: this ContentType and ActivityResponse, Availability 1, no TCPConnectTime. */
    private static AgentClient.Body tuple(int epId, String contentType, float activityResponse) {
        AgentClient.Body tuple = new AgentClient.Body().i8(1).i8(0).i32(2).i8(1).i8(0).i32(21).i8(1).i8(3).s16(contentType)
                .block(new AgentClient.Body().i8(1).i8(1).i32(Float.floatToIntBits(activityResponse)).i8(1).i8(0).i32(1).i8(0));
        return new AgentClient.Body().block(new AgentClient.Body().i64(System.currentTimeMillis()).i32(epId)
                .block(new AgentClient.Body().i32(7).block(new AgentClient.Body().i8(10).block(tuple))));
    }

    /** Connect and disconnect -> EpConnectivityStatusMessage to EPM services. */
    @Test
    public void connectAndDisconnectAreRecorded() throws Exception {
        int epId;
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            epId = agent.connect("8.0", "host-b7");
            assertTrue(agent.keepAliveUntil(() -> server.connectivityStatus(epId).equals("Reporting")));
        }
        assertTrue(TestServer.waitFor(20000, () -> server.connectivityStatus(epId).equals("Disconnected")));
    }

    /** An agent silent past the idle time is disconnected and recorded Disconnected. */
    @Test
    public void silentAgentIsDisconnected() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.handshake("8.0", "host-b11");
            agent.setTimeout(90000);
            try {
                while (true) {
                    agent.receive();
                }
            } catch (EOFException closed) {
                assertTrue(TestServer.waitFor(20000, () -> server.connectivityStatus(epId).equals("Disconnected")));
            }
        }
    }

}
