/*
 * Part of the vCenter stand-in (see VCenterStandIn): the inventory it serves, read from a plain text file.
 *
 * Format (UTF-8): one item a line, "keyword key=value ..." (a value holding blanks is written in double
 * quotes); '#' starts a comment line.
 *   about instanceUuid=... apiVersion=5.1                 the server
 *   user name=vdi password=secret                         the one account Login accepts
 *   container id=domain-c7 type=ClusterComputeResource path=DC1/host/Cluster1
 *       an inventory path FindByInventoryPath resolves; views on it hold the hosts and VMs below the path
 *   host id=host-10 container=domain-c7 name=esx1.lab.local [path=value ...]
 *       a HostSystem; every other key=value is a property (strings); "parent" is its container
 *   vm id=vm-21 host=host-10 name=desk1 guest.hostName=desk1.lab.local [path=value ...]
 *       a VirtualMachine; "runtime.host" is its host
 *   counter key=2 name=cpu.usage.average unit=percent      a performance counter, group.name.rollup
 *   sample entity=host-10 counter=2 [instance=...] values=2000,3000,4000
 *       the samples of one series, oldest first
 */
package com.evvirex.vdi.standin;

import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfStatsType;
import com.vmware.vim25.PerfSummaryType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VCenterInventory {

    /** The samples of one counter series of an entity. */
    static final class Sample {
        String entity;
        int counter;
        String instance;
        String values;
    }

    String instanceUuid;
    String apiVersion = "5.1";
    String userName;
    String password;
    final Map<String, String> containerByPath = new HashMap<>();
    final Map<String, String> typeById = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> properties = new HashMap<>();
    final Map<Integer, PerfCounterInfo> counters = new LinkedHashMap<>();
    final List<Sample> samples = new ArrayList<>();
    private final Map<String, String> containerPathById = new HashMap<>();
    private final Map<String, String> placeById = new HashMap<>();

    private VCenterInventory() {
    }

    static VCenterInventory read(File file) throws IOException {
        VCenterInventory inventory = new VCenterInventory();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            try {
                inventory.add(trimmed);
            } catch (RuntimeException e) {
                throw new IOException(file + ": bad line: " + trimmed + ": " + e, e);
            }
        }
        return inventory;
    }

    private void add(String line) {
        List<String> tokens = tokens(line);
        Map<String, String> v = new LinkedHashMap<>();
        for (String token : tokens.subList(1, tokens.size())) {
            int eq = token.indexOf('=');
            v.put(token.substring(0, eq), token.substring(eq + 1));
        }
        switch (tokens.get(0)) {
            case "about":
                instanceUuid = v.get("instanceUuid");
                apiVersion = v.containsKey("apiVersion") ? v.get("apiVersion") : apiVersion;
                break;
            case "user":
                userName = v.get("name");
                password = v.get("password");
                break;
            case "container":
                typeById.put(v.get("id"), v.get("type"));
                containerByPath.put(v.get("path"), v.get("id"));
                containerPathById.put(v.get("id"), v.get("path"));
                break;
            case "host":
            case "vm": {
                boolean host = tokens.get(0).equals("host");
                String id = v.remove("id");
                String place = v.remove(host ? "container" : "host");
                Map<String, Object> props = new LinkedHashMap<String, Object>(v);
                props.put(host ? "parent" : "runtime.host", mor(place));
                typeById.put(id, host ? "HostSystem" : "VirtualMachine");
                placeById.put(id, place);
                properties.put(id, props);
                break;
            }
            case "counter": {
                String[] name = v.get("name").split("\\.");
                PerfCounterInfo info = new PerfCounterInfo();
                info.setKey(Integer.parseInt(v.get("key")));
                info.setGroupInfo(description(name[0]));
                info.setNameInfo(description(name[1]));
                info.setRollupType(PerfSummaryType.valueOf(name[2]));
                info.setUnitInfo(description(v.get("unit")));
                info.setStatsType(PerfStatsType.rate);
                counters.put(info.getKey(), info);
                break;
            }
            case "sample": {
                Sample sample = new Sample();
                sample.entity = v.get("entity");
                sample.counter = Integer.parseInt(v.get("counter"));
                sample.instance = v.containsKey("instance") ? v.get("instance") : "";
                sample.values = v.get("values");
                samples.add(sample);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown keyword " + tokens.get(0));
        }
    }

    /** Whether a host or VM sits at or below the container's inventory path. */
    boolean isUnder(String id, String container) {
        String place = id;
        while (placeById.containsKey(place)) {
            place = placeById.get(place);
        }
        String path = containerPathById.get(place);
        String containerPath = containerPathById.get(container);
        return path != null && containerPath != null && (path.equals(containerPath) || path.startsWith(containerPath + "/"));
    }

    /** Every property path the objects of a type have. */
    Set<String> pathsOf(String type) {
        Set<String> paths = new LinkedHashSet<>();
        for (Map.Entry<String, Map<String, Object>> entry : properties.entrySet()) {
            if (type.equals(typeById.get(entry.getKey()))) {
                paths.addAll(entry.getValue().keySet());
            }
        }
        return paths;
    }

    private ManagedObjectReference mor(String id) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(typeById.get(id));
        mor.set_value(id);
        return mor;
    }

    private static ElementDescription description(String key) {
        ElementDescription description = new ElementDescription();
        description.setKey(key);
        description.setLabel(key);
        description.setSummary(key);
        return description;
    }

    /** Splits at blanks outside double quotes and drops the quotes. */
    private static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
