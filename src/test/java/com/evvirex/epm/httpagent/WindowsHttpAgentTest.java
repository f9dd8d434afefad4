package com.evvirex.epm.httpagent;

import com.evvirex.epm.LogCapture;
import com.evvirex.epm.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.evvirex.epm.httpagent.HttpAgentClient.attributes;
import static com.evvirex.epm.httpagent.HttpAgentClient.windowsMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Clients playing Windows HTTP agents (version 8.0) against one server.
 */
public class WindowsHttpAgentTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.epm]\nconnectivityEventReportingIntervalInSec = int:1\nrawDataReportingIntervalInSec = int:1\n"
                + "[evvirex.agent.httpagent]\ninactivityTimeInSecondsForDisconnect = int:4\n"
                + "monitorIntervalInSecondsForDisconnectedAgents = int:1\n");
        Files.write(server.grFile.toPath(), ("[evvirex.restUrls.management]\ninternalUrl = string:http://127.0.0.1:" + server.httpPort + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        System.setProperty("epm.fileupload.dir", server.dir.getAbsolutePath() + "/uploads");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static HttpAgentClient.Reply register(HttpAgentClient agent, String host) throws Exception {
        return agent.request("RegisterAgent", "agentVersion=8.0",
                windowsMessage(86, attributes(-1, "Integer", 1, 1, "String", host, 2, "String", "corp"), ""), null);
    }

    /** Registers until the Registration frame comes, then takes its endpoint id. */
    private static HttpAgentClient registered(String host) throws Exception {
        HttpAgentClient agent = new HttpAgentClient(server.httpPort, "Httpagent");
        assertTrue(TestServer.waitFor(5000, () -> register(agent, host).frame(65) != null));
        agent.epId = register(agent, host).frame(65).getInt();
        return agent;
    }

    /** Keeps alive until told of a new configuration, then gets it and keeps its ids. */
    private static ByteBuffer configured(HttpAgentClient agent) throws Exception {
        assertTrue(TestServer.waitFor(5000, () -> agent.send("KeepAlive", null).frame(106) != null));
        ByteBuffer configuration = agent.send("GetConfiguration", null).frame(103);
        byte[] zip = new byte[configuration.getInt()];
        configuration.get(zip);
        agent.configId = configuration.getInt();
        configuration.get(new byte[configuration.getInt()]);
        agent.enabledMonitorsConfigId = configuration.getInt();
        configuration.position(1);
        return configuration;
    }

    /** The handshake attributes metadata of the GR in frame 108. */
    @Test
    public void handshakeAttributes() throws Exception {
        ByteBuffer frame = new HttpAgentClient(server.httpPort, "Httpagent").request("GetHandshakeAttributes", null, null, null).frame(108);
        byte[] metadata = new byte[frame.getInt()];
        frame.get(metadata);
        assertTrue(new String(metadata, StandardCharsets.UTF_8).contains("<Attribute id=\"-1\" type=\"Integer\"/>"));
    }

    /** The first registration is answered empty, a later one with the endpoint id from EPM services. */
    @Test
    public void registration() throws Exception {
        HttpAgentClient agent = new HttpAgentClient(server.httpPort, "Httpagent");
        HttpAgentClient.Reply first = register(agent, "host-c2");
        assertEquals(200, first.status);
        assertEquals(0, first.body.length);

        agent = registered("host-c2");
        assertTrue(agent.epId >= 1001);
        assertTrue(server.recorded("EpmServices", "GetEpIdRequest").toString().contains("host-c2"));
    }

    /** NewConfigurationExist, then the zipped config.xml with its ids; nothing new afterwards. */
    @Test
    public void configuration() throws Exception {
        HttpAgentClient agent = registered("host-c3");
        ByteBuffer configuration = configured(agent);
        byte[] zip = new byte[configuration.getInt()];
        configuration.get(zip);
        ZipEntry entry = new ZipInputStream(new ByteArrayInputStream(zip)).getNextEntry();
        assertEquals("config.xml", entry.getName());
        assertTrue(agent.configId != 0 && agent.enabledMonitorsConfigId != 0);
        assertEquals(0, agent.send("KeepAlive", null).body.length);
    }

    /** An attribute report and a tuple recorded as StaticData and RawData with their values. */
    @Test
    public void reportAndTuple() throws Exception {
        HttpAgentClient agent = registered("host-c4");
        configured(agent);
        long now = System.currentTimeMillis();
        // attribute 5, singular, int 42
        assertEquals(200, agent.send("Report", windowsMessage(82, 20, now, 5, (byte) 0, (byte) 0, (short) 4, 42)).status);
        // physical 1, virtual 1, application type HTTP (10): monitor 2, activity 21, ContentType "text/html",
        // measurements ActivityResponse 1.5, Availability 1 and no TCPConnectTime
        assertEquals(200, agent.send("Tuple", windowsMessage(84, 71, now, 1, 55, 1, 47, (byte) 10, 42, new byte[] { 1, 0 }, 2,
                new byte[] { 1, 0 }, 21, new byte[] { 1, 3 }, (short) 9, "text/html".getBytes(StandardCharsets.UTF_8), 13,
                new byte[] { 1, 1 }, 1.5f, new byte[] { 1, 1 }, 1f, new byte[] { 0 })).status);

        // the raw-data consumer first publishes a minute after the start
        assertTrue(TestServer.waitFor(90000, () -> agent.send("KeepAlive", null) != null
                && Pattern.compile("\"epId\":" + agent.epId + ",\"accountId\":0,\"endpointTypeDescriptor\":\\{[^}]*},\"attributeValues\":\\{[^}]*\"5\":\"42\"")
                        .matcher(server.recorded("StaticData", "StaticAttributesReportMessage").toString()).find()
                && server.recorded("RawData", "TuplesMessage").toString().contains("\"monitorId\":2,\"activityId\":21,\"accountId\":0,"
                        + "\"mobileOrHypervisor\":false,\"supportArc\":false,\"contextuals\":[{\"attributeId\":101,\"value\":\"text/html\"}],"
                        + "\"measurementSets\":[{\"timestamp\":9223372036854775807,\"measurements\":[{\"attributeId\":201,\"value\":1.5},"
                        + "{\"attributeId\":202,\"value\":1.0}]")));
    }

    /** RegisterSession answered with path and session ids once EPM services gave them; SessionDisconnect disconnects the path. */
    @Test
    public void sessions() throws Exception {
        HttpAgentClient agent = registered("host-c6");
        byte[] session = windowsMessage(75, 7, attributes(-3, "Integer", 2, -2, "String", "rdp", 1, "String", "Alice"));
        ByteBuffer[] answer = new ByteBuffer[1];
        assertTrue(TestServer.waitFor(5000, () -> (answer[0] = agent.send("RegisterSession", session).frame(107)) != null));
        assertEquals(7, answer[0].getInt());
        int pathId = answer[0].getInt();
        assertTrue(server.recorded("EpmServices", "GetSessionIdRequest").toString().contains("rdp"));

        assertEquals(200, agent.send("SessionDisconnect", windowsMessage(100, pathId)).status);
        assertTrue(TestServer.waitFor(5000, () -> server.recorded("EpmServices", "PathDisconnectedMessage$Request").toString()
                .contains("\"pathId\":" + pathId)));
    }

    /** A log request from EPM services reaches the agent in its next reply; its upload is stored and reported. */
    @Test
    public void logCollection() throws Exception {
        HttpAgentClient agent = registered("host-c7");
        server.drop("logs", "{\"class\": \"com.evvirex.common.messages.control.AgentLogUploadMessage\", \"body\": {\"endpointID\": " + agent.epId + "}}");
        assertTrue(TestServer.waitFor(5000, () -> {
            ByteBuffer command = agent.send("KeepAlive", null).frame(68);
            return command != null && command.getInt() == 7 && command.get() == 'S';
        }));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("agent.log"));
            out.write("started".getBytes(StandardCharsets.UTF_8));
        }
        byte[] logs = zip.toByteArray();
        assertEquals(200, agent.send("LogUpload", windowsMessage(112, 1, 1, (long) logs.length, (long) logs.length, logs.length, logs)).status);
        assertTrue(TestServer.waitFor(5000, () -> !server.recorded("EpmServices", "SaveAgentLogMessage").isEmpty()));
    }

    /** Registering again with another agent version asks EPM services again and gets the endpoint id back. */
    @Test
    public void reRegistrationWithNewVersion() throws Exception {
        HttpAgentClient agent = registered("host-c2v");
        byte[] values = windowsMessage(86, attributes(-1, "Integer", 1, 1, "String", "host-c2v", 2, "String", "corp"), "");
        assertTrue(TestServer.waitFor(5000, () -> {
            ByteBuffer registration = agent.request("RegisterAgent", "agentVersion=7.1", values, null).frame(65);
            return registration != null && registration.getInt() == agent.epId;
        }));
        assertEquals(2, server.recorded("EpmServices", "GetEpIdRequest").stream().filter(r -> r.toString().contains("host-c2v")).count());
    }

    /** The strings of the command frame (68) in the agent's next reply, "" without one. */
    private static String command(HttpAgentClient agent) throws Exception {
        ByteBuffer frame = agent.send("KeepAlive", null).frame(68);
        StringBuilder command = new StringBuilder();
        while (frame != null && frame.hasRemaining()) {
            byte[] text = new byte[frame.getInt()];
            frame.get(text);
            command.append(new String(text, StandardCharsets.UTF_8));
        }
        return command.toString();
    }

    /** Files list and files upload requests from EPM services reach the agent in its next replies. */
    @Test
    public void filesCommands() throws Exception {
        HttpAgentClient agent = registered("host-c7f");
        server.drop("list", "{\"class\": \"com.evvirex.common.messages.control.AgentListFilesMessage\", \"body\": {\"endpointID\": " + agent.epId + "}}");
        assertTrue(TestServer.waitFor(5000, () -> command(agent).equals("ListFiles")));
        server.drop("upload", "{\"class\": \"com.evvirex.common.messages.control.AgentUploadFilesMessage\", \"body\": {\"endpointID\": "
                + agent.epId + ", \"filesList\": {\"files\": [\"C:/agent.log\"]}}}");
        assertTrue(TestServer.waitFor(5000, () -> command(agent).equals("UploadFiles{\"files\":[\"C:/agent.log\"]}")));
    }

    /** The token of the Evvirex header comes back in frame 109. */
    @Test
    public void tokenEcho() throws Exception {
        ByteBuffer frame = new HttpAgentClient(server.httpPort, "Httpagent").request("KeepAlive", "epId=99", null, "t-42").frame(109);
        byte[] token = new byte[frame.getInt()];
        frame.get(token);
        assertEquals("t-42", new String(token, StandardCharsets.UTF_8));
    }

    /** ConfigurationStatus and AgentDown are taken in and logged; entering Active is reported as Reporting. */
    @Test
    public void configurationStatusAgentDownAndStateNotice() throws Exception {
        LogCapture log = new LogCapture("com.evvirex.epm.httpagent.fsm");
        HttpAgentClient agent = registered("host-c8s");
        String status = "<ConfigurationStatus fatalErrorOccured=\"true\"><Error>monitor 2</Error></ConfigurationStatus>";
        assertEquals(200, agent.send("ConfigurationStatus", windowsMessage(101, status)).status);
        assertTrue(log.contains("ConfigurationStatus send from agent:[" + status + "]"));
        assertEquals(200, agent.send("AgentDown", null).status);
        assertTrue(log.contains("Got Agent Down Message for Http Agent"));
        // the connectivity consumer first publishes a minute after the start
        assertTrue(TestServer.waitFor(90000, () -> agent.send("KeepAlive", null).frame(105) == null
                && server.connectivityStatus(agent.epId).equals("Reporting")));
    }

    /** A silent agent is evicted and reported Disconnected; a bad account key gets 403; an unknown endpoint UnknownEpID. */
    @Test
    public void evictionAndRejections() throws Exception {
        HttpAgentClient agent = registered("host-c8");
        // the connectivity consumer first publishes a minute after the start
        assertTrue(TestServer.waitFor(90000, () -> server.connectivityStatus(agent.epId).equals("Disconnected")));
        assertNotNull(agent.send("KeepAlive", null).frame(105));

        assertEquals(403, agent.request("KeepAlive", "account=no-such-key&epId=" + agent.epId, null, null).status);
        assertNotNull(new HttpAgentClient(server.httpPort, "Httpagent").request("KeepAlive", "epId=99", null, null).frame(105));
    }
}
