package com.evvirex.mdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirex.epm.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Mobile data collectors of an enterprise EPM (the shipped GR settings) through DCGatewayServlet.
 */
public class MobileGatewayTest {
    private static TestServer server;
    private static File data;

    @BeforeClass
    public static void start() throws Exception {
        // tuples and attribute reports are published as they come
        server = new TestServer("[evvirex.epm]\ntuplesMsgChuckSize = int:0\nstaticReportMsgChuckSize = int:1");
        appendGr("[evvirex.restUrls.management]\ninternalUrl = string:http://127.0.0.1:" + server.httpPort);
        // EPM services serve a copy of their data folder (a test publishes a change of it)
        data = new File(server.dir, "data");
        FileUtils.copyDirectory(new File("stubs/data/epmservices"), data);
        appendGr("[evvirex.epmservices.standin]\ndataFolder = string:" + data);
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static void appendGr(String lines) throws IOException {
        Files.write(server.grFile.toPath(), ("\n" + lines + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    /** Keep-alives until an answer carries a configuration; returns it. */
    static JsonNode awaitConfiguration(MobileAppClient app) throws Exception {
        JsonNode[] configuration = new JsonNode[1];
        assertTrue(TestServer.waitFor(10000, () -> {
            configuration[0] = app.send("KeepAlive").get("Configuration");
            return configuration[0] != null;
        }));
        return configuration[0];
    }

    @Test
    public void handshakeRequestThenConfigurationOnceRegistered() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d1", "iOS_1.1");
        JsonNode first = app.send("KeepAlive");
        assertTrue(first.has("SendHandshakeAttributes"));
        // the configuration follows the device's registration (in the first answer when that was quick)
        JsonNode configuration = awaitConfiguration(app);
        assertEquals("Active", configuration.path("Operational").path("Mode").asText());
        assertEquals("15", configuration.path("General").path("KeepAliveInterval").asText());
        assertTrue(server.recorded("EpmServices", "NewMobileEPMessage$Request").toString().contains("device-d1"));
        // a collector holding the configuration's version gets no configuration again
        assertFalse(app.send("KeepAlive", "cfg_ver", configuration.path("cfg_ver").asText()).has("Configuration"));
    }
    @Test
    public void appEventsBecomeTupleAndHandshakeBecomesStaticData() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d2", "iOS_1.1");
        app.send("HandshakeAttributes", "attributes",
                "[{\"APPLICATION_NAME\":\"Mobile Generic Attributes\",\"APP_EVENT_TIMESTAMP\":1577872800000,\"APP_CONTEXT_MAP\":{\"8.2\":\"Smartphone\"}}]");
        awaitConfiguration(app);
        app.send("AppEvents", "events", "["
                + "{\"APPLICATION_NAME\":\"com.example.app\",\"APP_EVENT_TIMESTAMP\":1577872800000,\"APP_EVENT_NAME\":\"Login\",\"SDK_EVENT_PHASE\":\"Start\",\"APP_CONTEXT_MAP\":{\"SCREEN\":\"login-form\"}},"
                + "{\"APPLICATION_NAME\":\"com.example.app\",\"APP_EVENT_TIMESTAMP\":1577872801500,\"APP_EVENT_NAME\":\"Login\",\"SDK_EVENT_PHASE\":\"End\",\"APP_CONTEXT_MAP\":{}}]");
        assertTrue(TestServer.waitFor(10000, () -> server.recorded("RawData", "TuplesMessage").toString().contains("login-form")));
        assertTrue(TestServer.waitFor(10000, () -> server.recorded("StaticData", "StaticAttributesReportMessage").toString().contains("Smartphone")));
    }

    @Test
    public void badAccountKeyGetsDisabledConfiguration() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d3", "iOS_1.1");
        JsonNode configuration = app.send("KeepAlive", "account", "no-such-account").get("Configuration");
        assertEquals("0", configuration.path("cfg_ver").asText());
        assertEquals("Disabled", configuration.path("Operational").path("Mode").asText());
    }

    @Test
    public void unknownCrashIsAskedForAndItsDumpRecorded() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d4", "iOS_1.1");
        assertEquals("[\"c1\",\"c2\"]", app.send("KeepAlive", "crash-hashes", "[\"c1\",\"c2\"]").path("SendCrash").path("crash-hashes").toString());
        app.sendCrashDump("c1", "dump one".getBytes(StandardCharsets.UTF_8));
        assertTrue(server.recorded("CrashDump", "MobileCrashDumpMessage").toString().contains("\"crashKey\":\"c1\""));
        assertEquals("[\"c2\"]", app.send("KeepAlive", "crash-hashes", "c1,c2").path("SendCrash").path("crash-hashes").toString());
    }

    @Test
    public void logRequestReachesEveryAppOfTheDeviceAndTheUploadsAreSaved() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d5", "iOS_1.1");
        MobileAppClient other = new MobileAppClient(server.httpPort, "device-d5", "iOS_1.1");
        other.key.put("pkg_name", "com.example.other");
        awaitConfiguration(app);
        awaitConfiguration(other);
        String epId = null;
        for (String line : Files.readAllLines(new File(server.dir, "records/endpoint-ids.txt").toPath())) {
            if (line.endsWith("|device-d5")) {
                epId = line.substring(0, line.indexOf('\t'));
            }
        }
        server.drop("logs-d5", "{\"class\": \"com.evvirex.common.messages.control.AgentLogUploadMessage\","
                + " \"body\": {\"endpointID\": " + epId + ", \"correlationID\": \"corr-d5\"}}");
        for (MobileAppClient collector : new MobileAppClient[] {app, other}) {
            JsonNode[] sendLogs = new JsonNode[1];
            assertTrue(TestServer.waitFor(10000, () -> (sendLogs[0] = collector.send("KeepAlive").get("SendLogs")) != null));
            String answer = collector.upload(sendLogs[0].path("sendLogsURL").asText(), "zipped logs".getBytes(StandardCharsets.UTF_8));
            assertEquals("Number of bytes received11", answer.trim());
        }
        for (String packageName : new String[] {"com.example.app", "com.example.other"}) {
            assertTrue(TestServer.waitFor(10000, () -> server.recorded("EpmServices", "SaveAgentLogMessage").toString()
                    .matches(".*\"correlationId\":\"corr-d5\",\"packageName\":\"" + packageName + "\".*")));
        }
    }

    @Test
    public void generalSettingsChangeReachesTheNextAnswer() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d7", "iOS_1.1");
        app.key.put("pkg_name", "com.example.d7");
        String version = awaitConfiguration(app).path("cfg_ver").asText();
        appendGr("[evvirex.mobile.configuration.override.sdk1_1]\ngeneral_settings = bytes<<END\n<Accounts><Account id=\"0\"><DataCollectorPackages>"
                + "<Package name=\"com.example.d7\"><GeneralSettingsParameters><KeepAliveInterval>20</KeepAliveInterval>"
                + "</GeneralSettingsParameters></Package></DataCollectorPackages></Account></Accounts>\nEND");
        JsonNode[] configuration = new JsonNode[1];
        assertTrue(TestServer.waitFor(10000, () -> (configuration[0] = app.send("KeepAlive", "cfg_ver", version).get("Configuration")) != null));
        assertEquals("20", configuration[0].path("General").path("KeepAliveInterval").asText());

        // an account's own general settings reach it though the override XML names another account only
        appendGr("[evvirex.mobile.configuration.templates.sdk1_1]\ngeneral_settings = bytes<<END\n<Accounts>"
                + "<Account id=\"0\"><GeneralSettingsParameters><KeepAliveInterval>15</KeepAliveInterval></GeneralSettingsParameters></Account>"
                + "<Account id=\"1\"><GeneralSettingsParameters><KeepAliveInterval>30</KeepAliveInterval></GeneralSettingsParameters></Account>"
                + "</Accounts>\nEND\n[evvirex.mobile.configuration.override.sdk1_1]\ngeneral_settings = bytes<<END\n<Accounts><Account id=\"2\">"
                + "<DataCollectorPackages><Package name=\"\"><GeneralSettingsParameters/></Package></DataCollectorPackages></Account></Accounts>\nEND");
        MobileAppClient account1 = new MobileAppClient(server.httpPort, "device-d7a", "iOS_1.1");
        account1.key.put("account", "demo-account-key");
        assertTrue(TestServer.waitFor(10000, () -> "30".equals(account1.send("KeepAlive").path("Configuration").path("General").path("KeepAliveInterval").asText())));
    }

    @Test
    public void sameDeviceIdOfTwoAccountsGetsAnEndpointEach() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d8", "iOS_1.1");
        MobileAppClient other = new MobileAppClient(server.httpPort, "device-d8", "iOS_1.1");
        other.key.put("account", "demo-account-key");
        other.key.put("pkg_name", "com.example.other");
        awaitConfiguration(app);
        awaitConfiguration(other);
        String ids = FileUtils.readFileToString(new File(server.dir, "records/endpoint-ids.txt"), StandardCharsets.UTF_8);
        assertTrue(ids, ids.contains("mobile|0|device-d8") && ids.contains("mobile|1|device-d8"));
        // a log request for the first account's endpoint reaches its app only
        String epId = ids.replaceAll("(?s).*?(\\d+)\tmobile\\|0\\|device-d8\n.*", "$1");
        server.drop("logs-d8", "{\"class\": \"com.evvirex.common.messages.control.AgentLogUploadMessage\","
                + " \"body\": {\"endpointID\": " + epId + ", \"correlationID\": \"corr-d8\"}}");
        assertTrue(TestServer.waitFor(10000, () -> app.send("KeepAlive").has("SendLogs")));
        assertFalse(other.send("KeepAlive").has("SendLogs"));
    }

    @Test
    public void publishedMobileActivityReachesTheNextAnswer() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d7p", "iOS_1.1");
        String version = awaitConfiguration(app).path("cfg_ver").asText();
        // a second activity of the mobile monitor, on the app's Checkout events, in configuration version 2
        FileUtils.write(new File(data, "mobile/checkout.xml"), FileUtils.readFileToString(new File(data, "mobile/login.xml"),
                StandardCharsets.UTF_8).replace("Login", "Checkout"), StandardCharsets.UTF_8);
        File file = new File(data, "agent-configuration.txt");
        FileUtils.write(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8).replace("version 1", "version 2")
                .replace("attribute id=301 type=ActivityResponse", "attribute id=301 type=ActivityResponse\n"
                        + "activity id=32 name=Checkout xml=mobile/checkout.xml\nattribute id=302 type=ActivityResponse"), StandardCharsets.UTF_8);
        server.drop("publish-d7", "{\"class\": \"com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage\"}");
        JsonNode[] configuration = new JsonNode[1];
        assertTrue(TestServer.waitFor(10000, () -> (configuration[0] = app.send("KeepAlive", "cfg_ver", version).get("Configuration")) != null));
        assertTrue(configuration[0].path("Monitoring").path("EventFilters").path("INCLUDE_REPORTS").toString().contains("Checkout"));
    }
}
