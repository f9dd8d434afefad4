package com.evvirex.vdi;

import com.evvirex.epm.LogCapture;
import com.evvirex.epm.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * vCenter monitoring from the README start: the vCenter stand-in serves a copy of
 * stubs/data/vcenter/inventory.txt (host esx1, VMs desk1 and desk2); the agent of desk1 (endpoint 5001)
 * is connected. The raw data is published 60 s after the start, then every second. EPM services serve a
 * copy of their data folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VCenterMonitoringTest {
    private static final LogCapture LOG = new LogCapture("com.evvirex.vdi.vcenter.dc.VCenterContext");
    private static TestServer server;
    private static File data;
    private static File inventory;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.epm]\nrawDataReportingIntervalInSec = int:1\n"
                + "[evvirex.vdi.vCenter.connections.vc1]\nattributeCheckPeriodInSeconds = int:1\ncountersCheckPeriodInSeconds = int:2\n");
        data = new File(server.dir, "data");
        FileUtils.copyDirectory(new File("stubs/data/epmservices"), data);
        inventory = new File(server.dir, "inventory.txt");
        FileUtils.copyFile(new File("stubs/data/vcenter/inventory.txt"), inventory);
        Files.write(server.grFile.toPath(), ("[evvirex.epmservices.standin]\ndataFolder = string:" + data + "\n"
                + "[evvirex.vdi.vCenterStandIn]\ninventory = string:" + inventory + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        server.start();
        drop("connect", "VdiAgentConnectMessage", "\"epId\": 5001, \"vdiIdentificationAttribute\": \"desk1\", \"reportingAgentConnectTimestamp\": 1");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** VDI configuration, the GR connection, login, filters and collectors: the context monitors. */
    @Test
    public void test1ContextReachesMonitoring() throws Exception {
        assertTrue(TestServer.waitFor(10000, () -> LOG.contains("setState():: MONITORING")));
    }

    /** The host's attributes under its new endpoint id; the connected guest's own and copied ones. */
    @Test
    public void test2HostAndGuestAttributesAreRecorded() throws Exception {
        int hostId = hostId("esx1.lab.local");
        assertTrue(TestServer.waitFor(90000, () -> attributes(hostId).toString().contains("\"14\":\"esx1.lab.local\"")));
        assertTrue(attributes(hostId).toString().contains("\"16\":\"Intel(R) Xeon(R) E5-2680\""));
        assertTrue(TestServer.waitFor(10000, () -> attributes(5001).toString().contains("\"17\":\"10.0.0.21\"")));
        assertTrue(attributes(5001).toString().contains("\"15\":\"esx1.lab.local\""));
    }

    /** The counters as tuples, the average of the last 3 samples, percent divided by 100. */
    @Test
    public void test3CountersAreRecordedAsTuples() throws Exception {
        int hostId = hostId("esx1.lab.local");
        assertTrue(TestServer.waitFor(90000, () -> measurements(hostId, 901).contains(40.0) && measurements(5001, 902).contains(25.0)));
        // desk2 has no connected agent: its samples (5.0) are not collected
        assertEquals(Collections.singleton(25.0), new HashSet<>(measurements(null, 902)));
    }

    /** A disconnect drops the guest, a connect brings it back with its attributes. */
    @Test
    public void test4DisconnectDropsGuestAndConnectBringsItBack() throws Exception {
        assertTrue(TestServer.waitFor(90000, () -> hostCopies() == 1));
        drop("disconnect", "VdiAgentDisconnectMessage", "\"epIds\": [5001], \"reportingAgentDisconnectTimestamp\": " + System.currentTimeMillis());
        assertTrue(TestServer.waitFor(10000, () -> LOG.contains("removing it from filter")));
        Thread.sleep(3000);
        assertEquals(1, hostCopies());
        drop("reconnect", "VdiAgentConnectMessage", "\"epId\": 5001, \"vdiIdentificationAttribute\": \"desk1\", \"reportingAgentConnectTimestamp\": "
                + System.currentTimeMillis());
        // a new guest context gets the host's attributes again
        assertTrue(TestServer.waitFor(15000, () -> hostCopies() == 2));
    }

    /** The health check finds the context's collecting tasks healthy. */
    @Test
    public void test5HealthCheckRuns() throws Exception {
        assertTrue(TestServer.waitFor(90000, () -> LOG.contains("counterCollectorTaskTaskHealthy [true]")));
    }

    /** A newer agent configuration (the host counter's maximum instead of its average) restarts the context. */
    @Test
    public void test6NewAgentConfigurationReconfiguresContext() throws Exception {
        int hostId = hostId("esx1.lab.local");
        File file = new File(data, "agent-configuration.txt");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("version 1", "version 2")
                .replaceFirst("aggregation='average'", "aggregation='average' overrideAggregation='maximum'");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        drop("publish", "PublishNewAgentConfigurationMessage", "");
        assertTrue(TestServer.waitFor(10000, () -> LOG.contains("setState():: RESTART")));
        assertTrue(TestServer.waitFor(30000, () -> measurements(hostId, 901).contains(50.0)));
    }

    /**
     * The inventory copy edited while monitoring: esx1 renamed (for the host, and copied to desk1 on
     * it); a new host esx2, desk1 moved there and desk2 (followed as endpoint 5002) removed; desk2 then
     * gets nothing, not even esx1's next name.
     */
    @Test
    public void test7InventoryChangesReachTheEpm() throws Exception {
        int hostId = hostId("esx1.lab.local");
        drop("connect2", "VdiAgentConnectMessage", "\"epId\": 5002, \"vdiIdentificationAttribute\": \"desk2\", \"reportingAgentConnectTimestamp\": "
                + System.currentTimeMillis());
        assertTrue(TestServer.waitFor(15000, () -> attributes(5002).toString().contains("\"15\":\"esx1.lab.local\"")
                && measurements(5002, 902).contains(5.0)));
        editInventory("name=esx1.lab.local", "name=esx1a.lab.local");
        assertTrue(TestServer.waitFor(10000, () -> attributes(hostId).toString().contains("\"14\":\"esx1a.lab.local\"")
                && attributes(5001).toString().contains("\"15\":\"esx1a.lab.local\"")));

        editInventory("vm id=vm-21 host=host-10", "host id=host-11 container=domain-c7 name=esx2.lab.local summary.hardware.cpuModel=EPYC\n"
                + "vm id=vm-21 host=host-11", "vm id=vm-22", "# vm id=vm-22");
        int newHostId = hostId("esx2.lab.local");
        assertTrue(TestServer.waitFor(10000, () -> attributes(newHostId).toString().contains("\"14\":\"esx2.lab.local\"")
                && attributes(newHostId).toString().contains("\"16\":\"EPYC\"")));
        assertTrue(TestServer.waitFor(10000, () -> attributes(5001).toString().contains("\"15\":\"esx2.lab.local\"")));
        Thread.sleep(3000);
        int desk2Records = attributes(5002).size() + measurements(5002, 902).size();
        editInventory("name=esx1a.lab.local", "name=esx1b.lab.local");
        assertTrue(TestServer.waitFor(10000, () -> attributes(hostId).toString().contains("\"14\":\"esx1b.lab.local\"")));
        Thread.sleep(3000);
        assertEquals(desk2Records, attributes(5002).size() + measurements(5002, 902).size());
    }

    /** Replaces text in the inventory copy (pairs of old and new), written whole at once. */
    private static void editInventory(String... replacements) throws Exception {
        String text = new String(Files.readAllBytes(inventory.toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        File tmp = new File(server.dir, "inventory.tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), inventory.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    private static void drop(String name, String type, String body) throws Exception {
        server.drop(name, "{\"class\": \"com.evvirex.common.messages.epmservices." + type + "\", \"body\": {" + body + "}}");
    }

    /** The endpoint id EPM services gave a host. */
    private static int hostId(String hostName) throws Exception {
        File ids = new File(server.dir, "records/endpoint-ids.txt");
        assertTrue(TestServer.waitFor(20000, () -> ids.exists() && new String(Files.readAllBytes(ids.toPath()), StandardCharsets.UTF_8).contains("host|" + hostName + "\n")));
        for (String line : Files.readAllLines(ids.toPath())) {
            if (line.endsWith("host|" + hostName)) {
                return Integer.parseInt(line.substring(0, line.indexOf('\t')));
            }
        }
        throw new AssertionError("no endpoint id for the host");
    }

    /** Every attribute report recorded for an endpoint. */
    private static List<JsonNode> attributes(int epId) throws Exception {
        List<JsonNode> reports = new ArrayList<>();
        for (JsonNode message : server.recorded("StaticData", "StaticAttributesReportMessage")) {
            for (JsonNode endpoint : message.path("endpointsData")) {
                if (endpoint.path("epId").asInt() == epId) {
                    reports.add(endpoint.path("attributeValues"));
                }
            }
        }
        return reports;
    }

    private static int hostCopies() throws Exception {
        int count = 0;
        for (JsonNode attributes : attributes(5001)) {
            count += attributes.has("15") ? 1 : 0;
        }
        return count;
    }

    private static List<Double> measurements(Integer epId, int attributeId) throws Exception {
        List<Double> values = new ArrayList<>();
        for (JsonNode message : server.recorded("RawData", "TuplesMessage")) {
            for (JsonNode tuple : message.path("tuples")) {
                for (JsonNode set : tuple.path("measurementSets")) {
                    for (JsonNode measurement : set.path("measurements")) {
                        if ((epId == null || tuple.path("physicalId").asInt() == epId) && measurement.path("attributeId").asInt() == attributeId) {
                            values.add(measurement.path("value").asDouble());
                        }
                    }
                }
            }
        }
        return values;
    }
}
