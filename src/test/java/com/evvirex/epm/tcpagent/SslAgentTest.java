package com.evvirex.epm.tcpagent;

import com.evvirex.epm.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An agent over TLS to the SSL port, with a key store made by keytool for this run.
 */
public class SslAgentTest {
    private static TestServer server;
    private static File keyStore;

    @BeforeClass
    public static void start() throws Exception {
        keyStore = new File(Files.createTempDirectory("epm-ssl").toFile(), "test.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "epm", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        server = new TestServer("[evvirex.epm.epm1]\nssl.keyStore = string:" + keyStore.getAbsolutePath() + "\nssl.keyStorePassword = string:secret");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The handshake to A over TLS, then G -> g with the zipped configuration. */
    @Test
    public void agentOverTls() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        try (AgentClient agent = new AgentClient(context.getSocketFactory().createSocket("127.0.0.1", server.sslPort))) {
            assertTrue(agent.handshake("8.0", "host-ssl") > 1000);
            agent.send('G', new AgentClient.Body().i32(0));
            assertEquals("config.xml", new ZipInputStream(new ByteArrayInputStream(agent.await('g').lpBytes())).getNextEntry().getName());
        }
    }
}
