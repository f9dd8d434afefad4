package com.evvirex.epm.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs the translator as the README does, in its own JVM, in a temporary working directory holding a
 * copy of examples/ct (two activities of the HTTP application WebShop).
 */
public class ConfigurationTranslatorMainTest {
    private static final String ACTIVITIES = "/AgentConfiguration/DataAcquisition/Applications/Application[@name='WebShop']/Activities/Activity";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private int exitCode;
    private String output;

    @Before
    public void copyExamples() throws Exception {
        dir = tmp.getRoot();
        FileUtils.copyDirectory(new File("examples/ct"), new File(dir, "examples/ct"));
        FileUtils.writeStringToFile(new File(dir, "Checkout.xml"), "<ActivityConfiguration><Activity><Measurements>"
                + "<monitoredAttribute maType=\"ActivityResponse\"/></Measurements></Activity></ActivityConfiguration>",
                StandardCharsets.UTF_8);
    }

    @Test
    public void twoActivitiesGiveApplicationWithBothAndRawFile() throws Exception {
        translate("examples/ct/apps.xml", "webshop.xml", "8.0");
        assertEquals(output, 0, exitCode);
        Document out = parse("webshop.xml");
        assertEquals("1", xpath(out, "count(/AgentConfiguration/DataAcquisition/ApplicationTypes/ApplicationType[@name='HTTP'])"));
        assertEquals("2", xpath(out, "count(" + ACTIVITIES + ")"));
        assertEquals("1", xpath(out, ACTIVITIES + "[@name='Login']/@id"));
        assertEquals("2", xpath(out, ACTIVITIES + "[@name='Search']/@id"));
        assertTrue(new File(dir, "webshop.dat").isFile());
    }

    @Test
    public void rawFileIsWrittenBesideTheOutput() throws Exception {
        new File(dir, "out").mkdir();
        translate("examples/ct/apps.xml", "out/webshop.xml", "8.0");
        assertEquals(output, 0, exitCode);
        assertTrue(new File(dir, "out/webshop.dat").isFile());
        assertFalse(new File(dir, "webshop.dat").exists());
    }

    @Test
    public void secondRunWithRawFileAddsActivityAfterTheOthers() throws Exception {
        translate("examples/ct/apps.xml", "webshop.xml", "8.0");
        input("more.xml", "WebShop", "HTTP");
        translate("more.xml", "webshop.xml", "8.0", "webshop.dat");
        assertEquals(output, 0, exitCode);
        Document out = parse("webshop.xml");
        assertEquals("1", xpath(out, "count(/AgentConfiguration/DataAcquisition/Applications/Application)"));
        assertEquals("3", xpath(out, "count(" + ACTIVITIES + ")"));
        assertEquals("3", xpath(out, ACTIVITIES + "[@name='Checkout']/@id"));
        assertTrue(new File(dir, "webshop.dat").isFile());
    }

    @Test
    public void unknownAppTypeExitsWithItsCodeAndWritesNothing() throws Exception {
        input("bad.xml", "WebShop", "NoSuchType");
        translate("bad.xml", "bad_out.xml", "8.0");
        assertEquals(output, 4 >> 2, exitCode);
        assertFalse(new File(dir, "bad_out.xml").exists());
        assertFalse(new File(dir, "bad_out.dat").exists());
    }

    @Test
    public void existingApplicationOfOtherTypeFailsWithNonZeroStatus() throws Exception {
        translate("examples/ct/apps.xml", "webshop.xml", "8.0");
        input("launch.xml", "WebShop", "Launch");
        translate("launch.xml", "launch_out.xml", "8.0", "webshop.dat");
        assertEquals(output, 256 >> 2, exitCode);
        assertFalse(new File(dir, "launch_out.xml").exists());
    }

    private void input(String name, String appName, String appType) throws Exception {
        FileUtils.writeStringToFile(new File(dir, name), "<input><activity appName=\"" + appName
                + "\" xmlFileName=\"Checkout.xml\" appType=\"" + appType + "\"/></input>", StandardCharsets.UTF_8);
    }

    private void translate(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                ConfigurationTranslatorMain.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    }

    private Document parse(String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, name));
    }

    private static String xpath(Document doc, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }
}
