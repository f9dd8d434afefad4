/*
 * Stand-in for the platform's configuration repository (GR) client: an IGRSlave over a plain local text
 * file, re-read when it changes.
 *
 * File format (UTF-8):
 *   # a comment line; blank lines are ignored
 *   [evvirex.epm.epm1]                       a section: the dotted path of the values below it
 *   threading.idle_sleep_period = int:100    name = type:value (the name is everything before the first '=')
 *   listeners_configuration = string:TCP:7000
 *   Types: string, int, long, boolean, string[] and int[] (comma separated, items trimmed), bytes (the
 *   UTF-8 bytes of the text). A multi-line bytes value (embedded XML) is written
 *     handshakeAttributesMetadata = bytes<<END
 *     <AttributesMetadata>...</AttributesMetadata>
 *     END
 *   i.e. the lines up to a line holding only the marker, joined with '\n'.
 * Inheritance: a query with useInheritance looks for the name at the path, then at each parent path
 * ("a.b.c", "a.b", "a"). Every half second the file is read again; when it changed, the handlers
 * registered for a root get the (path, name) pairs added, removed or changed at the root or below it.
 */
package com.evvirex.system.gr.slave;

import com.evvirex.system.gr.common.GRException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FileGRSlave implements IGRSlave, Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(FileGRSlave.class);
    private static final long POLL_MILLIS = 500;

    private final File file;
    private volatile Map<String, Map<String, Object>> values;
    private byte[] lastContent;
    private final Map<INotificationHandler, String[]> handlers = new LinkedHashMap<>();
    private final ScheduledExecutorService watcher;

    public FileGRSlave(File file) throws IOException {
        this.file = file;
        this.lastContent = Files.readAllBytes(file.toPath());
        this.values = parse(new String(lastContent, StandardCharsets.UTF_8), file.getPath());
        LOG.info("configuration repository file {} loaded: {} paths", file, values.size());
        watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gr-file-watcher");
            t.setDaemon(true);
            return t;
        });
        watcher.scheduleWithFixedDelay(this::checkForChange, POLL_MILLIS, POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void registerNotification(INotificationHandler handler, String... pathRoots) throws GRException {
        synchronized (handlers) {
            handlers.put(handler, pathRoots.clone());
        }
    }

    @Override
    public void unregisterNotification(INotificationHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    @Override
    public Object queryValue(String path, String name, boolean useInheritance) throws GRException {
        Map<String, Map<String, Object>> current = values;
        String p = path;
        while (true) {
            Map<String, Object> names = current.get(p);
            if (names != null && names.containsKey(name)) {
                return names.get(name);
            }
            int dot = p.lastIndexOf('.');
            if (!useInheritance || dot < 0) {
                return null;
            }
            p = p.substring(0, dot);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T queryValue(String path, String name, boolean useInheritance, T defaultValue) throws GRException {
        Object value = queryValue(path, name, useInheritance);
        return value == null ? defaultValue : (T) value;
    }

    @Override
    public Iterator<String> enumerateNames(String path) throws GRException {
        Map<String, Object> names = values.get(path);
        return names == null ? Collections.<String>emptyIterator() : new TreeSet<>(names.keySet()).iterator();
    }

    @Override
    public Iterator<String> enumeratePaths(String parentPath) {
        String prefix = parentPath.isEmpty() ? "" : parentPath + ".";
        Set<String> children = new TreeSet<>();
        for (String p : values.keySet()) {
            if (p.startsWith(prefix) && p.length() > prefix.length()) {
                int dot = p.indexOf('.', prefix.length());
                children.add(dot < 0 ? p : p.substring(0, dot));
            }
        }
        return children.iterator();
    }

    @Override
    public void close() {
        watcher.shutdownNow();
    }

    private void checkForChange() {
        try {
            byte[] content = Files.readAllBytes(file.toPath());
            if (Arrays.equals(content, lastContent)) {
                return;
            }
            lastContent = content;
            Map<String, Map<String, Object>> newValues = parse(new String(content, StandardCharsets.UTF_8), file.getPath());
            Set<INotificationHandler.ChangePath> changes = diff(values, newValues);
            values = newValues;
            LOG.info("configuration repository file {} changed: {}", file, changes);
            notifyHandlers(changes);
        } catch (Exception e) {
            LOG.error("cannot reload configuration repository file " + file, e);
        }
    }

    private void notifyHandlers(Set<INotificationHandler.ChangePath> changes) {
        Map<INotificationHandler, String[]> copy;
        synchronized (handlers) {
            copy = new LinkedHashMap<>(handlers);
        }
        for (Map.Entry<INotificationHandler, String[]> entry : copy.entrySet()) {
            Set<INotificationHandler.ChangePath> matching = new HashSet<>();
            for (INotificationHandler.ChangePath change : changes) {
                for (String root : entry.getValue()) {
                    if (change.getPath().equals(root) || change.getPath().startsWith(root + ".")) {
                        matching.add(change);
                    }
                }
            }
            if (!matching.isEmpty()) {
                try {
                    entry.getKey().onChange(Collections.unmodifiableSet(matching));
                } catch (Throwable t) {
                    LOG.error("configuration change handler failed", t);
                }
            }
        }
    }

    private static Set<INotificationHandler.ChangePath> diff(Map<String, Map<String, Object>> before, Map<String, Map<String, Object>> after) {
        Set<INotificationHandler.ChangePath> changes = new HashSet<>();
        Set<String> paths = new HashSet<>(before.keySet());
        paths.addAll(after.keySet());
        for (String path : paths) {
            Map<String, Object> b = before.containsKey(path) ? before.get(path) : Collections.<String, Object>emptyMap();
            Map<String, Object> a = after.containsKey(path) ? after.get(path) : Collections.<String, Object>emptyMap();
            Set<String> names = new HashSet<>(b.keySet());
            names.addAll(a.keySet());
            for (String name : names) {
                if (!Objects.deepEquals(b.get(name), a.get(name))) {
                    changes.add(new INotificationHandler.ChangePath(path, name));
                }
            }
        }
        return changes;
    }

    static Map<String, Map<String, Object>> parse(String text, String source) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        String[] lines = text.split("\r?\n", -1);
        String section = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                result.computeIfAbsent(section, k -> new TreeMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || section == null) {
                throw new GRException(source + ":" + (i + 1) + ": expected [path] or name = type:value");
            }
            String name = line.substring(0, eq).trim();
            String spec = line.substring(eq + 1).trim();
            Object value;
            if (spec.startsWith("bytes<<")) {
                String marker = spec.substring("bytes<<".length()).trim();
                StringBuilder sb = new StringBuilder();
                int start = i;
                while (true) {
                    i++;
                    if (i >= lines.length) {
                        throw new GRException(source + ":" + (start + 1) + ": no closing line " + marker);
                    }
                    if (lines[i].trim().equals(marker)) {
                        break;
                    }
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(lines[i]);
                }
                value = sb.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                int colon = spec.indexOf(':');
                if (colon < 0) {
                    throw new GRException(source + ":" + (i + 1) + ": expected type:value");
                }
                value = toValue(spec.substring(0, colon).trim(), spec.substring(colon + 1).trim(), source + ":" + (i + 1));
            }
            result.get(section).put(name, value);
        }
        return result;
    }

    private static Object toValue(String type, String text, String where) {
        try {
            switch (type) {
                case "string":
                    return text;
                case "int":
                    return Integer.valueOf(text);
                case "long":
                    return Long.valueOf(text);
                case "boolean":
                    return Boolean.valueOf(text);
                case "bytes":
                    return text.getBytes(StandardCharsets.UTF_8);
                case "string[]":
                    return split(text);
                case "int[]": {
                    String[] items = split(text);
                    int[] ints = new int[items.length];
                    for (int k = 0; k < items.length; k++) {
                        ints[k] = Integer.parseInt(items[k]);
                    }
                    return ints;
                }
                default:
                    throw new GRException(where + ": unknown type " + type);
            }
        } catch (NumberFormatException e) {
            throw new GRException(where + ": bad " + type + " value " + text, e);
        }
    }

    private static String[] split(String text) {
        if (text.isEmpty()) {
            return new String[0];
        }
        String[] items = text.split(",");
        for (int k = 0; k < items.length; k++) {
            items[k] = items[k].trim();
        }
        return items;
    }
}
