package com.evvirex.epm.tcpagent;

import com.evvirex.epm.AccountIdentificationService;
import com.evvirex.epm.LogCapture;
import com.evvirex.epm.TestServer;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A connected Windows agent's other messages, operator commands
 * and account keys against the running server. The consumers publish every second after their first run
 * 60 s from the start.
 */
public class TcpAgentCommandsTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.epm]\nconnectivityEventReportingIntervalInSec = int:1\n"
                + "unmonitoredUsersMsgReportingIntervalInSec = int:1\nagentEventLogMsgReportingIntervalInSec = int:1");
        String urls = "http://127.0.0.1:" + server.httpPort;
        Files.write(server.grFile.toPath(), ("[evvirex.restUrls.management]\ninternalUrl = string:" + urls + "\n[evvirex.restUrls.machine1]\n"
                + "externalUrl = string:" + urls + "\nexternalSecureUrl = string:https://127.0.0.1:1\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** U -> UnmonitoredUsersSet to UnmonitoredUsersQueue. */
    @Test
    public void unmonitoredUsersArePublished() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b4");
            agent.send('U', new AgentClient.Body().i32(0).lp("{\"epId\": " + epId + ", \"users\": [\"guest7\"]}"));
            assertTrue(agent.keepAliveUntil(() -> server.recorded("UnmonitoredUsersQueue", "UnmonitoredUsersSet").toString().contains("guest7")));
        }
    }

    /** E (opcode 69) -> OriginalAgentEventLogMessagesBulk to EventLogData; an L in the same chunk is logged too. */
    @Test
    public void agentEventLogIsPublished() throws Exception {
        LogCapture agentLog = new LogCapture("com.evvirex.epm.agentlog");
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            agent.connect("8.0", "host-b5");
            agent.sendTogether('E', new AgentClient.Body().i64(System.currentTimeMillis()).i32(5).i32(3).lp("disk-full").lp("C:"),
                    'L', new AgentClient.Body().lp("b5 log line"));
            assertTrue(agent.keepAliveUntil(() -> server.recorded("EventLogData", "OriginalAgentEventLogMessagesBulk").toString().contains("disk-full")));
            assertTrue(agentLog.contains("b5 log line"));
            agent.send('H', null);
            agent.await('h');
        }
    }

    /** K -> k with request, path and session ids; d -> the path recorded Disconnected. */
    @Test
    public void sessionOpensAndCloses() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            agent.connect("8.0", "host-b6");
            agent.send('K', new AgentClient.Body().i32(42).lp("<Values><AttributeValue id=\"-3\" value=\"alice\" type=\"String\"/>"
                    + "<AttributeValue id=\"-2\" value=\"3\" type=\"Integer\"/><AttributeValue id=\"4\" value=\"rdp\" type=\"String\"/></Values>"));
            AgentClient.Frame k = agent.await('k');
            assertEquals(42, k.body.getInt());
            int pathId = k.body.getInt();
            assertTrue(k.body.getInt() > 0);
            assertTrue(agent.keepAliveUntil(() -> server.connectivityStatus(pathId).equals("Reporting")));
            agent.send('d', new AgentClient.Body().i32(pathId));
            assertTrue(agent.keepAliveUntil(() -> server.connectivityStatus(pathId).equals("Disconnected")));
        }
    }

    /** Operator commands from the EPM-services inbox -> the matching D command or q. */
    @Test
    public void operatorCommandsReachTheAgent() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b8");
            String control = "com.evvirex.common.messages.control.";
            command(agent, "stop", control + "AgentStopMessage", "{\"endpointID\": " + epId + "}", "STOP");
            command(agent, "logconfig", control + "AgentLogConfigChangeMessage", "{\"endpointID\": " + epId + ", \"newLogConfig\": \"bGV2ZWw9OQ==\"}", "ChangeLogConfig");
            command(agent, "logupload", control + "AgentLogUploadMessage", "{\"endpointID\": " + epId + ", \"correlationID\": \"c1\"}", "SendLog");
            command(agent, "listfiles", control + "AgentListFilesMessage", "{\"endpointID\": " + epId + "}", "ListFiles");
            AgentClient.Frame upload = command(agent, "uploadfiles", control + "AgentUploadFilesMessage",
                    "{\"endpointID\": " + epId + ", \"filesList\": {\"files\": [\"C:/agent.log\"]}}", "UploadFiles");
            assertTrue(upload.lpString().contains("C:/agent.log"));
            server.drop("redirect", "{\"class\": \"" + control + "RedirectEndpointMessage\", \"body\": {\"fromCiid\": \"epm1\", \"endpointId\": " + epId + ", \"toEpmId\": 2}}");
            assertEquals(2, agent.await('q').body.getInt());
            agent.send('O', null);
            command(agent, "start", control + "AgentStartMessage", "{\"endpointID\": " + epId + "}", "START");
            command(agent, "shutdown", control + "AgentShutdownMessage", "{\"endpointID\": " + epId + "}", "PERMANENTSD");
        }
    }

    /** An endpoint redirected to EPM 2 gets q 2 when it identifies here again. */
    @Test
    public void redirectedEndpointIsRedirectedAtIdentification() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b1q");
            server.drop("redirect-b1", "{\"class\": \"com.evvirex.common.messages.control.RedirectEndpointMessage\","
                    + " \"body\": {\"fromCiid\": \"epm1\", \"endpointId\": " + epId + ", \"toEpmId\": 3}}");
            assertEquals(3, agent.await('q').body.getInt());
        }
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            agent.identify("8.0", "host-b1q");
            assertEquals(3, agent.await('q').body.getInt());
        }
    }

    /** p and b log uploads -> stored by the management file upload -> SaveAgentLogMessage with the stored path. */
    @Test
    public void logUploadsAreStored() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b9");
            agent.send('p', new AgentClient.Body().i32(1).i32(1).i64(4).i64(4).lp("PK\3\4".getBytes(StandardCharsets.ISO_8859_1)));
            agent.send('b', new AgentClient.Body().lp("tuples".getBytes(StandardCharsets.UTF_8)));
            assertTrue(agent.keepAliveUntil(() -> server.recorded("EpmServices", "SaveAgentLogMessage").size() == 2));
            for (JsonNode saved : server.recorded("EpmServices", "SaveAgentLogMessage")) {
                assertEquals(epId, saved.path("endpointId").asInt());
                assertTrue(new File(saved.path("logsFilesPath").asText()).isFile());
            }
        }
    }

    /** F, f, n -> EPM-services messages; L is logged; H -> h with the GR URLs; O -> back to comm-connected. */
    @Test
    public void agentRequestsAreServed() throws Exception {
        try (AgentClient agent = new AgentClient("127.0.0.1", server.tcpPort)) {
            int epId = agent.connect("8.0", "host-b10");
            agent.send('F', null);
            agent.send('f', null);
            agent.send('n', new AgentClient.Body().i32(0).lp("{\"files\": [\"C:/b10.log\"]}"));
            agent.send('L', new AgentClient.Body().lp("agent log line"));
            agent.send('H', null);
            AgentClient.Frame h = agent.await('h');
            assertEquals("https://127.0.0.1:1/agentupdates/", h.lpString());
            assertEquals("http://127.0.0.1:" + server.httpPort + "/agentupdates/", h.lpString());
            assertTrue(agent.keepAliveUntil(() -> server.recorded("EpmServices", "ChangeAgentOperationalParametersMessage").toString().contains("SelfDisabled")));
            assertTrue(server.recorded("EpmServices", "ChangeAgentOperationalParametersMessage").toString().contains("SelfStopped"));
            assertTrue(agent.keepAliveUntil(() -> server.recorded("EpmServices", "AgentFilesListMessage").toString().contains("C:/b10.log")));
            assertTrue(agent.keepAliveUntil(() -> server.connectivityStatus(epId).equals("Reporting")));
            agent.send('O', null);
            assertTrue(agent.keepAliveUntil(() -> server.connectivityStatus(epId).equals("Connected")));
        }
    }

    /** Account keys from EPM services at start; an AccountChangedMessage changes them. */
    @Test
    public void accountKeysFollowEpmServices() throws Exception {
        AccountIdentificationService accounts = ContextSingletonBeanFactoryLocator.getInstance().useBeanFactory("epmApplicationContext")
                .getFactory().getBean("accountIdentificationService", AccountIdentificationService.class);
        assertTrue(accounts.validateAccountKey("demo-account-key"));
        assertFalse(accounts.validateAccountKey("k7"));
        server.drop("account", "{\"class\": \"com.evvirex.common.messages.epmservices.AccountChangedMessage\", \"body\": {\"id\": 7, \"accountKey\": \"k7\", \"enabled\": true}}");
        assertTrue(TestServer.waitFor(10000, () -> accounts.validateAccountKey("k7")));
        assertEquals(7, accounts.getAccountId("k7"));
    }

    private static AgentClient.Frame command(AgentClient agent, String name, String type, String body, String expected) throws Exception {
        server.drop(name, "{\"class\": \"" + type + "\", \"body\": " + body + "}");
        AgentClient.Frame d = agent.await('D');
        assertEquals(expected, d.lpString());
        return d;
    }

}
