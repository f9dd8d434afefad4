/*
 * Stand-in for EPM services, the platform service the EPM talks to over the message bus. In-process:
 * AsyncCommHandlerImpl and CLApi hand it every message.
 *
 * - Records every message sent to it as one JSON line (time, from, to, type, message) in
 *   <recordFolder>/<destination>.jsonl (EpmServices.jsonl, RawData.jsonl, StaticData.jsonl, ...).
 * - Answers EPM services requests from its data: the agent configuration from
 *   <dataFolder>/agent-configuration.txt (format: AgentConfigurationDataFile), the accounts from
 *   <dataFolder>/accounts.txt ("accountKey = accountId" lines), the mobile application keys from
 *   <dataFolder>/mobile-apps.txt (one key a line), stable endpoint ids per identifying attributes (kept in
 *   <recordFolder>/endpoint-ids.txt across runs), sessions per path, agent states set by the EPM's
 *   ChangeAgentOperationalParametersMessage, and the connected VDI endpoints.
 * - Gives answers to callbacks on another thread (a request left unanswered times out there), and posts
 *   answers to requests sent without a callback on the sender's event bus.
 * - Takes messages for the EPM from <inboxFolder>/*.json files (in name order; write them under another
 *   name and rename them to .json), posts them on the registered event buses and moves each file to
 *   <inboxFolder>/processed (or <inboxFolder>/failed). A file holds
 *     {"class": "com.evvirex.common.messages.epmservices.AccountChangedMessage",
 *      "to": "CurrentEPM",                      (optional: a CLDestination; default every registered bus)
 *      "body": {"id": 7, "accountKey": "k7", "enabled": true}}   (the message's fields)
 *   A PublishNewAgentConfigurationMessage is built from the agent configuration data file, re-read, with
 *   the endpoint configuration parameters of every endpoint it knows; its body is not read. An endpoint
 *   that a RedirectEndpointMessage sent to another EPM is named with that EPM (redirect2EPM) when it
 *   identifies again.
 * Folders: system properties epmservices.dataFolder / .recordFolder / .inboxFolder, else the GR values
 * evvirex.epmservices.standin/dataFolder, recordFolder, inboxFolder, else stubs/data/epmservices,
 * target/epmservices/records, target/epmservices/inbox.
 */
package com.evvirex.system.communicationlayer;

import com.evvirex.common.agent.AgentLogLevel;
import com.evvirex.common.agent.configuration.EpConfigParams;
import com.evvirex.common.agent.configuration.EpConfigSuperSets;
import com.evvirex.common.agent.configuration.EpOperationalParam;
import com.evvirex.common.agent.configuration.MacEpConfigParams;
import com.evvirex.common.agent.configuration.MobileEpConfigParams;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.common.messages.control.RedirectEndpointMessage;
import com.evvirex.common.messages.data.EpConnectivityStatusMessage;
import com.evvirex.common.messages.epmservices.AccountChangedMessage;
import com.evvirex.common.messages.epmservices.AccountMessage;
import com.evvirex.common.messages.epmservices.ChangeAgentOperationalParametersMessage;
import com.evvirex.common.messages.epmservices.ErrorResponse;
import com.evvirex.common.messages.epmservices.GetAgentConfigurationMessage;
import com.evvirex.common.messages.epmservices.GetConnectedVdiEndpointsMessage;
import com.evvirex.common.messages.epmservices.GetEpConfigParamsMessage;
import com.evvirex.common.messages.epmservices.MobileAppListMessage;
import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.messages.epmservices.NewHostEPMessage;
import com.evvirex.common.messages.epmservices.NewMobileEPMessage;
import com.evvirex.common.messages.epmservices.PathDisconnectedMessage;
import com.evvirex.common.messages.epmservices.PublishNewAgentConfigurationMessage;
import com.evvirex.common.messages.epmservices.RegisteredMobileAppsChangedMessage;
import com.evvirex.common.messages.epmservices.VdiAgentConnectMessage;
import com.evvirex.common.messages.epmservices.VdiAgentDisconnectMessage;
import com.evvirex.common.model.agent.AgentState;
import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.system.platforminvoker.GrSlaveStaticHolder;
import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.EventBus;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class EpmServicesStandIn {
    private static final Logger LOG = LoggerFactory.getLogger(EpmServicesStandIn.class);
    private static final String SETTINGS_PATH = "evvirex.epmservices.standin";
    private static final int FIRST_ENDPOINT_ID = 1001;
    private static EpmServicesStandIn instance;

    private final File dataFolder;
    private final File recordFolder;
    private final File inboxFolder;
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<CLDestination, Set<EventBus>> buses = new EnumMap<>(CLDestination.class);
    private final ScheduledExecutorService delivery = daemonExecutor("epm-services-delivery");
    private final ScheduledExecutorService inbox = daemonExecutor("epm-services-inbox");

    private AgentConfigurationDataFile.Data agentConfiguration;
    private Map<String, Integer> accounts;
    private Set<String> appKeys;
    private final Map<String, Integer> endpointIds = new HashMap<>();
    private final Map<Integer, Endpoint> endpoints = new HashMap<>();
    private final Map<Integer, Integer> sessionByPath = new HashMap<>();
    private final Map<Integer, String> connectedVdiEndpoints = new TreeMap<>();
    private int nextEndpointId = FIRST_ENDPOINT_ID;
    private int nextSessionId = 1;

    /**
     * What EPM services knows of an endpoint.
     */
    private static final class Endpoint {
        final String kind;
        KnownNames.AGENT_VERSION agentVersion;
        DeviceType deviceType;
        AgentState agentState = AgentState.Active;
        AgentLogLevel logLevel = AgentLogLevel.Default;
        /** The EPM a RedirectEndpointMessage sent it to; null while it stays. */
        Integer redirectedTo;

        Endpoint(String kind) {
            this.kind = kind;
        }
    }

    public static synchronized EpmServicesStandIn getInstance() {
        if (instance == null) {
            instance = new EpmServicesStandIn();
        }
        return instance;
    }

    private EpmServicesStandIn() {
        dataFolder = new File(setting("dataFolder", "stubs/data/epmservices"));
        recordFolder = new File(setting("recordFolder", "target/epmservices/records"));
        inboxFolder = new File(setting("inboxFolder", "target/epmservices/inbox"));
        recordFolder.mkdirs();
        new File(inboxFolder, "processed").mkdirs();
        new File(inboxFolder, "failed").mkdirs();
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        loadEndpointIds();
        inbox.scheduleWithFixedDelay(this::pollInbox, 200, 200, TimeUnit.MILLISECONDS);
        LOG.info("EPM services stand-in: data {}, records {}, inbox {}", dataFolder, recordFolder, inboxFolder);
    }

    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("epmservices." + name);
        IGRSlave gr = GrSlaveStaticHolder.getGrSlave();
        if (value == null && gr != null) {
            value = gr.queryValue(SETTINGS_PATH, name, false, null);
        }
        return value == null ? defaultValue : value;
    }

    private static ScheduledExecutorService daemonExecutor(final String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    // ---------------------------------------------------------------- the bus side

    /**
     * The event bus of a component (CurrentEPM, CurrentMobileGateway): answers and EPM services'
     * messages for that component are posted on it.
     */
    public synchronized void register(CLDestination component, EventBus bus) {
        Set<EventBus> set = buses.get(component);
        if (set == null) {
            set = Collections.newSetFromMap(new IdentityHashMap<EventBus, Boolean>());
            buses.put(component, set);
        }
        set.add(bus);
    }

    /**
     * A one-way message: recorded, and taken in by EPM services when sent to it.
     */
    public void send(CLDestination from, CLDestination to, Serializable message) {
        process(from, to, message);
    }

    /**
     * A request answered on the caller's thread; null when EPM services has no answer.
     */
    public Serializable answer(CLDestination from, Serializable request) {
        try {
            return process(from, CLDestination.EpmServices, request);
        } catch (RuntimeException e) {
            LOG.error("EPM services cannot answer " + request, e);
            return null;
        }
    }

    /**
     * A request answered on another thread: to the callback, or, without one, on the event bus given
     * (or the sender's registered buses).
     */
    public void request(final CLDestination from, Serializable request, final Callback callback, long timeoutMillis, final EventBus bus) {
        Serializable reply;
        try {
            reply = process(from, CLDestination.EpmServices, request);
        } catch (RuntimeException e) {
            LOG.error("EPM services cannot answer " + request, e);
            reply = new ErrorResponse(e, "EPM services stand-in failed on " + request.getClass().getName());
        }
        final Serializable answer = reply;
        if (callback == null) {
            if (answer != null) {
                delivery.execute(() -> post(answer, bus != null ? Collections.singleton(bus) : busesOf(from)));
            }
        } else if (answer != null) {
            delivery.execute(() -> {
                try {
                    callback.onMessage(answer);
                } catch (Throwable t) {
                    LOG.error("callback failed on " + answer, t);
                }
            });
        } else {
            delivery.schedule(() -> {
                try {
                    callback.onTimeout();
                } catch (Throwable t) {
                    LOG.error("timeout callback failed", t);
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized Set<EventBus> busesOf(CLDestination component) {
        Set<EventBus> result = Collections.newSetFromMap(new IdentityHashMap<EventBus, Boolean>());
        if (component == null) {
            for (Set<EventBus> set : buses.values()) {
                result.addAll(set);
            }
        } else if (buses.containsKey(component)) {
            result.addAll(buses.get(component));
        }
        return result;
    }

    private void post(Object message, Set<EventBus> targets) {
        if (targets.isEmpty()) {
            LOG.warn("no event bus to post {} on", message);
        }
        for (EventBus bus : targets) {
            bus.post(message);
        }
    }

    private Serializable process(CLDestination from, CLDestination to, Serializable message) {
        JsonNode tree = record(from, to, message);
        if (to != CLDestination.EpmServices) {
            return null;
        }
        try {
            synchronized (this) {
                return reply(message, tree);
            }
        } catch (IOException e) {
            throw new IllegalStateException("EPM services data unreadable", e);
        }
    }

    // ---------------------------------------------------------------- records

    private JsonNode record(CLDestination from, CLDestination to, Serializable message) {
        ObjectNode line = mapper.createObjectNode();
        line.put("time", System.currentTimeMillis());
        line.put("from", from == null ? null : from.name());
        line.put("to", to.name());
        line.put("type", message.getClass().getName());
        JsonNode tree;
        try {
            tree = mapper.valueToTree(message);
        } catch (RuntimeException e) {
            LOG.warn("cannot write {} as JSON: {}", message.getClass().getName(), e.toString());
            tree = mapper.getNodeFactory().textNode(String.valueOf(message));
        }
        line.set("message", tree);
        File file = new File(recordFolder, to.name() + ".jsonl");
        synchronized (mapper) {
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                out.write(mapper.writeValueAsString(line));
                out.write('\n');
            } catch (IOException e) {
                LOG.error("cannot record to " + file, e);
            }
        }
        return tree;
    }

    // ---------------------------------------------------------------- EPM services' answers

    private Serializable reply(Serializable message, JsonNode tree) throws IOException {
        if (message instanceof GetAgentConfigurationMessage.Request) {
            AgentConfigurationDataFile.Data data = agentConfiguration();
            return new GetAgentConfigurationMessage.Response(data.version,
                    (com.evvirex.common.agent.configuration.AgentConfiguration) SerializationUtils.clone(data.configuration));
        }
        if (message instanceof AccountMessage.Request) {
            return new AccountMessage.Response(accounts());
        }
        if (message instanceof GetEpConfigParamsMessage.Request) {
            int epId = ((GetEpConfigParamsMessage.Request) message).getEpId();
            return new GetEpConfigParamsMessage.Response(epConfigParams(epId, endpoints.get(epId)));
        }
        if (message instanceof NewEPMessage.GetEpIdRequest) {
            NewEPMessage.GetEpIdRequest request = (NewEPMessage.GetEpIdRequest) message;
            int epId = endpointId("agent|" + request.getEndPointType() + "|" + request.getAccountId() + "|"
                    + new TreeMap<>(request.getIdentifyingAttributes()), "agent");
            Endpoint endpoint = endpoints.get(epId);
            boolean vdi = tree.path("vdi").asBoolean();
            endpoint.agentVersion = tree.hasNonNull("agentVersion") ? KnownNames.AGENT_VERSION.valueOf(tree.get("agentVersion").asText()) : null;
            endpoint.deviceType = request.getEndPointType() == null ? null : request.getEndPointType().getDeviceType(vdi);
            if (vdi && tree.hasNonNull("vdiIdentificationAttributeValue")) {
                connectedVdiEndpoints.put(epId, tree.get("vdiIdentificationAttributeValue").asText());
            }
            return new NewEPMessage.GetEpIdResponse(epId, endpoint.redirectedTo, endpoint.agentState);
        }
        if (message instanceof NewEPMessage.GetSessionIdRequest) {
            NewEPMessage.GetSessionIdRequest request = (NewEPMessage.GetSessionIdRequest) message;
            int pathId = endpointId("path|" + request.getEpId() + "|" + new TreeMap<>(request.getSessionAttributes()), "path");
            int sessionId = nextSessionId++;
            sessionByPath.put(pathId, sessionId);
            return new NewEPMessage.GetSessionIdResponse(request.getRequestId(), pathId, sessionId, new ArrayList<Integer>());
        }
        if (message instanceof PathDisconnectedMessage.Request) {
            int pathId = ((PathDisconnectedMessage.Request) message).getPathId();
            Integer sessionId = sessionByPath.remove(pathId);
            return new PathDisconnectedMessage.Response(pathId, sessionId == null ? 0 : sessionId);
        }
        if (message instanceof MobileAppListMessage.Request) {
            return new MobileAppListMessage.Response(appKeys());
        }
        if (message instanceof NewMobileEPMessage.Request) {
            NewMobileEPMessage.Request request = (NewMobileEPMessage.Request) message;
            int epId = endpointId("mobile|" + request.getAccountId() + "|" + request.getDeviceId(), "mobile");
            Endpoint endpoint = endpoints.get(epId);
            return new NewMobileEPMessage.Response(epId, endpoint.agentState, endpoint.logLevel);
        }
        if (message instanceof NewHostEPMessage.Request) {
            return new NewHostEPMessage.Response(endpointId("host|" + ((NewHostEPMessage.Request) message).getHostName(), "host"));
        }
        if (message instanceof GetConnectedVdiEndpointsMessage.Request) {
            return new GetConnectedVdiEndpointsMessage.Response(connectedVdiEndpoints, System.currentTimeMillis());
        }
        if (message instanceof ChangeAgentOperationalParametersMessage) {
            for (JsonNode epId : tree.path("epIds")) {
                Endpoint endpoint = endpoints.get(epId.asInt());
                if (endpoint != null && tree.hasNonNull("agentState")) {
                    endpoint.agentState = AgentState.valueOf(tree.get("agentState").asText());
                }
                if (endpoint != null && tree.hasNonNull("agentLogLevel")) {
                    endpoint.logLevel = AgentLogLevel.valueOf(tree.get("agentLogLevel").asText());
                }
            }
            return null;
        }
        if (message instanceof EpConnectivityStatusMessage) {
            Iterator<Map.Entry<String, JsonNode>> statuses = tree.path("statuses").fields();
            while (statuses.hasNext()) {
                Map.Entry<String, JsonNode> status = statuses.next();
                if ("Disconnected".equals(status.getValue().asText())) {
                    connectedVdiEndpoints.remove(Integer.valueOf(status.getKey()));
                }
            }
            return null;
        }
        return null;
    }

    private AgentConfigurationDataFile.Data agentConfiguration() throws IOException {
        if (agentConfiguration == null) {
            agentConfiguration = AgentConfigurationDataFile.read(new File(dataFolder, "agent-configuration.txt"));
        }
        return agentConfiguration;
    }

    private Map<String, Integer> accounts() throws IOException {
        if (accounts == null) {
            accounts = new LinkedHashMap<>();
            for (String line : dataLines("accounts.txt")) {
                int eq = line.indexOf('=');
                accounts.put(line.substring(0, eq).trim(), Integer.valueOf(line.substring(eq + 1).trim()));
            }
        }
        return accounts;
    }

    private Set<String> appKeys() throws IOException {
        if (appKeys == null) {
            appKeys = new LinkedHashSet<>(dataLines("mobile-apps.txt"));
        }
        return appKeys;
    }

    private List<String> dataLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataFolder, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /**
     * The endpoint's parameters for the configuration EPM services holds: its enabled monitors and
     * activities, and its state and log level. The ids name the combination, so a change makes new ids.
     */
    private EpConfigParams epConfigParams(int epId, Endpoint endpoint) throws IOException {
        AgentConfigurationDataFile.Data data = agentConfiguration();
        AgentState state = endpoint == null ? AgentState.Active : endpoint.agentState;
        AgentLogLevel logLevel = endpoint == null ? AgentLogLevel.Default : endpoint.logLevel;
        EpConfigParams params;
        if (endpoint != null && endpoint.kind.equals("mobile")) {
            params = new MobileEpConfigParams(data.version, epId);
        } else {
            Map<Integer, Set<Integer>> enabled = new TreeMap<>();
            for (Map.Entry<Integer, Set<Integer>> entry : data.enabledActivitiesByMonitor.entrySet()) {
                enabled.put(entry.getKey(), new TreeSet<>(entry.getValue()));
            }
            int configId = positiveId("v" + data.version + "|" + enabled + "|" + state + "|" + logLevel);
            int enabledMonitorsConfigId = positiveId("monitors|" + enabled.keySet());
            EpConfigSuperSets superSets = new EpConfigSuperSets(configId, enabledMonitorsConfigId, enabled);
            KnownNames.AGENT_VERSION version = endpoint == null ? null : endpoint.agentVersion;
            if (version != null && !version.isWindowsAgent()) {
                params = new MacEpConfigParams(data.version, epId, version, superSets);
            } else {
                DeviceType deviceType = endpoint == null || endpoint.deviceType == null ? EndPointType.WORKSTATION.getDeviceType(false) : endpoint.deviceType;
                params = new WindowsEpConfigParams(data.version, epId, version, deviceType, superSets);
            }
        }
        params.getOperationalParams().put(EpOperationalParam.AGENT_STATE, state);
        params.getOperationalParams().put(EpOperationalParam.AGENT_LOG_LEVEL, logLevel);
        return params;
    }

    private static int positiveId(String key) {
        return Math.max(1, key.hashCode() & 0x7fffffff);
    }

    private int endpointId(String key, String kind) {
        Integer id = endpointIds.get(key);
        if (id == null) {
            id = nextEndpointId++;
            endpointIds.put(key, id);
            File file = new File(recordFolder, "endpoint-ids.txt");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                out.write(id + "\t" + key + "\n");
            } catch (IOException e) {
                LOG.error("cannot keep endpoint id in " + file, e);
            }
        }
        if (!endpoints.containsKey(id)) {
            endpoints.put(id, new Endpoint(kind));
        }
        return id;
    }

    private void loadEndpointIds() {
        File file = new File(recordFolder, "endpoint-ids.txt");
        if (!file.exists()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    int id = Integer.parseInt(line.substring(0, tab));
                    endpointIds.put(line.substring(tab + 1), id);
                    nextEndpointId = Math.max(nextEndpointId, id + 1);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOG.error("cannot read endpoint ids from " + file, e);
        }
    }

    // ---------------------------------------------------------------- the inbox

    private void pollInbox() {
        File[] files = inboxFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            boolean ok = false;
            try {
                JsonNode root = mapper.readTree(file);
                Class<?> type = Class.forName(root.path("class").asText());
                CLDestination to = root.hasNonNull("to") ? CLDestination.valueOf(root.get("to").asText()) : null;
                Object message = type == PublishNewAgentConfigurationMessage.class
                        ? publishMessage()
                        : mapper.treeToValue(root.has("body") ? root.get("body") : mapper.createObjectNode(), type);
                synchronized (this) {
                    takeIn(message);
                }
                LOG.info("EPM services sends {} ({})", message, file.getName());
                post(message, busesOf(to));
                ok = true;
            } catch (Exception e) {
                LOG.error("cannot take in inbox file " + file, e);
            }
            try {
                Files.move(file.toPath(), new File(new File(inboxFolder, ok ? "processed" : "failed"), file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOG.error("cannot move inbox file " + file, e);
                file.delete();
            }
        }
    }

    /**
     * EPM services' own view follows what it sends.
     */
    private void takeIn(Object message) throws IOException {
        if (message instanceof AccountChangedMessage) {
            AccountChangedMessage change = (AccountChangedMessage) message;
            if (change.isEnabled()) {
                accounts().put(change.getAccountKey(), change.getId());
            } else {
                accounts().remove(change.getAccountKey());
            }
        } else if (message instanceof RegisteredMobileAppsChangedMessage) {
            RegisteredMobileAppsChangedMessage change = (RegisteredMobileAppsChangedMessage) message;
            if (change.isDeleted()) {
                appKeys().remove(change.getAppKey());
            } else {
                appKeys().add(change.getAppKey());
            }
        } else if (message instanceof RedirectEndpointMessage) {
            Endpoint endpoint = endpoints.get(((RedirectEndpointMessage) message).endpointId);
            if (endpoint != null) {
                endpoint.redirectedTo = ((RedirectEndpointMessage) message).toEpmId;
            }
        } else if (message instanceof VdiAgentConnectMessage) {
            VdiAgentConnectMessage connect = (VdiAgentConnectMessage) message;
            connectedVdiEndpoints.put(connect.getEpId(), connect.getVdiIdentificationAttribute());
        } else if (message instanceof VdiAgentDisconnectMessage) {
            for (Integer epId : ((VdiAgentDisconnectMessage) message).getEpIds()) {
                connectedVdiEndpoints.remove(epId);
            }
        }
    }

    /**
     * The agent configuration data file, read again, becomes the configuration EPM services holds and
     * publishes, with the parameters of every agent and mobile endpoint it knows.
     */
    private synchronized PublishNewAgentConfigurationMessage publishMessage() throws IOException {
        agentConfiguration = AgentConfigurationDataFile.read(new File(dataFolder, "agent-configuration.txt"));
        Map<Integer, EpConfigParams> agents = new TreeMap<>();
        Map<Integer, EpConfigParams> mobiles = new TreeMap<>();
        for (Map.Entry<Integer, Endpoint> entry : endpoints.entrySet()) {
            if (entry.getValue().kind.equals("agent")) {
                agents.put(entry.getKey(), epConfigParams(entry.getKey(), entry.getValue()));
            } else if (entry.getValue().kind.equals("mobile")) {
                mobiles.put(entry.getKey(), epConfigParams(entry.getKey(), entry.getValue()));
            }
        }
        Map<String, Map<Integer, EpConfigParams>> params = new HashMap<>();
        params.put(PublishNewAgentConfigurationMessage.AGENTFULL_EP, agents);
        params.put(PublishNewAgentConfigurationMessage.MOBILE, mobiles);
        return new PublishNewAgentConfigurationMessage(agentConfiguration.version,
                (com.evvirex.common.agent.configuration.AgentConfiguration) SerializationUtils.clone(agentConfiguration.configuration), params);
    }
}
