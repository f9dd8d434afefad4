package com.evvirex.mdg.jda.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs DaProbe as its users do, in its own JVM, on the files under examples/daprobe.
 */
public class DaProbeTest {
    private static final String EXAMPLES = "examples/daprobe";
    private static final String EVENTS = EXAMPLES + "/events.log";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private int exitCode;
    private String output;

    @Test
    public void processPrintsTupleWithContextualAndResponseTime() throws Exception {
        daProbe("process", "-a", EXAMPLES + "/activities", "-e", EVENTS);
        assertEquals(output, 0, exitCode);
        String handled = output.substring(output.indexOf("Handling:"));
        assertTrue(handled, handled.contains("login-form"));
        assertTrue(handled, handled.contains("1.5"));
    }

    @Test
    public void convertedLegacyActivityIsAcceptedByProcess() throws Exception {
        File converted = tmp.newFolder("converted");
        daProbe("convert", "-o", EXAMPLES + "/legacy", "-n", converted.getPath());
        assertEquals(output, 0, exitCode);

        daProbe("process", "-a", converted.getPath(), "-e", EVENTS);
        assertEquals(output, 0, exitCode);
        String handled = output.substring(output.indexOf("Handling:"));
        assertTrue(handled, handled.contains("cart"));
        assertTrue(handled, handled.contains("2.25"));
        assertTrue(handled, handled.contains("0;1"));
    }

    @Test
    public void missingRequiredOptionExitsWith2() throws Exception {
        daProbe("process", "-a", EXAMPLES + "/activities");
        assertEquals(output, 2, exitCode);
    }

    private void daProbe(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Devvirex.home=" + EXAMPLES,
                "-cp", System.getProperty("java.class.path"),
                DaProbe.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
    }
}
