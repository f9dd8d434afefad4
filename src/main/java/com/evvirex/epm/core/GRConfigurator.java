/*
 * Supplies EPM settings from the GR store. At construction it derives the ciid from the machine
 * id, caches the two agent handshake metadata blobs and both EPM address lists, and registers for
 * change notifications on evvirex.epm and evvirex.epmservices. It then checks that this ciid's
 * hostname in the address list resolves to a local interface. Most getters call queryGRValue on
 * every call, and queryGRValue turns a GRException into a logged error, an SNMP alarm and a null
 * result. onChange reloads the address lists when their names change under evvirex.epmservices,
 * and posts GRRawDataConfigurationChanged on the event bus for evvirex.epm changes, at most once
 * per five-second window.
 */
package com.evvirex.epm.core;

import com.evvirex.epm.events.GRRawDataConfigurationChanged;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.gr.common.GRException;
import com.evvirex.system.gr.slave.IGRSlave;
import com.evvirex.system.platforminvoker.PlatformEnvironmentProperties;
import com.evvirex.system.snmp.AlarmSender;
import com.evvirex.system.snmp.SnmpConstants;
import com.evvirex.system.snmp.SystemEventId;
import com.google.common.eventbus.EventBus;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.xpath.XPathConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads this EPM's settings from GR and listens for GR changes under evvirex.epm and
 * evvirex.epmservices. The handshake metadata and address lists are cached. Other getters query
 * GR on every call.
 */
public class GRConfigurator extends Configurator implements IGRSlave.INotificationHandler {
  private static final Logger logger = LoggerFactory.getLogger(GRConfigurator.class);

  /**
   * GR client used for every query and for registering and unregistering this object as a change
   * handler.
   */
  private final IGRSlave grepo;
  private final AlarmSender alarmSender;

  /**
   * The two handshake metadata fields are set once in initialize and are not reloaded by onChange;
   * either stays null if its query failed.
   */
  private byte[] windowsAgentHandshakeAttributesMetadata = null;
  private byte[] macAgentHandshakeAttributesMetadata = null;
  /**
   * Raw XML address list that getHostnameByCIID parses; loadAgentEPMAddresses reloads it at
   * startup and again when a matching GR change arrives.
   */
  private byte[] epmAddressList = null;
  private byte[] agentEpmAddressList = null;

  private static final String EVVIREX = "evvirex";
  private static final String EPM_SERVICES = EVVIREX + ".epmservices";
  private static final String AGENT_CONFIGURATION = ".agentConfiguration";
  private static final String AGENT_EVENT_LOG = EVVIREX + ".agentEventLog";
  /**
   * Prefix of every EPM's settings; onChange tests it with a trailing dot added.
   */
  private static final String allEPMs = EVVIREX + ".epm";

  private static final String PRIVACY = EVVIREX + ".privacy";

  /**
   * Per-EPM GR path set by initialize to evvirex.epm.<ciid>; most EPM getters read from it with
   * inheritance on.
   */
  private String EPM;
  /**
   * Start of the current five-second notification window. It is set at construction, so
   * evvirex.epm changes in the first five seconds are not posted.
   */
  private long lastNotifyTimestamp;

  private String ciid;

  private final EventBus eventBus;

  public GRConfigurator(IGRSlave gr, EventBus eventBus, AlarmSender alarmSender) {
    this.alarmSender = alarmSender;
    this.grepo = gr;
    lastNotifyTimestamp = System.currentTimeMillis();
    // Machine id 7 gives ciid "epm7" and the per-EPM path "evvirex.epm.epm7".
    ciid = "epm" + PlatformEnvironmentProperties.getInstance().getMachineId();
    // initialize must run before validateConfiguration, because the validation parses the
    // epmAddressList that initialize loads.
    initialize(ciid);
    validateConfiguration();
    this.eventBus = eventBus;

  }


  /**
   * Reads one GR value. On a GRException it logs, raises a critical SNMP alarm naming path.name
   * and returns null, so callers get null rather than an exception. The alarm is a file-read event
   * when isFile is set and an item-read event otherwise. Other exceptions are not caught here.
   */
  private Object queryGRValue(String path, String name, boolean useInheritance, boolean isFile) {
    try {

      return grepo.queryValue(path, name, useInheritance);
    } catch (GRException ge) {
      String fullName = path + "." + name;
        if (isFile) {
          logger.error("error retrieving file from GR, key was " + fullName, ge);
          alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM,
                  SystemEventId.DA_FILE_READ_ERROR,
                  SnmpConstants.ProbableCauseX733.CONFIGURATION_OR_CUSTOMISATION_ERROR,
                  SnmpConstants.PerceivedSeverityX733.CRITICAL,
                  fullName + " file read error",
                  SnmpConstants.OriginatingComponent.EPM);
        } else {
          logger.error("error retrieving data from GR, key was " + path + "." + name, ge);
          alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM,
                  SystemEventId.DA_ITEM_READ_ERROR,
                  SnmpConstants.ProbableCauseX733.CONFIGURATION_OR_CUSTOMISATION_ERROR,
                  SnmpConstants.PerceivedSeverityX733.CRITICAL,
                  fullName + " item read error",
                  SnmpConstants.OriginatingComponent.EPM);
        }
      return null;
    }
  }

  private void initialize(String CIID) {
    EPM = "evvirex.epm." + CIID;
    try {
      // A value that is not a byte[] throws ClassCastException and raises one alarm; if the
      // Windows cast fails, the Mac query never runs and both fields stay null.
      windowsAgentHandshakeAttributesMetadata = (byte[]) queryGRValue("evvirex.agent.windowsagent", "handshakeAttributesMetadata", true, true);
      macAgentHandshakeAttributesMetadata = (byte[]) queryGRValue("evvirex.agent.macagent", "handshakeAttributesMetadata", true, true);
    }
    catch (ClassCastException cce){
      alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM,
              SystemEventId.DA_FILE_READ_ERROR,
              SnmpConstants.ProbableCauseX733.CONFIGURATION_OR_CUSTOMISATION_ERROR,
              SnmpConstants.PerceivedSeverityX733.CRITICAL,
              "static attribute query cast error",
              SnmpConstants.OriginatingComponent.EPM);
    }
    // The address lists load before registration, and registration covers both prefixes that
    // onChange handles.
    loadAgentEPMAddresses();
    grepo.registerNotification(this, new String[]{allEPMs, EPM_SERVICES});
  }

  private void loadAgentEPMAddresses() {
    try {
      // A GR failure makes this null. On a cast failure the previous list is kept and an alarm is
      // raised; the next query runs either way.
      epmAddressList = (byte[]) queryGRValue("evvirex.epmservices", "epmAddresses", true, true);
    }
    catch (ClassCastException cce){
        alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM,
                SystemEventId.DA_FILE_READ_ERROR,
                SnmpConstants.ProbableCauseX733.CONFIGURATION_OR_CUSTOMISATION_ERROR,
                SnmpConstants.PerceivedSeverityX733.CRITICAL,
                "epm address list cast error",
                SnmpConstants.OriginatingComponent.EPM);
      }
    try {
      // Passes the just-loaded epmAddressList as the last argument of queryValue. Any exception
      // from the query or from logging its result raises one alarm; if the query itself threw, the
      // previous value is kept.
      agentEpmAddressList = (byte[]) grepo.queryValue("evvirex.epmservices", "agentEpmAddresses", true, epmAddressList);
      logger.info("Loading EPM Address List that will be sent to the agents:" + new String(agentEpmAddressList));
    } catch (Exception e) {
        alarmSender.sendSystemAlarm(SnmpConstants.EventTypeX733.ENVIRONMENTAL_ALARM,
                SystemEventId.DA_FILE_READ_ERROR,
                SnmpConstants.ProbableCauseX733.CONFIGURATION_OR_CUSTOMISATION_ERROR,
                SnmpConstants.PerceivedSeverityX733.CRITICAL,
                "agent epm address list error",
                SnmpConstants.OriginatingComponent.EPM);
      }

  }

  /**
   * Stops GR change callbacks to this object; the cached values are left as they are.
   */
  public void pleaseStop() {
    grepo.unregisterNotification(this);
  }

  @Override
  public byte[] getWindowsAgentHandshakeAttributesMetadata() {
    return windowsAgentHandshakeAttributesMetadata;
  }

  @Override
  public byte[] getMacAgentHandshakeAttributesMetadata() {
    return macAgentHandshakeAttributesMetadata;
  }

  @Override
  public byte[] getAgentEPMAddressList() {
    return agentEpmAddressList;
  }

  @Override
  public int[] getMacAgentIdentifyingAttributeIDs() {
    // Uncached like most getters here: each call queries GR, so a change is seen on the next call,
    // and a failed query yields null.
    return (int[]) queryGRValue("evvirex.agent.macagent", "identificationAttributes", true, false);
  }

  @Override
  public int[] getWindowsAgentIdentifyingAttributeIDs() {
    return (int[]) queryGRValue("evvirex.agent.windowsagent", "identificationAttributes", true, false);
  }

  @Override
  public int[] getClientPathIdentifyingAttributeIDs() {
    return (int[]) queryGRValue("evvirex.epmservices", "clientPathIdentificationAttributes", true, false);
  }

  @Override
  public int getThreadIdleSleepPeriod() {
    return (Integer) queryGRValue(EPM, "threading.idle_sleep_period", true, false);
  }

  @Override
  public int getListenQueueLength() {
    return (Integer) queryGRValue(EPM, "comm.listen.backlog", true, false);
  }

  @Override
  public int[] getSessionIdAttributeIDs() {
    return (int[]) queryGRValue("evvirex.agent.windowsagent", "sessionIdentificationAttributes", true, false);
  }

  @Override
  public String getEncryptValuePrefix() {
    // The privacy values are read with inheritance off, unlike most other getters.
    return (String)queryGRValue(PRIVACY, "encryptValuePrefix", false, false);
  }

  @Override
  public String getEncryptValueSuffix() {
    return (String)queryGRValue(PRIVACY, "encryptValueSuffix", false, false);
  }

  @Override
  public String getPrivacyKey() {
    return (String)queryGRValue(PRIVACY, "key", false, false);
  }

  @Override
  public int[] getPrivateStaticAttributeList() {
    return (int[])queryGRValue(PRIVACY, "privateStaticAttributeList", false, false);
  }

  @Override
  public int[] getSessionIdOtherAttributeIDs() {
    return (int[]) queryGRValue("evvirex.agent.windowsagent", "sessionOtherAttributes", true, false);
  }

  @Override
  public int getSMCycleLength() {
    // The value is in seconds and is converted to milliseconds below.
    int inSecs = (Integer) queryGRValue(EPM, "sm_cycle_length", true, false);

    // A negative product returns Integer.MAX_VALUE. That covers a negative setting or an int wrap:
    // 3,000,000 s times 1000 is 3,000,000,000, which wraps to -1,294,967,296.
    if (inSecs*1000 < 0) {
      org.apache.log4j.Logger.getLogger(getClass()).error("sm_cycle_length is invalid (too big or negative). Returning MAX_INT");
      return Integer.MAX_VALUE;
    }

    return inSecs * 1000; // seconds converted to millis
  }

  @Override
  public int getAgentInteractionTimeout() {
    // Same conversion and guard as getSMCycleLength, but the setting is read from the Windows
    // agent node rather than from this EPM's path.
    int inSecs = (Integer) queryGRValue("evvirex.agent.windowsagent", "inactivityTimeInSecondsForDisconnect", true, false);

    if (inSecs*1000 < 0) {
      org.apache.log4j.Logger.getLogger(getClass()).error("inactivityTimeInSecondsForDisconnect is invalid (too big or negative). Returning MAX_INT");
      return Integer.MAX_VALUE;
    }

    return inSecs * 1000;
  }

  @Override
  public int getVdiIdentificationAttribute() {
    // Read from the root evvirex node with inheritance on.
    return (Integer) queryGRValue(EVVIREX, "vdiIdentificationAttribute", true, false);
  }

  @Override
  public int getAttributeForSM() {
    return (Integer) queryGRValue("evvirex", "attributeForSM", true, false);
  }

  @Override
  public Map<Integer, SortedMap<Double,String>> getQuantizationConfiguration() {
    //each name under the path is a StatisticID; its string value is split via the "[,-]" regex
    //and parsed into a sorted map.

    String path = allEPMs + ".quantizationConfiguration";
    // Each name under the path must parse with Integer.valueOf, or a NumberFormatException ends
    // the call.
    Iterator<String> stringIterator = grepo.enumerateNames(path);
    HashMap<Integer, SortedMap<Double,String>> quantizationConfiguration = new HashMap<Integer, SortedMap<Double, String>>();
    while (stringIterator.hasNext()) {
      String name = stringIterator.next();
      // Read straight from grepo, so a failure here gets none of the logging or alarm that
      // queryGRValue adds.
      String value = (String) grepo.queryValue(path, name, false);
      // The regex splits on both commas and hyphens, so "1-2,3" yields ["1","2","3"].
      String[] split = value.split("[,-]");
      SortedMap<Double, String> valueMap = parseSingleConfigurationValue(split, 0);
      // The parsed map is copied into a new TreeMap before it is stored under its integer id.
      quantizationConfiguration.put(Integer.valueOf(name),new TreeMap<Double, String>(valueMap));
    }
    return quantizationConfiguration;
  }

  @Override
  public String getListenConfiguration() {
    return (String)queryGRValue(EPM, "listeners_configuration", true, false);
  }

  @Override
  public int getMaxBuffersAllowed() {
    return (Integer) queryGRValue(EPM, "maxBuffersAllowed", true, false);
  }

  @Override
  public int getConfigDistributionPeriod() {
    return (Integer)queryGRValue(EPM, "configDistributionPeriod", true, false);
  }

  @Override
  public byte[] getUploadRawDataConfiguration() {
    // Passed with isFile false, so a failure raises an item-read alarm even though the value is a
    // byte array.
    return (byte[]) queryGRValue(EPM, "raw_data_upload_configuration", true, false);
  }

  @Override
  public int getFinalAgentConfigCacheSize() {
    return (Integer) queryGRValue(EPM, "finalAgentConfigCacheSize", true, false);
  }

  @Override
  public int getMaxTTLForPendingRequest() {
    // Uses the shared evvirex.epm.comm path, not this EPM's own path.
    return (Integer) queryGRValue(EVVIREX + ".epm.comm", "maxTtlForPendingRequestInSec", true, false);
  }

  @Override
  public int getBatchAgentLogMaxSize() {
    return (Integer) queryGRValue(AGENT_EVENT_LOG, "batchLogMaxSize", true, false);
  }

  @Override
  public boolean isUseSSL() {
    // Reads evvirex.epmservices.agentConfiguration without inheritance.
    return (Boolean) queryGRValue(EPM_SERVICES + AGENT_CONFIGURATION, "useSSL", false, false);
  }

  @Override
  public int getUpdateBulkSize() { return (Integer) queryGRValue(EPM, "update_bulk_size", true, false);}

  /**
   * implementation of interfdace
   */

  @Override
  public void onChange(Set<IGRSlave.INotificationHandler.ChangePath> changePaths) {
    logger.info("Enter onChange():: {}", changePaths);
    // Set by any path under evvirex.epm. The post waits until the loop has seen every path, so one
    // batch posts at most one event.
    boolean allEPMsChange = false;
    for (IGRSlave.INotificationHandler.ChangePath changePath : changePaths) {
      String key = changePath.getPath();
      // The trailing dot keeps "evvirex.epmservices" paths from matching the "evvirex.epm"
      // prefix.
      if (key.startsWith(allEPMs+".")) {
        allEPMsChange = true;
      }
      else if (key.startsWith(EPM_SERVICES)) {
        // Collects the changed names at exactly this path. The address lists reload at once,
        // outside the five-second throttle.
        Set<String> strings = getNames(key, changePaths);
        if (strings.contains("epmAddresses") || strings.contains("agentEpmAddresses")) {
          logger.info("updating epmAddresses in EPM due to GR change");
          loadAgentEPMAddresses();
        }
      }
    }
    // The event posts only if more than 5000 ms passed since the window last opened. The window
    // restarts even when no evvirex.epm path changed, and a change that arrives inside it is
    // dropped, not posted later.
    if (System.currentTimeMillis() - lastNotifyTimestamp > 5000) {
      logger.info("5 sec passed from last gr update notification");
      lastNotifyTimestamp = System.currentTimeMillis();
      if (allEPMsChange) {
        logger.info("emp configuration changed , sending notification");
        eventBus.post(new GRRawDataConfigurationChanged());
      }

    }else {
      logger.info("ignoring grUpdate not enough time (5 sec) passed from last update");
    }
  }

  /**
   * Returns the names of the changes whose path equals path exactly; changes at deeper paths are
   * not included.
   */
  private Set<String> getNames(String path, Set<IGRSlave.INotificationHandler.ChangePath> changePaths) {
    HashSet<String> out = new HashSet<>();
    for(IGRSlave.INotificationHandler.ChangePath changePath : changePaths) {
        if (changePath.getPath().equals(path)) {
          out.add(changePath.getName());
        }
    }
    return out;
  }

  /**
   * Only logs; nothing here stops startup.
   */
  private void validateConfiguration() {

    String myIPAddress = getLocalIP();
    if (myIPAddress != null) {
      String expectHost = getHostnameByCIID(ciid);

      // A hostname equal to the local IP string counts as a match. Otherwise the name is resolved
      // and checked against every local interface address. A null from either lookup skips the
      // check.
      if (expectHost != null && !myIPAddress.equals(expectHost)) {
        try {
          InetAddress resolveExpectedIP = InetAddress.getByName(expectHost);
          if (!isLocalAddress(resolveExpectedIP)) {
            logger.warn("IP Address of this EPM does not match expected address EPMList");
          }
        } catch (Exception e) {
          logger.error("Failed to resolve EPM Address during EPM configuration validation", e);
        }
      }
    }


  }

  /**
   * Returns the address of InetAddress.getLocalHost, or null when the local host cannot be
   * resolved.
   */
  private String getLocalIP() {
    String out = null;
    try {
      out = InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      logger.error("Unable to retrieve localhost details");
    }
    return out;
  }

  /**
   * Compares raw address bytes with every address of every interface; a loopback search address
   * never matches. The break leaves only the inner loop, but out stays true once set. A
   * SocketException reaches the catch in validateConfiguration.
   */
  private boolean isLocalAddress(InetAddress searchAddress) throws SocketException {
    boolean out = false;
    Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
    while(networkInterfaces.hasMoreElements()){

      NetworkInterface ni = networkInterfaces.nextElement();
      Enumeration<InetAddress> localAddresses = ni.getInetAddresses();
      while (localAddresses.hasMoreElements()) {
        InetAddress loadAddress = localAddresses.nextElement();
        if( !searchAddress.isLoopbackAddress() && Arrays.equals(loadAddress.getAddress(), searchAddress.getAddress())) {
          out = true;
          break;
        }
      }
    }
    return out;
  }

  private String getHostnameByCIID(String ciid) {
    String hostname = null;
    try {
      ByteArrayInputStream stream = new ByteArrayInputStream(this.epmAddressList);
      Document configDoc = XMLUtil.getDocBuilder().parse(stream);
      String xpath = String.format("EPMList/EPMAddressSet[@ciid='%s']/EPMAddress", ciid);
      Node node = (Node) XMLUtil.createXpath().evaluate(xpath, configDoc, XPathConstants.NODE);

      Node hostnameNode =  node.getAttributes().getNamedItem("Hostname");
      hostname = hostnameNode.getNodeValue();
    } catch (Exception e) {
      logger.warn(String.format("Failed to find Hostname attribute for CIID=%s in EPMAddressSet", ciid),e);
    }
    return hostname;
  }
}
