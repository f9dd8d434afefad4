package com.evvirex.epm;

import com.evvirex.system.platforminvoker.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    /** A2: status reports reach EPM services; a STOPPED report from them forces STOPPED. */
    @Test
    public void reportsStatusAndObeysStopFromEpmServices() throws Exception {
        assertFalse(server.recorded("EpmServices", "StatusReport").isEmpty());
        assertEquals(Component.Status.RUNNING, server.epm.getStatus());

        server.drop("stop", "{\"class\": \"com.evvirex.common.messages.sm.StatusReport\", \"body\": {\"status\": \"STOPPED\"}}");

        assertTrue(TestServer.waitFor(10000, () -> server.epm.getStatus() == Component.Status.STOPPED));
    }
}
