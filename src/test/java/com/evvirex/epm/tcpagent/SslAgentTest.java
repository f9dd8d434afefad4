package com.evvirex.epm.tcpagent;

import com.evvirex.epm.TestServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * B12: an agent over TLS to the SSL port, with a key store made by keytool for this run. The chunk sizes
 * make the raw-data consumer publish at the first report and tuple.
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
        server = new TestServer("[evvirex.epm]\nstaticReportMsgChuckSize = int:1\ntuplesMsgChuckSize = int:0\n[evvirex.epm.epm1]\n"
                + "ssl.keyStore = string:" + keyStore.getAbsolutePath() + "\nssl.keyStorePassword = string:secret");
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** B1, B2 and B3 over TLS: connected (handshake, G -> g, e), then a report R and a tuple T are published. */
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
            int epId = agent.connect("8.0", "host-ssl");
            assertTrue(epId > 1000);
            agent.send('R', new AgentClient.Body().block(new AgentClient.Body().i64(System.currentTimeMillis())
                    .i32(5).i8(0).i8(3).block16(new AgentClient.Body().s16("tls-value"))));
            // as in TcpAgentTest: monitor 2, activity 21, ContentType "text/tls", ActivityResponse 1.5, Availability 1
            AgentClient.Body tuple = new AgentClient.Body().i8(1).i8(0).i32(2).i8(1).i8(0).i32(21).i8(1).i8(3).s16("text/tls")
                    .block(new AgentClient.Body().i8(1).i8(1).i32(Float.floatToIntBits(1.5f)).i8(1).i8(0).i32(1).i8(0));
            agent.send('T', new AgentClient.Body().block(new AgentClient.Body().i64(System.currentTimeMillis()).i32(epId)
                    .block(new AgentClient.Body().i32(7).block(new AgentClient.Body().i8(10).block(tuple)))));
            assertTrue(TestServer.waitFor(15000, () -> server.recorded("StaticData", "StaticAttributesReportMessage")
                    .toString().contains("tls-value")));
            assertTrue(TestServer.waitFor(15000, () -> server.recorded("RawData", "TuplesMessage").toString().contains("text/tls")));
        }
    }
}
