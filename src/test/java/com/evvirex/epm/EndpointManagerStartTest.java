package com.evvirex.epm;

import com.evvirex.system.platforminvoker.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EndpointManagerStartTest {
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

    /** The platform starts the component; the TCP listener accepts agents; stop ends it. */
    @Test
    public void startsListensAndStops() throws Exception {
        assertEquals(Component.Status.RUNNING, server.epm.getStatus());
        try (Socket agent = new Socket("127.0.0.1", server.tcpPort)) {
            assertTrue(agent.isConnected());
        }
        assertTrue(server.epm.stop());
        assertEquals(Component.Status.STOPPED, server.epm.getStatus());
    }
}
