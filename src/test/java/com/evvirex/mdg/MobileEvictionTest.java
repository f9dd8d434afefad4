package com.evvirex.mdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirex.epm.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Idle mobile data collectors and their devices leave the caches (idle after 2 s, checked every second).
 */
public class MobileEvictionTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.mobile.dc.data_collector_cache]\ntimeToIdleSeconds = long:2\nmonitorIntervalSeconds = int:1\n"
                + "[evvirex.epm]\nstaticReportMsgChuckSize = int:1");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void idleCollectorAndDeviceAreEvicted() throws Exception {
        MobileAppClient app = new MobileAppClient(server.httpPort, "device-d8", "iOS_1.1");
        app.send("HandshakeAttributes", "attributes",
                "[{\"APPLICATION_NAME\":\"Mobile Generic Attributes\",\"APP_EVENT_TIMESTAMP\":1577872800000,\"APP_CONTEXT_MAP\":{\"8.2\":\"Tablet\"}}]");
        assertFalse(app.send("KeepAlive").has("SendHandshakeAttributes"));

        // the device leaves with its last reporting day (attribute 32027)
        assertTrue(TestServer.waitFor(10000, () -> server.recorded("StaticData", "StaticAttributesReportMessage").toString().contains("\"32027\"")));
        // a new collector context: asked for its handshake again, its device registered again
        assertTrue(app.send("KeepAlive").has("SendHandshakeAttributes"));
        assertTrue(TestServer.waitFor(5000, () -> server.recorded("EpmServices", "NewMobileEPMessage$Request").size() == 2));
    }
}
