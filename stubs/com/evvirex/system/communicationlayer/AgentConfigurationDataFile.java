/*
 * Part of the EPM-services stand-in (see EpmServicesStandIn): reads the agent configuration that EPM
 * services serves from a plain text data file.
 *
 * Format (UTF-8): one item a line, "keyword key=value ..." (a value holding spaces is written in double
 * quotes); '#' starts a comment line.
 *   version 3                                       the configuration version
 *   monitor id=1 name="Sales app" type=Launch [account=0] [enabled=true]     (type: a MonitorType)
 *   activity id=101 name=Login [xml=activities/login.xml] [processes=a.exe,b.exe]
 *       an activity of the last monitor; xml names the activity XML file, relative to the data file
 *   attribute id=1001 type=ActivityResponse [configNode=...]  of the last activity (type: AttributeTypes.Monitored)
 *   contextual type=ApplicationKey                            of the last activity (type: AttributeTypes.Contextual)
 *   httpMonitor [matchSecure=true] [matchUnsecure=true] [ports=80-80,443-443]
 *       the HTTP monitor configuration of the last monitor (no host name, address or path lists)
 *   mobileEPA id=3001 name=... oid=...                        a mobile endpoint attribute
 *   vdiEPA id=14 entity=HostSystem attribute=name [copyToEntity=VirtualMachine] [copyToEpa=14]
 *       a VDI endpoint attribute; lines with the same id add configurations to one attribute
 * The enabled monitors, and their enabled activities, make the endpoint configuration parameters.
 */
package com.evvirex.system.communicationlayer;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.vdi.VDIEntityType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AgentConfigurationDataFile {

    /**
     * A configuration as EPM services holds it.
     */
    static final class Data {
        int version;
        AgentConfiguration configuration;
        /** enabled monitor id -> its enabled activity ids */
        final Map<Integer, Set<Integer>> enabledActivitiesByMonitor = new LinkedHashMap<>();
    }

    private AgentConfigurationDataFile() {
    }

    static Data read(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Data data = new Data();
        List<String[]> items = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                items.add(tokens(trimmed));
            }
        }
        for (String[] item : items) {
            if (item[0].equals("version")) {
                data.version = Integer.parseInt(item[1]);
            }
        }
        if (data.version <= 0) {
            throw new IOException(file + ": no positive version line");
        }
        AgentConfiguration configuration = new AgentConfiguration(data.version);
        Map<Integer, AgentConfiguration.VDIEndpointAttribute> vdiEPAs = new HashMap<>();
        AgentConfiguration.Monitor monitor = null;
        AgentConfiguration.Activity activity = null;
        for (String[] item : items) {
            Map<String, String> v = values(item);
            try {
                switch (item[0]) {
                    case "version":
                        break;
                    case "monitor":
                        monitor = new AgentConfiguration.Monitor(num(v, "id"), v.containsKey("account") ? num(v, "account") : 0,
                                v.get("name"), MonitorType.valueOf(v.get("type")));
                        configuration.addMonitor(monitor);
                        activity = null;
                        if (!"false".equals(v.get("enabled"))) {
                            data.enabledActivitiesByMonitor.put(monitor.getId(), new LinkedHashSet<Integer>());
                        }
                        break;
                    case "activity": {
                        AgentConfiguration.Monitor owner = required(monitor, "activity");
                        String xml = v.containsKey("xml")
                                ? new String(Files.readAllBytes(new File(file.getParentFile(), v.get("xml")).toPath()), StandardCharsets.UTF_8)
                                : null;
                        AgentConfiguration.ActivityConfiguration activityConfiguration = v.containsKey("processes")
                                ? new AgentConfiguration.ProcessRelatedActivityConfiguration(xml, Arrays.asList(v.get("processes").split(",")))
                                : new AgentConfiguration.ActivityConfiguration(xml);
                        activity = new AgentConfiguration.Activity(num(v, "id"), v.get("name"), activityConfiguration, owner);
                        owner.addActivity(activity);
                        Set<Integer> enabled = data.enabledActivitiesByMonitor.get(owner.getId());
                        if (enabled != null) {
                            enabled.add(activity.getId());
                        }
                        break;
                    }
                    case "attribute":
                        required(activity, "attribute").getAttributes().add(attribute(v));
                        break;
                    case "contextual":
                        required(activity, "contextual").getContextuals().add(contextual(v));
                        break;
                    case "httpMonitor":
                        required(monitor, "httpMonitor").setMonitorConfiguration(httpConfiguration(v));
                        break;
                    case "mobileEPA":
                        configuration.getMobileEPAs().add(new AgentConfiguration.MobileEndpointAttribute(num(v, "id"), v.get("name"), v.get("oid")));
                        break;
                    case "vdiEPA": {
                        int id = num(v, "id");
                        AgentConfiguration.VDIEndpointAttribute epa = vdiEPAs.get(id);
                        if (epa == null) {
                            epa = new AgentConfiguration.VDIEndpointAttribute(id, new ArrayList<AgentConfiguration.EpaVdiConfig>());
                            vdiEPAs.put(id, epa);
                            configuration.getVdiEPAs().add(epa);
                        }
                        epa.getVdiConfigurations().add(new AgentConfiguration.EpaVdiConfig(VDIEntityType.valueOf(v.get("entity")), v.get("attribute"),
                                null, null,
                                v.containsKey("copyToEntity") ? VDIEntityType.valueOf(v.get("copyToEntity")) : null,
                                v.containsKey("copyToEpa") ? Integer.valueOf(v.get("copyToEpa")) : null));
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown keyword " + item[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ": bad line: " + String.join(" ", item) + ": " + e.getMessage(), e);
            }
        }
        data.configuration = configuration;
        return data;
    }

    private static AgentConfiguration.HTTPMonitorConfiguration httpConfiguration(Map<String, String> v) {
        String[] portRanges = list(v.get("ports"));
        AgentConfiguration.PortRange[] ports = new AgentConfiguration.PortRange[portRanges.length];
        for (int i = 0; i < portRanges.length; i++) {
            String[] range = portRanges[i].split("-");
            ports[i] = new AgentConfiguration.PortRange(Integer.parseInt(range[0]), Integer.parseInt(range[range.length - 1]));
        }
        return new AgentConfiguration.HTTPMonitorConfiguration(!"false".equals(v.get("matchSecure")), !"false".equals(v.get("matchUnsecure")),
                new String[0], new AgentConfiguration.IPAddressRange[0], ports, new String[0]);
    }

    private static String[] list(String value) {
        return value == null || value.isEmpty() ? new String[0] : value.split(",");
    }

    private static AgentConfiguration.Attribute attribute(Map<String, String> v) {
        AgentConfiguration.Attribute attribute = new AgentConfiguration.Attribute();
        attribute.id = num(v, "id");
        attribute.attributeType = AttributeTypes.Monitored.valueOf(v.get("type"));
        attribute.configNode = v.get("configNode");
        return attribute;
    }

    private static AgentConfiguration.Contextual contextual(Map<String, String> v) {
        return new AgentConfiguration.Contextual(AttributeTypes.Contextual.valueOf(v.get("type")), null);
    }

    private static <T> T required(T owner, String keyword) {
        if (owner == null) {
            throw new IllegalArgumentException(keyword + " before the item it belongs to");
        }
        return owner;
    }

    private static int num(Map<String, String> v, String key) {
        String value = v.get(key);
        if (value == null) {
            throw new IllegalArgumentException("no " + key);
        }
        return Integer.parseInt(value);
    }

    private static Map<String, String> values(String[] item) {
        Map<String, String> values = new HashMap<>();
        for (int i = 1; i < item.length; i++) {
            int eq = item[i].indexOf('=');
            if (eq > 0) {
                values.put(item[i].substring(0, eq), item[i].substring(eq + 1));
            }
        }
        return values;
    }

    /**
     * Splits at blanks outside double quotes and drops the quotes: name="a b" gives name=a b.
     */
    private static String[] tokens(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    any = false;
                }
            } else {
                current.append(c);
                any = true;
            }
        }
        if (any) {
            tokens.add(current.toString());
        }
        return tokens.toArray(new String[0]);
    }
}
