package com.evvirex.vdi;

import com.evvirex.epm.LogCapture;
import com.evvirex.epm.TestServer;
import com.evvirex.vdi.standin.VCenterStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertTrue;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VCenterConnectionChangeTest {
    private static final LogCapture LOG = new LogCapture("com.evvirex.vdi.vcenter.dc.VCenterContext");
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.epm]\nrawDataReportingIntervalInSec = int:1\n"
                + "[evvirex.vdi.vCenter.connections.vc1]\nattributeCheckPeriodInSeconds = int:1\ncountersCheckPeriodInSeconds = int:2\n");
        server.start();
        server.drop("connect", "{\"class\": \"com.evvirex.common.messages.epmservices.VdiAgentConnectMessage\", \"body\": "
                + "{\"epId\": 5001, \"vdiIdentificationAttribute\": \"desk1\", \"reportingAgentConnectTimestamp\": 1}}");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * A changed connection in the GR file restarts the context; vCenter refuses the new password,
     * so it stops (no retry); the right password brings it back to monitoring.
     */
    @Test
    public void changedConnectionRestartsAndWrongPasswordStops() throws Exception {
        assertTrue(TestServer.waitFor(10000, () -> LOG.contains("setState():: MONITORING")));

        setPassword("wrong");
        assertTrue(TestServer.waitFor(10000, () -> LOG.contains("setState():: STOPPED")));
        assertTrue(LOG.contains("setState():: RESTART"));

        setPassword("secret");
        assertTrue(TestServer.waitFor(10000, () -> LOG.count("setState():: MONITORING") == 2));
    }

    /**
     * No vCenter at the new URL: the login is retried until one answers there; when it goes away
     * while monitoring, the attribute collection fails, the context restarts and retries in the same way;
     * putting the URL right in the GR file while the retries run brings back the guest's (desk1,
     * endpoint 5001) attributes and tuples.
     */
    @Test
    public void unreachableVCenterIsRetriedUntilItAnswers() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        int failures = LOG.count("failure in login");
        int monitoring = LOG.count("setState():: MONITORING");
        setConnection("url = string:http://127.0.0.1:" + port + "/sdk\nloginRetryIntervalInSeconds = int:1");
        assertTrue(TestServer.waitFor(10000, () -> LOG.count("failure in login") >= failures + 2));
        URL url = new URL("http://127.0.0.1:" + port + "/sdk");
        File inventory = new File("stubs/data/vcenter/inventory.txt");
        VCenterStandIn vCenter = new VCenterStandIn(url, inventory);
        assertTrue(TestServer.waitFor(10000, () -> LOG.count("setState():: MONITORING") == monitoring + 1));

        int restarts = LOG.count("setState():: RESTART");
        vCenter.stop();
        assertTrue(TestServer.waitFor(20000, () -> LOG.count("setState():: RESTART") > restarts));
        int retried = LOG.count("failure in login");
        assertTrue(TestServer.waitFor(10000, () -> LOG.count("failure in login") >= retried + 2));
        int attributes = guestRecords("StaticData", "StaticAttributesReportMessage", "endpointsData", "epId");
        int tuples = guestRecords("RawData", "TuplesMessage", "tuples", "physicalId");
        setConnection("url = string:http://127.0.0.1:" + server.vCenterPort + "/sdk");
        assertTrue(TestServer.waitFor(90000, () -> guestRecords("StaticData", "StaticAttributesReportMessage", "endpointsData", "epId") > attributes
                && guestRecords("RawData", "TuplesMessage", "tuples", "physicalId") > tuples));
    }

    /** How many items of the recorded messages belong to endpoint 5001. */
    private static int guestRecords(String destination, String type, String list, String idField) throws Exception {
        int count = 0;
        for (JsonNode message : server.recorded(destination, type)) {
            for (JsonNode item : message.path(list)) {
                count += item.path(idField).asInt() == 5001 ? 1 : 0;
            }
        }
        return count;
    }

    private static void setPassword(String password) throws Exception {
        setConnection("password = string:" + password);
    }

    private static void setConnection(String lines) throws Exception {
        Files.write(server.grFile.toPath(), ("[evvirex.vdi.vCenter.connections.vc1]\n" + lines + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }
}
