/*
 * Stand-in for a vCenter server: a SOAP responder on a loopback URL that vijava 5.1 talks to unchanged,
 * answering from an inventory file (format: VCenterInventory), read again when its content changes.
 * Replies are vijava's own data objects written with XmlGen.toXML, the form its fromXML reads back; a
 * request's operation is the first element of the SOAP body.
 *
 * Operations: RetrieveServiceContent, Login (InvalidLogin on a wrong user or password), Logout,
 * FindByInventoryPath (a container of the inventory, or nothing), CreateContainerView (the hosts or VMs
 * under the container), CreateListView / ModifyListView / DestroyView, RetrieveProperties (inventory
 * properties, "view" of a view, "perfCounter" of the performance manager), CreatePropertyCollector /
 * DestroyPropertyCollector, CreateFilter (InvalidProperty on a path no object of that type has; each
 * root object is a view whose members are reported), WaitForUpdatesEx (enter / modify / leave against
 * what that filter reported last, the full state for version "", nothing when nothing changed) and
 * QueryPerf (CSV series of the inventory's samples, the last maxSample ones, 20 s apart up to now).
 *
 * Started by the platform stand-in when the GR file has evvirex.vdi.vCenterStandIn/url (e.g.
 * http://127.0.0.1:7443/sdk) and .../inventory (the inventory file), or by a test.
 */
package com.evvirex.vdi.standin;

import com.evvirex.system.gr.slave.IGRSlave;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.ws.XmlGen;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VCenterStandIn {
    private static final Logger LOG = LoggerFactory.getLogger(VCenterStandIn.class);
    private static final String SETTINGS_PATH = "evvirex.vdi.vCenterStandIn";
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>";
    private static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";
    private static final int SAMPLE_INTERVAL_SECONDS = 20;

    private final File inventoryFile;
    private byte[] inventoryContent;
    private VCenterInventory inventory;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, Map<String, Filter>> collectors = new HashMap<>();
    private int nextId = 1;
    private int updateVersion;

    /** A ContainerView (container and type) or a ListView (members). */
    private static final class View {
        String container;
        String type;
        final Set<String> members = new LinkedHashSet<>();
    }

    /** A property filter: the views it starts from, the type and paths it reports, and what it reported last. */
    private static final class Filter {
        final List<String> roots = new ArrayList<>();
        String type;
        final List<String> paths = new ArrayList<>();
        Map<String, Map<String, Object>> reported = new LinkedHashMap<>();
    }

    /** Thrown by an operation; answered as a SOAP fault with this detail element. */
    private static final class Fault extends Exception {
        final String detail;

        Fault(String message, String detail) {
            super(message);
            this.detail = detail;
        }
    }

    /**
     * The stand-in the GR file names, started; null when it names none.
     */
    public static VCenterStandIn startIfConfigured(IGRSlave gr) throws IOException {
        String url = gr.queryValue(SETTINGS_PATH, "url", false, null);
        if (url == null) {
            return null;
        }
        return new VCenterStandIn(new URL(url), new File(gr.queryValue(SETTINGS_PATH, "inventory", false, "stubs/data/vcenter/inventory.txt")));
    }

    public VCenterStandIn(URL url, File inventoryFile) throws IOException {
        this.inventoryFile = inventoryFile;
        inventoryContent = Files.readAllBytes(inventoryFile.toPath());
        inventory = VCenterInventory.read(inventoryFile);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 50);
        server.createContext(url.getPath().isEmpty() ? "/" : url.getPath(), this::handle);
        server.setExecutor(executor);
        server.start();
        LOG.info("vCenter stand-in listening on {} with inventory {}", url, inventoryFile);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        String operation = "?";
        try {
            Element request = (Element) new SAXReader().read(exchange.getRequestBody()).getRootElement()
                    .element("Body").elements().get(0);
            operation = request.getName();
            synchronized (this) {
                readInventoryIfChanged();
                reply = "<" + operation + "Response xmlns=\"urn:vim25\">" + answer(operation, request) + "</" + operation + "Response>";
            }
        } catch (Fault fault) {
            LOG.info("vCenter stand-in: {} fails with {}", operation, fault.getMessage());
            status = 500;
            reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + fault.getMessage()
                    + "</faultstring><detail>" + fault.detail + "</detail></soapenv:Fault>";
        } catch (Exception e) {
            LOG.error("vCenter stand-in cannot answer " + operation, e);
            status = 500;
            reply = "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + e + "</faultstring></soapenv:Fault>";
        }
        byte[] body = (ENVELOPE + reply + ENVELOPE_END).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the inventory file again when its content changed; one that cannot be read leaves the last one in use. */
    private void readInventoryIfChanged() {
        try {
            byte[] content = Files.readAllBytes(inventoryFile.toPath());
            if (!Arrays.equals(content, inventoryContent)) {
                inventory = VCenterInventory.read(inventoryFile);
                inventoryContent = content;
                LOG.info("vCenter stand-in: inventory {} read again", inventoryFile);
            }
        } catch (IOException e) {
            LOG.warn("vCenter stand-in keeps its inventory: " + e);
        }
    }

    private String answer(String operation, Element request) throws Fault {
        LOG.debug("vCenter stand-in: {}", operation);
        switch (operation) {
            case "RetrieveServiceContent":
                return XmlGen.toXML("returnval", "ServiceContent", serviceContent());
            case "Login":
                if (!inventory.userName.equals(request.elementText("userName")) || !inventory.password.equals(request.elementText("password"))) {
                    throw new Fault("Cannot complete login due to an incorrect user name or password.", "<InvalidLoginFault xsi:type=\"InvalidLogin\"/>");
                }
                UserSession session = new UserSession();
                session.setKey("session-" + nextId++);
                session.setUserName(inventory.userName);
                session.setFullName(inventory.userName);
                return XmlGen.toXML("returnval", "UserSession", session);
            case "Logout":
                return "";
            case "FindByInventoryPath": {
                String container = inventory.containerByPath.get(request.elementText("inventoryPath"));
                return container == null ? "" : XmlGen.toXML("returnval", "ManagedObjectReference", mor(container));
            }
            case "CreateContainerView": {
                View view = new View();
                view.container = request.element("container").getTextTrim();
                view.type = request.elementText("type");
                return XmlGen.toXML("returnval", "ManagedObjectReference", newView(view, "ContainerView"));
            }
            case "CreateListView": {
                View view = new View();
                for (Element obj : elements(request, "obj")) {
                    view.members.add(obj.getTextTrim());
                }
                return XmlGen.toXML("returnval", "ManagedObjectReference", newView(view, "ListView"));
            }
            case "ModifyListView": {
                View view = views.get(request.element("_this").getTextTrim());
                for (Element add : elements(request, "add")) {
                    view.members.add(add.getTextTrim());
                }
                for (Element remove : elements(request, "remove")) {
                    view.members.remove(remove.getTextTrim());
                }
                return "";
            }
            case "DestroyView":
                views.remove(request.element("_this").getTextTrim());
                return "";
            case "RetrieveProperties":
                return retrieveProperties(request);
            case "CreatePropertyCollector": {
                String collector = "session[stand-in]collector-" + nextId++;
                collectors.put(collector, new LinkedHashMap<String, Filter>());
                return XmlGen.toXML("returnval", "ManagedObjectReference", mor("PropertyCollector", collector));
            }
            case "DestroyPropertyCollector":
                collectors.remove(request.element("_this").getTextTrim());
                return "";
            case "CreateFilter":
                return createFilter(request);
            case "WaitForUpdatesEx": {
                UpdateSet updates = waitForUpdates(collectors.get(request.element("_this").getTextTrim()), request.elementText("version"));
                return updates == null ? "" : XmlGen.toXML("returnval", "UpdateSet", updates);
            }
            case "QueryPerf":
                return queryPerf(request);
            default:
                throw new Fault(operation + " is not supported by the vCenter stand-in", "<NotSupportedFault xsi:type=\"NotSupported\"/>");
        }
    }

    private ServiceContent serviceContent() {
        AboutInfo about = new AboutInfo();
        about.setName("VMware vCenter Server");
        about.setFullName("VMware vCenter Server " + inventory.apiVersion + " (stand-in)");
        about.setVendor("VMware, Inc.");
        about.setVersion(inventory.apiVersion);
        about.setApiType("VirtualCenter");
        about.setApiVersion(inventory.apiVersion);
        about.setInstanceUuid(inventory.instanceUuid);
        ServiceContent content = new ServiceContent();
        content.setAbout(about);
        content.setRootFolder(mor("Folder", "group-d1"));
        content.setPropertyCollector(mor("PropertyCollector", "propertyCollector"));
        content.setViewManager(mor("ViewManager", "ViewManager"));
        content.setSearchIndex(mor("SearchIndex", "SearchIndex"));
        content.setPerfManager(mor("PerformanceManager", "PerfMgr"));
        content.setSessionManager(mor("SessionManager", "SessionManager"));
        return content;
    }

    private ManagedObjectReference newView(View view, String type) {
        String id = "session[stand-in]" + type.toLowerCase() + "-" + nextId++;
        views.put(id, view);
        return mor(type, id);
    }

    /** The members of a view, or the object itself when it is no view. */
    private Set<String> members(String obj) {
        View view = views.get(obj);
        if (view == null) {
            return new LinkedHashSet<>(Arrays.asList(obj));
        }
        if (view.container == null) {
            return new LinkedHashSet<>(view.members);
        }
        Set<String> members = new LinkedHashSet<>();
        for (String id : inventory.typeById.keySet()) {
            if (inventory.typeById.get(id).equals(view.type) && inventory.isUnder(id, view.container)) {
                members.add(id);
            }
        }
        return members;
    }

    private String retrieveProperties(Element request) {
        StringBuilder reply = new StringBuilder();
        for (Element spec : elements(request, "specSet")) {
            List<String> paths = new ArrayList<>();
            for (Element propSet : elements(spec, "propSet")) {
                for (Element path : elements(propSet, "pathSet")) {
                    paths.add(path.getTextTrim());
                }
            }
            for (Element objectSet : elements(spec, "objectSet")) {
                String obj = objectSet.element("obj").getTextTrim();
                List<DynamicProperty> props = new ArrayList<>();
                for (String path : paths) {
                    Object value = value(obj, path);
                    if (value != null) {
                        DynamicProperty prop = new DynamicProperty();
                        prop.setName(path);
                        prop.setVal(value);
                        props.add(prop);
                    }
                }
                ObjectContent content = new ObjectContent();
                content.setObj(mor(objectSet.element("obj").attributeValue("type"), obj));
                content.setPropSet(props.toArray(new DynamicProperty[0]));
                reply.append(XmlGen.toXML("returnval", "ObjectContent", content));
            }
        }
        return reply.toString();
    }

    private Object value(String obj, String path) {
        if (views.containsKey(obj) && path.equals("view")) {
            List<ManagedObjectReference> mors = new ArrayList<>();
            for (String member : members(obj)) {
                mors.add(mor(member));
            }
            ArrayOfManagedObjectReference array = new ArrayOfManagedObjectReference();
            array.setManagedObjectReference(mors.toArray(new ManagedObjectReference[0]));
            return array;
        }
        if (obj.equals("PerfMgr") && path.equals("perfCounter")) {
            ArrayOfPerfCounterInfo array = new ArrayOfPerfCounterInfo();
            array.setPerfCounterInfo(inventory.counters.values().toArray(new com.vmware.vim25.PerfCounterInfo[0]));
            return array;
        }
        Map<String, Object> props = inventory.properties.get(obj);
        return props == null ? null : props.get(path);
    }

    private String createFilter(Element request) throws Fault {
        Element spec = request.element("spec");
        Filter filter = new Filter();
        Element propSet = spec.element("propSet");
        filter.type = propSet.elementText("type");
        for (Element path : elements(propSet, "pathSet")) {
            String name = path.getTextTrim();
            if (!inventory.pathsOf(filter.type).contains(name)) {
                throw new Fault("InvalidProperty " + name, "<InvalidPropertyFault xsi:type=\"InvalidProperty\"><name>" + name + "</name></InvalidPropertyFault>");
            }
            filter.paths.add(name);
        }
        for (Element objectSet : elements(spec, "objectSet")) {
            filter.roots.add(objectSet.element("obj").getTextTrim());
        }
        String id = "session[stand-in]filter-" + nextId++;
        collectors.get(request.element("_this").getTextTrim()).put(id, filter);
        return XmlGen.toXML("returnval", "ManagedObjectReference", mor("PropertyFilter", id));
    }

    /**
     * Each filter's objects now against what it reported last (nothing for version ""); null when no
     * filter has a change.
     */
    private UpdateSet waitForUpdates(Map<String, Filter> filters, String version) {
        List<PropertyFilterUpdate> filterUpdates = new ArrayList<>();
        for (Map.Entry<String, Filter> entry : filters.entrySet()) {
            Filter filter = entry.getValue();
            Map<String, Map<String, Object>> before = version == null || version.isEmpty()
                    ? new LinkedHashMap<String, Map<String, Object>>() : filter.reported;
            Map<String, Map<String, Object>> now = new LinkedHashMap<>();
            for (String root : filter.roots) {
                for (String member : members(root)) {
                    if (filter.type.equals(inventory.typeById.get(member))) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (String path : filter.paths) {
                            Object value = value(member, path);
                            if (value != null) {
                                values.put(path, value);
                            }
                        }
                        now.put(member, values);
                    }
                }
            }
            List<ObjectUpdate> objectUpdates = new ArrayList<>();
            for (Map.Entry<String, Map<String, Object>> object : now.entrySet()) {
                Map<String, Object> old = before.get(object.getKey());
                List<PropertyChange> changes = new ArrayList<>();
                for (Map.Entry<String, Object> value : object.getValue().entrySet()) {
                    if (old == null || !Objects.equals(old.get(value.getKey()), value.getValue())) {
                        PropertyChange change = new PropertyChange();
                        change.setName(value.getKey());
                        change.setOp(PropertyChangeOp.assign);
                        change.setVal(value.getValue());
                        changes.add(change);
                    }
                }
                if (old == null || !changes.isEmpty()) {
                    objectUpdates.add(objectUpdate(filter.type, object.getKey(), old == null ? ObjectUpdateKind.enter : ObjectUpdateKind.modify, changes));
                }
            }
            for (String gone : before.keySet()) {
                if (!now.containsKey(gone)) {
                    objectUpdates.add(objectUpdate(filter.type, gone, ObjectUpdateKind.leave, null));
                }
            }
            filter.reported = now;
            if (!objectUpdates.isEmpty()) {
                PropertyFilterUpdate filterUpdate = new PropertyFilterUpdate();
                filterUpdate.setFilter(mor("PropertyFilter", entry.getKey()));
                filterUpdate.setObjectSet(objectUpdates.toArray(new ObjectUpdate[0]));
                filterUpdates.add(filterUpdate);
            }
        }
        if (filterUpdates.isEmpty()) {
            return null;
        }
        UpdateSet updates = new UpdateSet();
        updates.setVersion(String.valueOf(++updateVersion));
        updates.setFilterSet(filterUpdates.toArray(new PropertyFilterUpdate[0]));
        return updates;
    }

    /** An object's update; the type comes from the filter, as an object that left the inventory has none there. */
    private static ObjectUpdate objectUpdate(String type, String obj, ObjectUpdateKind kind, List<PropertyChange> changes) {
        ObjectUpdate update = new ObjectUpdate();
        update.setObj(mor(type, obj));
        update.setKind(kind);
        update.setChangeSet(changes == null ? null : changes.toArray(new PropertyChange[0]));
        return update;
    }

    /**
     * One CSV metric per entity: for each asked counter and instance ("*" gives every instance the
     * inventory has, "" only the aggregate) the last maxSample values, timestamped 20 s apart up to now.
     */
    private String queryPerf(Element request) {
        StringBuilder reply = new StringBuilder();
        long now = System.currentTimeMillis() / 1000 / SAMPLE_INTERVAL_SECONDS * SAMPLE_INTERVAL_SECONDS * 1000;
        for (Element spec : elements(request, "querySpec")) {
            String entity = spec.element("entity").getTextTrim();
            int maxSample = spec.element("maxSample") == null ? 1 : Integer.parseInt(spec.elementText("maxSample").trim());
            List<PerfMetricSeriesCSV> series = new ArrayList<>();
            int samples = 0;
            for (Element metricId : elements(spec, "metricId")) {
                int counter = Integer.parseInt(metricId.elementText("counterId").trim());
                String instance = metricId.elementText("instance") == null ? "" : metricId.elementText("instance");
                for (VCenterInventory.Sample sample : inventory.samples) {
                    if (sample.entity.equals(entity) && sample.counter == counter
                            && (sample.instance.equals(instance) || instance.equals("*"))) {
                        String[] values = sample.values.split(",");
                        int count = Math.min(maxSample, values.length);
                        samples = Math.max(samples, count);
                        PerfMetricId id = new PerfMetricId();
                        id.setCounterId(counter);
                        id.setInstance(sample.instance);
                        PerfMetricSeriesCSV csv = new PerfMetricSeriesCSV();
                        csv.setId(id);
                        csv.setValue(String.join(",", Arrays.copyOfRange(values, values.length - count, values.length)));
                        series.add(csv);
                    }
                }
            }
            if (series.isEmpty()) {
                continue;
            }
            StringBuilder sampleInfo = new StringBuilder();
            for (int i = samples - 1; i >= 0; i--) {
                sampleInfo.append(sampleInfo.length() == 0 ? "" : ",").append(SAMPLE_INTERVAL_SECONDS).append(',')
                        .append(ISODateTimeFormat.dateTimeNoMillis().withZoneUTC().print(now - i * SAMPLE_INTERVAL_SECONDS * 1000L));
            }
            PerfEntityMetricCSV metric = new PerfEntityMetricCSV();
            metric.setEntity(mor(entity));
            metric.setSampleInfoCSV(sampleInfo.toString());
            metric.setValue(series.toArray(new PerfMetricSeriesCSV[0]));
            reply.append(XmlGen.toXML("returnval", "PerfEntityMetricBase", metric));
        }
        return reply.toString();
    }

    private ManagedObjectReference mor(String id) {
        return mor(inventory.typeById.get(id), id);
    }

    private static ManagedObjectReference mor(String type, String id) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.set_value(id);
        return mor;
    }

    @SuppressWarnings("unchecked")
    private static List<Element> elements(Element parent, String name) {
        return parent.elements(name);
    }
}
