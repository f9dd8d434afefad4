/*
 * Matches a whole value against a compiled regex and, on success, builds a string from a format
 * template by putting the captured groups in place of the placeholders "{0}" to "{99}". The
 * constructor compiles the pattern and finds the highest placeholder index in the format, and it
 * rejects a format that has none. matchAndFormat logs each step to both the container logger and
 * the path tracer, and it returns null when the value is null or does not match.
 */
package com.evvirex.mdg.jda.regex;

import com.evvirex.mdg.jda.pathtracing.DaPathTracer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class RegexGroupsFormatter {
    /**
     * Placeholder table "{0}" to "{99}", shared by every instance; a placeholder with an index of
     * 100 or more is never recognised.
     */
    private static final String[] replacements = createReplacements(100);
    private final String containerName;
    private final Logger containerLogger;
    private final Pattern pattern;
    private final String format;
    private final int maxConvertGroup;

    public RegexGroupsFormatter(String containerName, Logger containerLogger, String regex, String format) {
        this.containerName = containerName;
        this.containerLogger = containerLogger;
        this.pattern = Pattern.compile(regex);
        this.format = format;
        // Must run after format is assigned, because getMaxConvertGroup reads it.
        this.maxConvertGroup = getMaxConvertGroup();
    }

    public String matchAndFormat(DaPathTracer tracer, Object value) {
        containerLogger.trace("Matching {} for {}", value, containerName);
        tracer.debug("Matching ", value, " with ", containerName);

        if (value == null) {
            containerLogger.trace("Cannot find key {}", containerName);
            tracer.debug("Cannot find key");
            return null;
        }
        Matcher matcher = pattern.matcher(value.toString());
        if (!matcher.matches()) {
            containerLogger.trace("No match {}", containerName);
            tracer.debug("No match");
            return null;
        }
        containerLogger.trace("Found regex {}", containerName);
        tracer.debug("Matched");
        String replaced = format;

        // replace group tags with actual groups' values
        for (int i = 0; i <= maxConvertGroup; i++) {
            String found = matcher.group(i);
            // An optional group that took part in no match returns null, and it becomes an empty
            // string here.
            replaced = replaced.replace(replacements[i], found != null ? found : "");
        }
        return replaced;
    }


    private int getMaxConvertGroup() {
        // Scans from the highest index down, so the first hit is the largest placeholder used.
        for (int i = replacements.length - 1; i >= 0; i--) {
            if (format.contains(replacements[i])) {
                return i;
            }
        }
        throw new IllegalArgumentException("Cannot find group replacement in " + format + " in pattern " + pattern.pattern() + " in " + containerName);
    }

    private static String[] createReplacements(int max) {
        String[] replacements = new String[max];
        for (int i = 0; i < replacements.length; i++) {
            replacements[i] = String.format("{%d}", i);
        }
        return replacements;
    }
}
