package com.evvirex.mdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evvirex.epm.TestServer;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mobile data collectors of a B2C (SaaS) EPM: registered application keys and data capping, with
 * capping on from 1 connected collector and at its maximum from 2.
 */
public class MobileB2CTest {
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("[evvirex.mobile]\nsaasmode = boolean:true\n"
                + "[evvirex.mobile.dataCapping]\ndataCappingLowerBound = int:1\ndataCappingUpperBound = int:2");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static MobileAppClient app(String deviceId, String appKey) {
        MobileAppClient app = new MobileAppClient(server.httpPort, deviceId, "iOS_1.1");
        app.key.put("account", "demo-account-key");
        app.key.put("app_key", appKey);
        return app;
    }

    @Test
    public void unknownAppKeyIsDisabledUntilRegistered() throws Exception {
        JsonNode configuration = app("device-b3", "new-app-key").send("KeepAlive").get("Configuration");
        assertEquals("0", configuration.path("cfg_ver").asText());
        assertEquals("Disabled", configuration.path("Operational").path("Mode").asText());

        server.drop("app-registered", "{\"class\": \"com.evvirex.common.messages.epmservices.RegisteredMobileAppsChangedMessage\","
                + " \"body\": {\"appKey\": \"new-app-key\", \"created\": true}}");
        assertTrue(TestServer.waitFor(10000, () -> !"0".equals(
                app("device-b3", "new-app-key").send("KeepAlive").path("Configuration").path("cfg_ver").asText())));
    }

    @Test
    public void collectorsPastTheCappingLimitAreStoppedWithTheBackOff() throws Exception {
        assertEquals("Active", app("device-b6-0", "demo-app-key").send("KeepAlive").path("Configuration").path("Operational").path("Mode").asText());
        JsonNode rejected = null;
        for (int i = 1; i <= 20 && rejected == null; i++) {
            JsonNode configuration = app("device-b6-" + i, "demo-app-key").send("KeepAlive").get("Configuration");
            if ("Stopped".equals(configuration.path("Operational").path("Mode").asText())) {
                rejected = configuration;
            }
            Thread.sleep(200);
        }
        assertEquals("60", rejected.path("General").path("KeepAliveInterval").asText());
        assertNotEquals("0", rejected.path("cfg_ver").asText());
    }
}
