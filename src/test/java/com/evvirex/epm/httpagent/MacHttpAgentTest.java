package com.evvirex.epm.httpagent;

import com.evvirex.epm.TestServer;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static com.evvirex.epm.httpagent.HttpAgentClient.attributes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Clients playing Mac HTTP agents against one server; their data goes
 * through the Mac DA configured from the served agent configuration.
 */
public class MacHttpAgentTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.epm]\nrawDataReportingIntervalInSec = int:1\n");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static HttpAgentClient.Reply register(HttpAgentClient agent, String host) throws Exception {
        return agent.request("RegisterAgent", "agentVersion=Mac1.0",
                attributes(-1, "Integer", 1, 1, "String", host, 2, "String", "corp").getBytes(StandardCharsets.UTF_8), null);
    }

    private static HttpAgentClient registered(String host) throws Exception {
        HttpAgentClient agent = new HttpAgentClient(server.httpPort, "MacAgent");
        assertTrue(TestServer.waitFor(5000, () -> register(agent, host).text().contains("<Registration>")));
        String registration = register(agent, host).text();
        agent.epId = Integer.parseInt(registration.replaceAll(".*<EpId>(\\d+)</EpId>.*", "$1"));
        return agent;
    }

    private static byte[] json(String json) {
        return json.getBytes(StandardCharsets.UTF_8);
    }

    /** The Mac handshake attributes metadata, as it is in the GR. */
    @Test
    public void handshakeAttributes() throws Exception {
        HttpAgentClient.Reply reply = new HttpAgentClient(server.httpPort, "MacAgent").request("GetHandshakeAttributes", null, null, null);
        assertEquals(200, reply.status);
        assertTrue(reply.text().contains("<AttributesMetadata>") && !reply.text().contains("id=\"3\""));
    }

    /** Empty first reply, then the endpoint id and agent state in XML. */
    @Test
    public void registration() throws Exception {
        HttpAgentClient.Reply first = register(new HttpAgentClient(server.httpPort, "MacAgent"), "mac-c2");
        assertEquals(200, first.status);
        assertEquals(0, first.body.length);
        assertTrue(TestServer.waitFor(5000, () -> register(new HttpAgentClient(server.httpPort, "MacAgent"), "mac-c2").text()
                .matches("<Response><Registration><EpId>\\d+</EpId><AgentState>Active</AgentState></Registration></Response>")));
    }

    /** NewConfigurationExist, then the configuration body from GetConfiguration. */
    @Test
    public void configuration() throws Exception {
        HttpAgentClient agent = registered("mac-c3");
        assertTrue(TestServer.waitFor(5000, () -> agent.send("KeepAlive", null).text().contains("<NewConfigurationExist/>")));
        HttpAgentClient.Reply configuration = agent.send("GetConfiguration", null);
        assertEquals(200, configuration.status);
        assertTrue(configuration.text(), configuration.text().matches("<Response><Configuration configId=\"-?\\d+\"><Operational>\\s*"
                + "<AgentState>Active</AgentState>\\s*<LogLevel>Default</LogLevel></Operational></Configuration></Response>"));
    }

    /** The token of the Evvirex header comes back in the XML reply. */
    @Test
    public void tokenEcho() throws Exception {
        HttpAgentClient.Reply reply = new HttpAgentClient(server.httpPort, "MacAgent").request("KeepAlive", "epId=99", null, "t<42");
        assertEquals(200, reply.status);
        assertEquals("<Response><UnknownEpId/><ResponseToken>t&lt;42</ResponseToken></Response>", reply.text());
    }

    /** A Report and a Tuple of agent events through the Mac DA, recorded as StaticData and RawData. */
    @Test
    public void reportAndTupleThroughDa() throws Exception {
        HttpAgentClient agent = registered("mac-c5");
        long now = System.currentTimeMillis();
        assertEquals(200, agent.send("Report", json("[{\"APPLICATION_NAME\": \"Mobile Generic Attributes\", \"APP_EVENT_TIMESTAMP\": " + now
                + ", \"APP_CONTEXT_MAP\": {\"OS_VERSION\": \"14.2\"}}]")).status);
        assertEquals(200, agent.send("Tuple", json("[{\"APPLICATION_NAME\": \"com.example.macapp\", \"APP_EVENT_TIMESTAMP\": " + now
                + ", \"APP_EVENT_NAME\": \"Login\", \"APP_CONTEXT_MAP\": {}}]")).status);

        // the raw-data consumer first publishes a minute after the start
        assertTrue(TestServer.waitFor(90000, () -> agent.send("KeepAlive", null) != null
                && Pattern.compile("\"epId\":" + agent.epId + ",\"accountId\":0,\"endpointTypeDescriptor\":\\{[^}]*},\"attributeValues\":\\{[^}]*\"3101\":\"14.2\"")
                        .matcher(server.recorded("StaticData", "StaticAttributesReportMessage").toString()).find()
                && server.recorded("RawData", "TuplesMessage").toString().contains("{\"physicalId\":" + agent.epId + ",\"virtualId\":" + agent.epId
                        + ",\"applicationTypeId\":18,\"monitorId\":4,\"activityId\":41,\"accountId\":0,\"mobileOrHypervisor\":true,\"supportArc\":false,"
                        + "\"contextuals\":[],\"measurementSets\":[{\"timestamp\":" + now + ",\"measurements\":[{\"attributeId\":401,\"value\":0.0}]")));
    }
}
