package com.evvirex.vdi;

import com.evvirex.epm.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertTrue;

public class VCenterConnectionChangeTest {
    private static final LogCapture LOG = new LogCapture("com.evvirex.vdi.vcenter.dc.VCenterContext");
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * G5: a changed connection in the GR file restarts the context; vCenter refuses the new password,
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

    private static void setPassword(String password) throws Exception {
        Files.write(server.grFile.toPath(), ("[evvirex.vdi.vCenter.connections.vc1]\npassword = string:" + password + "\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }
}
