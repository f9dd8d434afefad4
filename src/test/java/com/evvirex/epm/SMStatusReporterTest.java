package com.evvirex.epm;

import com.evvirex.system.platforminvoker.Component;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SMStatusReporterTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer("");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The periodic status report (first one 60 s after start) says RUNNING with the statistics
     * reporters' text; a STOPPED report from EPM services forces STOPPED.
     */
    @Test
    public void reportsStatusAndObeysStopFromEpmServices() throws Exception {
        assertTrue(TestServer.waitFor(90000, () -> {
            for (JsonNode report : server.recorded("EpmServices", "StatusReport")) {
                if (report.path("status").asText().equals("RUNNING")
                        && report.path("additionalInfo").asText().contains("TcpAgentContext BreakDown================\nTotal Number of TCP Agents:[0]")) {
                    return true;
                }
            }
            return false;
        }));
        assertEquals(Component.Status.RUNNING, server.epm.getStatus());

        server.drop("stop", "{\"class\": \"com.evvirex.common.messages.sm.StatusReport\", \"body\": {\"status\": \"STOPPED\"}}");

        assertTrue(TestServer.waitFor(10000, () -> server.epm.getStatus() == Component.Status.STOPPED));
    }
}
