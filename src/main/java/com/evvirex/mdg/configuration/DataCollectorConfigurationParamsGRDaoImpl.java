/*
 * Loads general settings for every mobile data collector capability from two XML values in a
 * configuration registry, a base template and a package override, and serves them by account,
 * capability and package name. The constructor fills the cache and then registers for change
 * notices on both registry roots. Each notice rebuilds a complete new cache outside the lock,
 * swaps it in under the write lock when it differs, and posts a change event. Parsing runs from
 * XML text to a DOM, then to flat dotted-key maps per account, and then into
 * DCConfigurationParameters, which merge defaults, all-package overrides and per-package overrides
 * into one ready map per package.
 */
package com.evvirex.mdg.configuration;

import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;
import com.evvirex.system.gr.common.GRException;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.wellknownplaces.MOBILE_DC_CAPABILITY;
import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DataCollectorConfigurationParamsGRDaoImpl implements DataCollectorConfigurationParamsDAO, IGRSlave.INotificationHandler {
    private static Logger LOG = LoggerFactory.getLogger(DataCollectorConfigurationParamsGRDaoImpl.class);
    /**
     * Shared key for two things: an override whose Package name attribute is empty, and the merged
     * defaults that unknown package names fall back to.
     */
    private static final String ALL_PACKAGES = "ALL_PACKAGES";
    /**
     * Registry root of the base settings; each capability's path is appended after a dot to form
     * the queried path.
     */
    private static final String TEMPLATE_LOCATION = "evvirex.mobile.configuration.templates";
    /**
     * Registry root of the package overrides, queried with the same appended capability path as
     * the template root.
     */
    private static final String OVERRIDE_TEMPLATE_LOCATION = "evvirex.mobile.configuration.override";

    private IGRSlave grSlave;
    private EventBus eventBus;
    /**
     * Guards the cache reference: refresh swaps it under the write lock, and getGeneralSettings
     * reads it under the read lock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Maps capability to account id to merged parameters, with account 0 as the default for
     * unlisted accounts. This class only replaces the whole map and never edits it after building.
     */
    private Map<MOBILE_DC_CAPABILITY, Map<Integer, DCConfigurationParameters>> generalSettingsParamsCache = new HashMap<MOBILE_DC_CAPABILITY, Map<Integer, DCConfigurationParameters>>();

    public DataCollectorConfigurationParamsGRDaoImpl(IGRSlave grSlave, EventBus eventBus) {
        this.grSlave = grSlave;
        this.eventBus = eventBus;
        // The cache is loaded before registering for changes; a capability that fails to load is
        // simply absent from the map.
        this.generalSettingsParamsCache = readGeneralSettingsParams();
        this.grSlave.registerNotification(this, TEMPLATE_LOCATION, OVERRIDE_TEMPLATE_LOCATION);
    }

    @Override
    public void onChange(Set<ChangePath> paths) {
        LOG.info("Enter onChange():: [{}]", paths);
        refreshGeneralSettingsParams();
        LOG.info("Exit onChange()::");
    }

    private void refreshGeneralSettingsParams() {
        LOG.info("Enter refreshGeneralSettingsParams()::");
        // Registry queries and parsing happen before the write lock is taken, so lookups keep
        // running on the old cache in the meantime.
        final Map<MOBILE_DC_CAPABILITY, Map<Integer, DCConfigurationParameters>> newGeneralSettingsParams = readGeneralSettingsParams();
        lock.writeLock().lock();
        try {
            // Map equality reaches DCConfigurationParameters.equals, which compares the merged
            // per-package maps, so a reload with identical content keeps the old instances.
            final boolean isSettingsChanged = !this.generalSettingsParamsCache.equals(newGeneralSettingsParams);
            LOG.info("GeneralSettingsParams changed[{}] , \nprevious params: [{}] ,\n new params: [{}]", isSettingsChanged, this.generalSettingsParamsCache, newGeneralSettingsParams);
            if (isSettingsChanged) {
                this.generalSettingsParamsCache = newGeneralSettingsParams;
            }
        } finally {
            lock.writeLock().unlock();
        }
        // Posted after every refresh, changed or not, and only after the write lock is released,
        // so a subscriber that reads settings from this class is not held up by the lock taken
        // here.
        eventBus.post(new DataCollectorConfigurationParamsChangeEvent());
        LOG.info("Exit refreshGeneralSettingsParams()::");
    }

    /**
     * Builds one entry per capability. An exception for one capability is logged and that
     * capability is left out, so the others still load. Lookups for the missing one then return
     * empty settings, and on refresh the new map replaces any earlier data for it.
     */
    private Map<MOBILE_DC_CAPABILITY, Map<Integer, DCConfigurationParameters>> readGeneralSettingsParams() {
        LOG.info("Enter readGeneralSettingsParams()::");
        Map<MOBILE_DC_CAPABILITY, Map<Integer, DCConfigurationParameters>> generalSettingsParams = new HashMap<MOBILE_DC_CAPABILITY, Map<Integer, DCConfigurationParameters>>();
        for (MOBILE_DC_CAPABILITY dcCapability : MOBILE_DC_CAPABILITY.values()) {
            try {
                Map<Integer, DCConfigurationParameters> dcConfigurationParameters = buildDCConfigurationParams(dcCapability);
                generalSettingsParams.put(dcCapability, dcConfigurationParameters);
            } catch (Exception e) {
                LOG.error("failed to refresh DCConfigurationParameters for " + dcCapability, e);
            }
        }
        LOG.info("Exit readGeneralSettingsParams():: generalSettingsParams[{}]", Joiner.on("\n").withKeyValueSeparator("=").join(generalSettingsParams));
        return generalSettingsParams;
    }

    /**
     * A capability without a registry path gets a single account 0 entry built from empty maps, so
     * any account and package resolves to an empty settings map for it.
     */
    private Map<Integer, DCConfigurationParameters> buildDCConfigurationParams(MOBILE_DC_CAPABILITY dcCapability) throws Exception {
        Map<Integer, DCConfigurationParameters> configurationParameters = null;
        if (dcCapability.getGrConfigurationPath() != null) {
            // Both values are read as bytes, with an empty byte array as the default, and decoded
            // with the platform default charset.
            String generalSettingsXML = new String(this.grSlave.queryValue(TEMPLATE_LOCATION + "." + dcCapability.getGrConfigurationPath(), "general_settings", false, "".getBytes()));
            String overrideGeneralSettingsXML = new String(this.grSlave.queryValue(OVERRIDE_TEMPLATE_LOCATION + "." + dcCapability.getGrConfigurationPath(), "general_settings", false, "".getBytes()));
            configurationParameters = buildDCConfigurationParams(generalSettingsXML, overrideGeneralSettingsXML);

        } else {
            configurationParameters = new HashMap<Integer, DCConfigurationParameters>();
            configurationParameters.put(0, new DCConfigurationParameters(Collections.EMPTY_MAP, Collections.EMPTY_MAP));
        }
        return configurationParameters;
    }


    /**
     * Combines the two parsed documents account by account, and each account falls back to account
     * 0 for the half it lacks. Example: the template lists accounts 0 and 5, and the override
     * lists 0 and 7. Account 5 gets its own settings with account 0's overrides, account 7 gets
     * account 0's settings with its own overrides, and account 0 gets both of its own.
     */
    private Map<Integer, DCConfigurationParameters> buildDCConfigurationParams(String generalSettingsXML, String packagesOverrideXML) throws Exception {
        Map<Integer, DCConfigurationParameters> configurations = new HashMap<Integer, DCConfigurationParameters>();
        Map<Integer, Map<String, String>> accountsGeneralSettings = buildAccountGeneralSettings(generalSettingsXML);
        Map<Integer, Map<String, Map<String, String>>> accountPackageOverrides = buildAccountsPackageOverridesGeneralSettings(packagesOverrideXML);
        // Every account that appears in either XML gets an entry.
        Set<Integer> accounts = new HashSet<Integer>(accountsGeneralSettings.keySet());
        accounts.addAll(accountPackageOverrides.keySet());
        for (Integer account : accounts) {
            Map<String, String> generalSettings = accountsGeneralSettings.get(account);
            // there are no general settings per account so use the general settings for all accounts
            generalSettings = generalSettings != null ? generalSettings : accountsGeneralSettings.getOrDefault(0, Collections.<String, String>emptyMap());
            // there is an override per package
            Map<String, Map<String, String>> packageOverrides = accountPackageOverrides.get(account);
            // there is no override per account so use override for all accounts
            packageOverrides = packageOverrides != null ? packageOverrides : accountPackageOverrides.getOrDefault(0, Collections.<String, Map<String, String>>emptyMap());
            configurations.put(account, new DCConfigurationParameters(generalSettings, packageOverrides));
        }
        return configurations;
    }

    /**
     * Account elements are found at any depth by tag name. Each needs an id attribute that parses
     * as an integer, otherwise the resulting exception aborts this capability's load. When an id
     * repeats, the later element wins.
     */
    private Map<Integer, Map<String, Map<String, String>>> buildAccountsPackageOverridesGeneralSettings(String packagesOverrideXML) throws Exception {
        Map<Integer, Map<String, Map<String, String>>> packageOverridesGeneralSettings = new HashMap<Integer, Map<String, Map<String, String>>>();
        Document document = XMLUtil.stringToDom(packagesOverrideXML);
        NodeList accounts = document.getElementsByTagName("Account");
        for (int i = 0; i < accounts.getLength(); i++) {
            Node node = accounts.item(i);
            String accountIdStr = node.getAttributes().getNamedItem("id").getNodeValue();
            // Relative XPath from the Account node, so only Package elements under that account's
            // own DataCollectorPackages child are read.
            NodeList pckOverrides = XPathHelper.evaluateNodeList("DataCollectorPackages/Package", node);
            Map<String, Map<String, String>> overridesGeneralSettings = buildPackageOverridesGeneralSettings(pckOverrides);
            packageOverridesGeneralSettings.put(Integer.valueOf(accountIdStr), overridesGeneralSettings);
        }
        return packageOverridesGeneralSettings;
    }


    /**
     * Turns Package elements into a map from package name to flattened override map. The name
     * attribute is required, and an empty name stands for ALL_PACKAGES. A package whose settings
     * flatten to nothing is dropped, and a repeated name keeps the later element.
     */
    private Map<String, Map<String, String>> buildPackageOverridesGeneralSettings(NodeList pckOverrides) {
        Map<String, Map<String, String>> packagesOverrideParams = new HashMap<String, Map<String, String>>();
        for (int i = 0; i < pckOverrides.getLength(); i++) {
            String packageName = pckOverrides.item(i).getAttributes().getNamedItem("name").getNodeValue();
            if (packageName.isEmpty()) {
                packageName = ALL_PACKAGES;
            }
            LOG.info("reading general settings for package [{}]", packageName);
            Node pckGeneralSettings = XPathHelper.evaluateNode("GeneralSettingsParameters", pckOverrides.item(i));
            Map<String, String> overrideParams = new HashMap<String, String>();
            populateConfigurationProperties(overrideParams, pckGeneralSettings.getChildNodes(), "");
            if (!overrideParams.isEmpty()) {
                LOG.info("setting package [{}] override params [{}]", packageName, overrideParams);
                packagesOverrideParams.put(packageName, overrideParams);
            }
        }
        return packagesOverrideParams;
    }

    /**
     * Build a map from account ID to a map of that account's general settings
     */
    private Map<Integer, Map<String, String>> buildAccountGeneralSettings(String generalSettingsXML) throws SAXException, ParserConfigurationException, IOException {
        // Uses the same Account lookup and id rules as the override parser; each account's
        // GeneralSettingsParameters child is flattened into dotted keys, and a repeated id keeps
        // the later element.
        Map<Integer, Map<String, String>> accountConfigurations = new HashMap<Integer, Map<String, String>>();
        Document document = XMLUtil.stringToDom(generalSettingsXML);
        NodeList accounts = document.getElementsByTagName("Account");
        for (int i = 0; i < accounts.getLength(); i++) {
            Node node = accounts.item(i);
            String accountIdStr = node.getAttributes().getNamedItem("id").getNodeValue();
            Node generalSettingsNode = XPathHelper.evaluateNode("GeneralSettingsParameters", node);
            Map<String, String> configurationParams = buildGeneralSettings(generalSettingsNode);
            accountConfigurations.put(Integer.valueOf(accountIdStr), configurationParams);
        }
        return accountConfigurations;
    }

    private Map<String, String> buildGeneralSettings(Node generalSettingsNode) {
        Map<String, String> configurationParams = new HashMap<String, String>();
        populateConfigurationProperties(configurationParams, generalSettingsNode.getChildNodes(), "");
        return configurationParams;
    }

    @Override
    public Map<String, String> getGeneralSettings(int account, MOBILE_DC_CAPABILITY mobileDcCapability, String packageName) {
        // Lookup falls back twice: an unknown account uses account 0, and an unknown package uses
        // ALL_PACKAGES. The returned map is the cached instance, not a copy. A capability that
        // failed to load, or an unknown account with no account 0, gives empty settings.
        Map<String, String> generalSettings = new HashMap<String, String>();
        lock.readLock().lock();
        try {
            // A capability missing from the cache, such as one whose load failed, yields an empty
            // account map and so the empty HashMap created above.
            Map<Integer, DCConfigurationParameters> accountsConfigurations = generalSettingsParamsCache.getOrDefault(mobileDcCapability, Collections.<Integer, DCConfigurationParameters>emptyMap());
            DCConfigurationParameters dcConfigurationParameters = accountsConfigurations.get(account);
            if (dcConfigurationParameters != null) {
                // Never null here, because each DCConfigurationParameters always stores an
                // ALL_PACKAGES entry for the fallback to use.
                generalSettings = dcConfigurationParameters.getGeneralSettingsParams(packageName);
            } else {
                // Account 0 serves accounts that appear in neither XML document for this
                // capability.
                dcConfigurationParameters = accountsConfigurations.get(0);
                if (dcConfigurationParameters != null) {
                    generalSettings = dcConfigurationParameters.getGeneralSettingsParams(packageName);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
        return generalSettings;
    }

    /**
     * Flattens an element tree into dotted keys and skips non-element nodes at each level. An
     * element with more than one child node is recursed into, with its name and a dot added to the
     * prefix; otherwise its text content becomes the value. Example: Net containing Timeout 5 with
     * whitespace between the tags gives Net.Timeout=5, but written on one line Net has a single
     * child and is stored as Net=5. A repeated key keeps the later value.
     */
    private void populateConfigurationProperties(Map<String, String> configurationParams, NodeList childNodes, String configurationKeyPrefix) {
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getChildNodes() != null && node.getChildNodes().getLength() > 1) {
                    populateConfigurationProperties(configurationParams, node.getChildNodes(), configurationKeyPrefix + node.getNodeName() + ".");
                } else {
                    String attributeName = configurationKeyPrefix + node.getNodeName();
                    String attributeValue = node.getTextContent();
                    LOG.info("populating configuration property [{}] with value [{}]", attributeName, attributeValue);
                    configurationParams.put(attributeName, attributeValue);
                }
            }
        }
    }

    /**
     * Holds one account's settings, precomputed per package. ALL_PACKAGES maps to the general
     * settings with the all-package override applied, and each overridden package maps to that
     * result with its own overrides on top. Setting keys match case-insensitively, so when two
     * keys differ only in case, the first spelling stays and the later value replaces the earlier
     * one.
     */
    static class DCConfigurationParameters {
        private Map<String, Map<String, String>> packageSpecificGeneralSettings = new HashMap<String, Map<String, String>>();

        public DCConfigurationParameters(Map<String, String> generalSettings, Map<String, Map<String, String>> packageOverrides) {

            Map<String, String> generalParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            generalParams.putAll(generalSettings);
            // Read, not removed: the map passed in may be account 0's, shared by other accounts. The
            // loop below merges the ALL_PACKAGES entry into the same merged defaults again.
            Map<String, String> globalOverrides = packageOverrides.get(ALL_PACKAGES);
            if (globalOverrides != null) {
                generalParams.putAll(globalOverrides);
            }

            packageSpecificGeneralSettings.put(ALL_PACKAGES, generalParams);
            // Example: defaults A=1, B=1, C=1; ALL_PACKAGES override B=2, C=2; package p override
            // C=3, D=4. Then ALL_PACKAGES holds A=1, B=2, C=2 and p holds A=1, B=2, C=3, D=4.
            for (Map.Entry<String, Map<String, String>> packageOverrideEntry : packageOverrides.entrySet()) {
                Map<String, String> packageSpecificParams = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                packageSpecificParams.putAll(generalParams);
                packageSpecificParams.putAll(packageOverrideEntry.getValue());
                packageSpecificGeneralSettings.put(packageOverrideEntry.getKey(), packageSpecificParams);
            }
        }

        /**
         * Package names match exactly and case-sensitively; an unknown name, or null, gets the
         * ALL_PACKAGES map.
         */
        public Map<String, String> getGeneralSettingsParams(String packageName) {
            Map<String, String> generalParams = packageSpecificGeneralSettings.get(packageName);
            if (generalParams == null) {
                generalParams = packageSpecificGeneralSettings.get(ALL_PACKAGES);
            }
            return generalParams;
        }

        /**
         * Compares only the merged per-package maps; refresh relies on this to detect an unchanged
         * reload.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DCConfigurationParameters that = (DCConfigurationParameters) o;

            if (packageSpecificGeneralSettings != null ? !packageSpecificGeneralSettings.equals(that.packageSpecificGeneralSettings) : that.packageSpecificGeneralSettings != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return packageSpecificGeneralSettings != null ? packageSpecificGeneralSettings.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "DCConfigurationParameters{" +
                    "packageSpecificGeneralSettings=" + Joiner.on("\n").withKeyValueSeparator("=").join(packageSpecificGeneralSettings) +
                    '}';
        }
    }

    public static void main(String... args) throws Exception {

        String generalSettingsXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<GeneralSettingsParameters>\n" +
                "    <GeneralTemplateParam>General</GeneralTemplateParam>\n" +
                "    <GeneralTemplateOverrideParam>General</GeneralTemplateOverrideParam>\n" +
                "    <GeneralTemplatePckOverrideParam>General</GeneralTemplatePckOverrideParam>\n" +
                "</GeneralSettingsParameters>\n";

        String overrideXML = "<DataCollectorPackages>\n" +
                "<Package name=\"\">\n" +
                "<GeneralSettingsParameters>\n" +
                "    <GeneralTemplateOverrideParam>GeneralOverride</GeneralTemplateOverrideParam>\n" +
                "    <GeneralTemplatePckOverrideParam>GeneralOverride</GeneralTemplatePckOverrideParam>\n" +
                "</GeneralSettingsParameters>\n" +
                "</Package>\n" +
                "    \n" +
                "<Package name=\"com.evvirex.agent\">\n" +
                "<GeneralSettingsParameters>\n" +
                "    <GeneralTemplatePckOverrideParam>PckGeneralOverride</GeneralTemplatePckOverrideParam>\n" +
                "    <GeneralTemplatePckParam>PckParam</GeneralTemplatePckParam>\n" +
                "</GeneralSettingsParameters>\n" +
                "</Package>\n" +
                "    \n" +
                "</DataCollectorPackages>";


        // In-memory registry for a local run. Queries under the template root return the template
        // text and those under the override root return the override text; the other methods do
        // nothing or return null.
        IGRSlave igrSlave = new IGRSlave() {
            public void init() throws Exception {
            }

            public void terminate() {
            }

            @Override
            public void registerNotification(INotificationHandler handler, String... pathRoots) throws GRException {
            }

            @Override
            public void unregisterNotification(INotificationHandler handler) {
            }

            @Override
            public Object queryValue(String path, String name, boolean useInheritance) throws GRException {
                return null;
            }

            public Object queryValue(String path, String name, Integer pathLevelsToKeep) throws GRException {
                return null;
            }

            @Override
            public <T> T queryValue(String path, String name, boolean useInheritance, T defaultValue) throws GRException {
                if (path.contains(TEMPLATE_LOCATION)) {
                    return (T) generalSettingsXML.getBytes();
                }
                if (path.contains(OVERRIDE_TEMPLATE_LOCATION)) {
                    return (T) overrideXML.getBytes();
                }
                return defaultValue;
            }

            public Iterator<String> enumeratePaths(String parentPath) {
                return null;
            }

            @Override
            public Iterator<String> enumerateNames(String path) throws GRException {
                return null;
            }

            public Collection<String> findPath(String path, String filterRegexp) {
                return null;
            }
        };
        // The constructor reads both XML texts through this registry for each capability that has
        // a registry path.
        DataCollectorConfigurationParamsGRDaoImpl grdAo = new DataCollectorConfigurationParamsGRDaoImpl(igrSlave, new EventBus());
        // Looks up account 0, first for a package that has an override of its own, then for one
        // that has none.
        Map<String, String> pckGeneralSettings = grdAo.getGeneralSettings(0, MOBILE_DC_CAPABILITY.IOS_SDK_1_1, "com.evvirex.agent");
        System.out.println(pckGeneralSettings);

        Map<String, String> generalSettings = grdAo.getGeneralSettings(0, MOBILE_DC_CAPABILITY.IOS_SDK_1_1, "com.evvirex.com2");
        System.out.println(generalSettings);
    }
}
