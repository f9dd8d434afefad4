/*
 * Command-line tool that turns an XML list of application activities into an agent configuration.
 * main reads the arguments and finds the template directory for the agent version. It then loads a
 * previously saved serialized configuration, or starts an empty one, and folds each activity
 * element into it through addActivityToConfiguration, createAgentConfiguration and
 * addMeasurementsAttributes. saveConfigurationToFiles writes the result twice: as a
 * Java-serialized object for the next run, and as translated text built from the template files.
 * Errors are collected as bit flags in the instance field returnCode and in main's local mask, and
 * the exit code is the combined mask shifted right by two.
 */
package com.evvirex.epm.ct;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTemplatesRepositoryDAO;
import com.evvirex.common.agent.configuration.ApplicationTypeInfoTemplate;
import com.evvirex.common.agent.configuration.EpConfigSuperSets;
import com.evvirex.common.agent.configuration.EpOverrideConfigurationParameters;
import com.evvirex.common.agent.configuration.WindowsEpConfigParams;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.ApplicationTypeAttributesPropertiesDataSourceImpl;
import com.evvirex.common.monitors.AttributeType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.common.monitors.MonitorConfigurationServiceFactory;
import com.evvirex.common.monitors.TestMonitorConfigurationServiceFactory;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigurationTranslatorMain {

	/**
	 * Assigned only by loadLogging, so main calls that first; any other static use before that
	 * would see null.
	 */
	private static Logger logger = null;

	/**
	 * The flags are distinct powers of two so several can be OR-ed into one mask. main exits with
	 * mask >> 2, so 4 becomes 1, 8 becomes 2 and 512 becomes 128. For example, an illegal app type
	 * plus a base configuration read error gives 4|8 = 12 and exit code 3.
	 */
	private static final int RET_CODE_ILLEGAL_APP_TYPE_ERROR = 4;
	private static final int RET_CODE_BASE_CONFIG_READ_ERROR = 8;
	private static final int RET_CODE_ACTIVITY_ALREADY_EXISTS_ERROR = 16;
	private static final int RET_CODE_ACTIVITY_XML_FILE_READ_ERROR = 32;
	private static final int RET_CODE_CONFIG_TRANSLATION_ERROR = 64;
	private static final int RET_CODE_CONFIG_FILE_CREATION_ERROR = 128;
	private static final int RET_CODE_APP_TYPE_NOT_MATCHING_ERROR = 256;
	private static final int RET_CODE_INPUT_FILE_ERROR = 512;

	/**
	 * Error mask filled by the instance methods. A failing step ORs in its flag and usually
	 * returns null, and main merges this mask in through getRetCode.
	 */
	private int returnCode = 0;

	/**
	 * Starts as a classpath resource prefix. main replaces it with an absolute directory path
	 * ending in "/". getGRRepositorySetting reads the template files from whatever value it holds
	 * at that moment, so it must run after main has set it.
	 */
	public static String ctTemplatesDir = "/CT/templates/";

	/**
	 * Arguments are the input XML of activities, the output configuration file, the agent version
	 * name, and an optional serialized configuration file that is both read and rewritten. Any
	 * uncaught Throwable, including a missing argument, exits with -1.
	 */
	public static void main(String[] args) throws InterruptedException {
		loadLogging();
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("CT main started");
			}
			int retCode = 0;
			String appsAndActivitiesFileName = args[0];
			String configurationFileName = args[1];
			String agentVersionStr = args[2];
			// The version string must match a known database name; otherwise the RuntimeException
			// lands in the catch-all and the exit code is -1.
			KnownNames.AGENT_VERSION agent_version = KnownNames.AGENT_VERSION.getFromDbName(agentVersionStr);
			if (agent_version == null) {
				throw new RuntimeException("unknown agent version[" + agentVersionStr + "]");
			}
			String rawConfigurationFileName = null;
			if (args.length >= 4) {
				rawConfigurationFileName = args[3];
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Applications and activities input file: " + appsAndActivitiesFileName);
				logger.debug("Target agent configuration output file: " + configurationFileName);
				logger.debug("Agent version string : " + agentVersionStr);
				logger.debug("(Optional in/out) Raw configuration file: " + rawConfigurationFileName);
			}

			// The template directory is "/CT/templates/" plus the major version value, looked up
			// on the classpath. File(URI) accepts only file: URIs, so the resource must be a plain
			// directory rather than an entry inside an archive.
			ctTemplatesDir = new File(ConfigurationTranslatorMain.class.getResource(ctTemplatesDir + agent_version.getMajorVersionDBValue()).toURI()).getPath() + "/";
			String filePath = ctTemplatesDir + "attributesPerApplicationTypes.xml";
			if (logger.isDebugEnabled()) {
				logger.debug("CT templates directory is: " + ctTemplatesDir);
				logger.debug("About to call createMonitorConfigurationService with file: " + filePath);
			}
			// The returned service is not kept here; the call builds it from
			// attributesPerApplicationTypes.xml for this one version.
			ConfigurationTranslatorMain.createMonitorConfigurationService(filePath,
					Arrays.asList(agent_version));

			Document doc = null;
			NodeList activities = null;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// do not resolve external entities from the input file
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// An IOException from parse is not caught here and ends the run with -1. Parser
				// and SAX errors only set the input-file flag and leave doc null, which later
				// skips all processing and saving.
				doc = db.parse(new File(appsAndActivitiesFileName));
			} catch (ParserConfigurationException e) {
				logger.error("Error reading input file", e);
				retCode |= RET_CODE_INPUT_FILE_ERROR;
			} catch (SAXException e) {
				logger.error("Error reading input file", e);
				retCode |= RET_CODE_INPUT_FILE_ERROR;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Finished parsing the input XML");
			}

			if (doc != null) {
				XPath xpath = XPathFactory.newInstance().newXPath();
				try {
					// The path is evaluated from the document node, so it selects activity
					// elements that are children of a root element named input.
					activities = (NodeList) xpath.evaluate("input/activity", doc, XPathConstants.NODESET);
				} catch (XPathExpressionException e) {
					logger.error("Error reading input file", e);
					retCode |= RET_CODE_INPUT_FILE_ERROR;
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Finished loading the input activities");
			}

			AgentConfiguration baseAgentConfig;

			if (rawConfigurationFileName != null) {
				try {

					File rawConfigFile = new File(rawConfigurationFileName);
					// For example, "cfg.dat" with "cfg.dat.1" already present becomes "cfg.dat.2".
					// The existing raw file is renamed to this backup and read from there, which
					// leaves the original name free for saveConfigurationToFiles to write the
					// updated configuration.
					String backupFilename = addCounterSuffixToFileName(rawConfigurationFileName);
					File rawConfigBackupFile = new File(backupFilename);

					boolean status = rawConfigFile.renameTo(rawConfigBackupFile);
					if (!status) {
						throw new IOException("Error renaming file");
					}

					try (FileInputStream rawConfigFIS = new FileInputStream(rawConfigBackupFile);
							ObjectInputStream rawConfigOIS = new ObjectInputStream(rawConfigFIS)) {
						baseAgentConfig = (AgentConfiguration) rawConfigOIS.readObject();
					}
				} catch (Exception e) {
					logger.error("Error while reading base configuration, creating empty configuration instead", e);
					retCode |= RET_CODE_BASE_CONFIG_READ_ERROR;

					baseAgentConfig = createEmptyAgentConfiguration();
				}
			} else {
				baseAgentConfig = createEmptyAgentConfiguration();

				// Without a raw file argument, the raw output goes next to the configuration file
				// with its extension replaced, so "out/agent.xml" gives "out/agent.dat". A bare
				// name with no directory gives "agent.dat" in the working directory.
				rawConfigurationFileName = new File(new File(configurationFileName).getParentFile(),
						truncateFileExtension(configurationFileName) + ".dat").getPath();
			}

			ConfigurationTranslatorMain CTMain = new ConfigurationTranslatorMain();

			if (activities != null) {
				int i = 0;
				// Each call returns the same configuration object, or null on error. The first
				// null stops the loop and nothing is saved, so one bad activity discards the whole
				// run's output.
				while ((i < activities.getLength()) && (baseAgentConfig != null)) {
					baseAgentConfig = CTMain.addActivityToConfiguration(activities.item(i), baseAgentConfig);
					i++;
				}

				if (baseAgentConfig != null) {
					CTMain.saveConfigurationToFiles(agent_version, baseAgentConfig, rawConfigurationFileName,
							configurationFileName);
				}
			}

			retCode |= CTMain.getRetCode();
			if (logger.isDebugEnabled()) {
				logger.debug("Finished with retCode " + retCode);
			}
			// Shifting drops the two low bits, which no flag uses, so the exit code holds one bit
			// per flag starting at bit 0.
			System.exit(retCode >> 2);
		} catch (Throwable e) {
			logger.fatal("Un expected error", e);
			System.exit(-1 * 1);
		}
	}

	/**
	 * Every agent version in the list is served from the same file. The loader ignores its version
	 * argument, opens filePath afresh on each request, and rethrows a missing file as
	 * MonitorConfigurationException.
	 */
	public static MonitorConfigurationService
				createMonitorConfigurationService(final String filePath,
												  List<KnownNames.AGENT_VERSION> agent_versions)
														throws Exception {
		final ApplicationTypeAttributesPropertiesDataSourceImpl.PropertiesFileLoader fileLoader =
			new ApplicationTypeAttributesPropertiesDataSourceImpl.PropertiesFileLoader() {
				public InputStream openAgentFileInputStream(
													KnownNames.AGENT_VERSION agent_version) throws
						MonitorConfigurationException {
					try {
						return new FileInputStream(filePath);
					} catch (FileNotFoundException e) {
						throw new MonitorConfigurationException("failed to open file",e);
					}
				}
			};
		return TestMonitorConfigurationServiceFactory.createMonitorConfigurationService(fileLoader,
																						agent_versions);
	}

	/**
	 * The logging setup is read from config/logging.xml under the working directory, and log4j's
	 * configureAndWatch keeps checking that file for changes while the process runs.
	 */
	public static void loadLogging() {
		String logFileName = System.getProperty("user.dir") + "/config/logging.xml";
		DOMConfigurator.configureAndWatch(logFileName);

		logger = Logger.getLogger(ConfigurationTranslatorMain.class);
	}

	/**
	 * Configuration with id 0, no monitors added here, and an empty local resources list.
	 */
	public static AgentConfiguration createEmptyAgentConfiguration() {
		AgentConfiguration config = new AgentConfiguration(0);
		config.setLocalResources(new ArrayList<>());
		return config;
	}

	/**
	 * Reads appName, xmlFileName and appType from the activity element; if one is missing,
	 * getNamedItem returns null and the resulting exception ends the run with -1. The activity
	 * name is the XML file name without directory or extension. appType must be an exact
	 * MonitorType constant name; otherwise the illegal-app-type flag is set and null is returned.
	 */
	public AgentConfiguration addActivityToConfiguration(Node activity, AgentConfiguration baseAgentConfig)
			throws ParserConfigurationException, XPathExpressionException, SAXException {
		NamedNodeMap attributes = activity.getAttributes();
		String applicationName = attributes.getNamedItem("appName").getNodeValue();
		String activityXmlFileName = attributes.getNamedItem("xmlFileName").getNodeValue();
		String appTypeString = attributes.getNamedItem("appType").getNodeValue();

		String activityName = truncateFileExtension(activityXmlFileName);

		MonitorType monitorType;

		try {
			monitorType = MonitorType.valueOf(appTypeString);
		} catch (IllegalArgumentException e) {
			logger.error("Invalid application type, terminating", e);
			returnCode |= RET_CODE_ILLEGAL_APP_TYPE_ERROR;
			return null;
		}

		return createAgentConfiguration(applicationName, monitorType, activityXmlFileName, activityName,
				baseAgentConfig);

	}

	/**
	 * Finds or creates the monitor for the application, then appends a new activity built from the
	 * activity XML file. Returns baseAgentConfig, changed in place. Returns null after setting a
	 * flag if the application exists with a different type, the activity name already exists, or
	 * the file cannot be read.
	 */
	public AgentConfiguration createAgentConfiguration(String applicationName, MonitorType monitorType,
			String activityXmlFileName, String activityName, AgentConfiguration baseAgentConfig)
			throws ParserConfigurationException, XPathExpressionException, SAXException {
		try {

			// Look up for the application
			AgentConfiguration.Monitor app = null;

			int maxAppID = 0;

			// Names are compared ignoring case. maxAppID is only complete when no match is found,
			// which is the only case where it is used.
			for (AgentConfiguration.Monitor monitor : baseAgentConfig.getMonitors()) {
				if (monitor.getName().equalsIgnoreCase(applicationName)) {
					// found the correct application

					if (!monitor.getMonitorType().equals(monitorType)) {
						logger.error("Requested application already exists but with a different app type.");
						returnCode |= RET_CODE_APP_TYPE_NOT_MATCHING_ERROR;

						return null;
					}

					app = monitor;
					break;
				} else {
					if (monitor.getId() > maxAppID) {
						maxAppID = monitor.getId();
					}
				}
			}

			if (app == null) {

				// New ids continue past the highest existing one, so monitors with ids 1 and 3
				// give the new one id 4. The monitor list is copied and replaced rather than
				// appended to in place.
				app = new AgentConfiguration.Monitor(maxAppID + 1, 0, applicationName, monitorType, null);
				List<AgentConfiguration.Monitor> newMonitors = new ArrayList<AgentConfiguration.Monitor>(baseAgentConfig.getMonitors());
				newMonitors.add(app);
				baseAgentConfig.setMonitors(newMonitors);

				if (MonitorType.HTTP.equals(monitorType)) {
					AgentConfiguration.IPAddressRange[] allRanges = { new AgentConfiguration.IPAddressRange(
							"0.0.0.0", "255.255.255.255") };
					AgentConfiguration.PortRange[] allPorts = { new AgentConfiguration.PortRange(1, 65533) };
					String[] allHosts = { ".*" };
					String[] allPathPrefixes = { ".*" };

					app.monitorConfiguration = new AgentConfiguration.HTTPMonitorConfiguration(
							true, true, allHosts, allRanges, allPorts, allPathPrefixes);
				}
			}

			int maxTrxID = 0;

			// Activity names must be unique per application, ignoring case; a duplicate sets its
			// flag and returns null before the file is read. The new activity id is the highest
			// existing id plus one, so an application with no activities gets 1.
			for (AgentConfiguration.Activity activity : app.getActivities()) {
				if (activity.getName().equalsIgnoreCase(activityName)) {
					// we already got this activity
					returnCode |= RET_CODE_ACTIVITY_ALREADY_EXISTS_ERROR;

					// TODO: add logging of error message

					return null;
				} else if (activity.getId() > maxTrxID) {
					maxTrxID = activity.getId();
				}
			}

			// At this point, we can add transaction
			List<AgentConfiguration.Activity> newActivities = Lists.newArrayList(app.getActivities());

			int activityId = maxTrxID + 1;

			// The path is used as given, relative to the working directory. The raw text stored in
			// the activity comes from new String, which decodes with the platform default charset,
			// while the same bytes are parsed again as XML for the attributes.
			byte[] fileBytes = FileUtils.readFileToByteArray(new File(activityXmlFileName));

			AgentConfiguration.Activity trx = new AgentConfiguration.Activity(activityId, activityName,new AgentConfiguration.ActivityConfiguration(new String(fileBytes)), app);

			ByteArrayInputStream is = new ByteArrayInputStream(fileBytes);
			// Parse or XPath errors and unknown attribute type names are not caught in this method
			// and reach main's catch-all. If the file read fails after a new monitor was added
			// above, that monitor stays in the configuration, but main stops on the null return.
			addMeasurementsAttributes(trx, is);

			is.close();

			newActivities.add(trx);
			app.setActivities(newActivities);

			return baseAgentConfig;
		} catch (IOException e) {
			logger.error("error reading XML file", e);
			returnCode |= RET_CODE_ACTIVITY_XML_FILE_READ_ERROR;
		}

		return null;
	}

	/**
	 * Replaces the activity's attribute and contextual lists with those in the Measurements
	 * section of the activity XML. Monitored attributes get ids 0 to n-1 in document order, with
	 * their type taken from the maType attribute. Contextual ones take their type from the saType
	 * attribute and are cast to the contextual type.
	 */
	public void addMeasurementsAttributes(AgentConfiguration.Activity activity, InputStream file)
			throws ParserConfigurationException, IOException, SAXException, XPathExpressionException {
		DocumentBuilder builder = XMLUtil.getDocBuilder();
		Document document = builder.parse(file);

		XPath xPath = XMLUtil.createXpath();
		NodeList monitoredAttributesNodeSet = (NodeList) xPath.evaluate(
				"/ActivityConfiguration/Activity/Measurements/monitoredAttribute", document, XPathConstants.NODESET);

		AgentConfiguration.Attribute[] monitoredAttrs = new AgentConfiguration.Attribute[monitoredAttributesNodeSet.getLength()];

		for (int i = 0; i < monitoredAttributesNodeSet.getLength(); i++) {
			Element attributeElement = (Element) monitoredAttributesNodeSet.item(i);

			AttributeType attributeType = getAttributeType(attributeElement, "maType", TupleAttributeKind.MONITORED);

			monitoredAttrs[i] = new AgentConfiguration.Attribute();
			monitoredAttrs[i].attributeType = attributeType;
			monitoredAttrs[i].config = null;
			monitoredAttrs[i].id = i;
		}

		activity.setAttributes(Lists.newArrayList(monitoredAttrs));

		NodeList contextualAttributesNodeSet = (NodeList) xPath.evaluate(
				"/ActivityConfiguration/Activity/Measurements/contextualAttribute", document, XPathConstants.NODESET);

		List<AgentConfiguration.Contextual> contextuals = new ArrayList<AgentConfiguration.Contextual>();

		for (int i = 0; i < contextualAttributesNodeSet.getLength(); i++) {
			Element attributeElement = (Element) contextualAttributesNodeSet.item(i);

			AttributeType attributeType = getAttributeType(attributeElement, "saType",
					TupleAttributeKind.CONTEXTUAL);

			contextuals.add(new AgentConfiguration.Contextual((AttributeTypes.Contextual) attributeType, null));

		}

		activity.setContextuals(contextuals);
	}

	/**
	 * Looks up the enum constant by its exact name; an unknown name makes valueOf throw
	 * IllegalArgumentException. Any kind other than the two handled returns null.
	 */
	protected AttributeType getAttributeType(Element attributeElement, String attributeTypeElementName,
			TupleAttributeKind attributeKind) {
		AttributeType attributeType = null;

		switch (attributeKind) {
		case MONITORED:
			attributeType = AttributeTypes.Monitored.valueOf(attributeElement.getAttribute(attributeTypeElementName));
			break;
		case CONTEXTUAL:
			attributeType = AttributeTypes.Contextual.valueOf(attributeElement.getAttribute(attributeTypeElementName));
			break;
		default:
			break;
		}
		return attributeType;
	}

	/**
	 * Translation runs before any file is opened, so a translation failure sets its flag and
	 * creates neither file. An IOException while writing sets the file-creation flag and can leave
	 * partly written files. MonitorConfigurationException is not caught and reaches main.
	 */
	public void saveConfigurationToFiles(KnownNames.AGENT_VERSION agent_version, AgentConfiguration config, String rawConfigurationFileName,
			String configurationFileName) throws MonitorConfigurationException {
		FileOutputStream rawConfigFOS;
		try {

			// The translated bytes are decoded as UTF-8 here and encoded as UTF-8 again by the
			// writer below.
			String configurationString = new String(buildConfigurationBytes(agent_version, config), "UTF8");
			rawConfigFOS = new FileOutputStream(rawConfigurationFileName);
			ObjectOutputStream rawConfigOOS = new ObjectOutputStream(rawConfigFOS);

			File configurationFile = new File(configurationFileName);
			// Only the configuration file's directory is created; the raw file's directory must
			// already exist.
			if (!configurationFile.exists() && configurationFile.getParent() != null) {
				new File(configurationFile.getParent()).mkdirs(); // if the directory does not exist, create it
			}
			FileOutputStream configFOS = new FileOutputStream(configurationFileName);
			OutputStreamWriter configOSW = new OutputStreamWriter(configFOS, "UTF-8");
			BufferedWriter configBW = new BufferedWriter(configOSW);

			// Java serialization of the whole configuration, the same form main reads back with
			// ObjectInputStream on the next run.
			rawConfigOOS.writeObject(config);
			configBW.write(configurationString);

			rawConfigOOS.flush();
			rawConfigFOS.flush();
			configBW.flush();

			rawConfigOOS.close();
			rawConfigFOS.close();
			configBW.close();

		} catch (IOException e) {
			logger.error("error writing agent configuration files", e);
			returnCode |= RET_CODE_CONFIG_FILE_CREATION_ERROR;
		} catch (ConfigurationTranslationException e) {
			logger.error("translating agent configuration", e);
			returnCode |= RET_CODE_CONFIG_TRANSLATION_ERROR;
		}

	}

	/**
	 * Strips the directory and the extension using the last slash, backslash and dot:
	 * "dir/act.xml" gives "act". "dir.v2/act" also gives "act", because a dot before the last
	 * separator is ignored. A name with no dot is returned whole.
	 */
	public static String truncateFileExtension(String fileName) {
		int lastSlash = fileName.lastIndexOf('/');
		int lastBackslash = fileName.lastIndexOf('\\');
		int lastDot = fileName.lastIndexOf('.');

		int start = Math.max(lastSlash + 1, lastBackslash + 1);
		int end = lastDot;
		// no extension in the file name itself
		if (end < start) {
			end = fileName.length();
		}

		return fileName.substring(start, end);
	}

	/**
	 * Finds the lowest positive counter not yet used: with "cfg.dat.1" and "cfg.dat.2" in the
	 * directory, "cfg.dat" becomes "cfg.dat.3". The directory is listed once and sorted so that
	 * binarySearch can test each candidate. The result keeps the original path prefix.
	 */
	public static String addCounterSuffixToFileName(String filename) {
		// TODO: consider altering this function to work only with locks

		File originalFile = new File(filename);

		File parentDir = originalFile.getParentFile();
		String fileNameNoPath = originalFile.getName();

		if (parentDir == null) {
			parentDir = new File(".");
		}

		String[] filesInDir = parentDir.list();
		Arrays.sort(filesInDir);

		// now that we know all the files, let's count the amount of relevant files

		int i = 1;
		while (Arrays.binarySearch(filesInDir, fileNameNoPath + "." + i) >= 0) {
			i++;
		}

		return filename + "." + i;
	}

	/**
	 * Builds a new repository on every call, reading all the template files again. It uses the
	 * monitor service held by MonitorConfigurationServiceFactory rather than one created in main.
	 */
	private ConfigurationTranslatorRepository getConfigurationTranslatorRepository() throws IOException, MonitorConfigurationException {
		AgentConfigurationTemplatesRepositoryDAO repository = getGRRepositorySetting();

		return new ConfigurationTranslatorRepository(repository,
				MonitorConfigurationServiceFactory.getMonitorConfigurationService());
	}

	/**
	 * The translator is looked up in the repository by version. The endpoint parameters passed
	 * along are built here from constants: desktop device, the requested version and empty super
	 * sets.
	 */
	public byte[] buildConfigurationBytes(KnownNames.AGENT_VERSION agent_version, AgentConfiguration config) throws IOException,
			ConfigurationTranslationException, MonitorConfigurationException {

		ConfigurationTranslator ct = getConfigurationTranslatorRepository().getConfigurationTranslator(agent_version);

		if (logger.isDebugEnabled()) {
			logger.debug("Creating configuration for " + agent_version.name());
		}
		final WindowsEpConfigParams DUMMY_EP_CONFIG = new WindowsEpConfigParams(0, -1, agent_version, DeviceType.Desktop,
				new EpConfigSuperSets(-1, -1, new HashMap<>()));
		return ct.translateConfiguration(config, DUMMY_EP_CONFIG);
	}


	/**
	 * Reads eight template files from ctTemplatesDir up front; a missing one throws IOException.
	 * The returned repository ignores every version and device argument and hands back the same
	 * arrays for all versions. The launch and parameter templates are empty arrays, and the
	 * override maps are new empty maps on each call.
	 */
	public AgentConfigurationTemplatesRepositoryDAO getGRRepositorySetting() throws IOException, MonitorConfigurationException {

		String filesPath = ConfigurationTranslatorMain.ctTemplatesDir;

		final byte[] agentConfigurationTemplate =
				FileUtils.readFileToByteArray(new File(filesPath + "configuration_template.xml"));

		final byte[] applicationTemplate = FileUtils.readFileToByteArray(new File(filesPath + "application_template.xml"));

		final ApplicationTypeInfoTemplate applicationTypesInfo = new ApplicationTypeInfoTemplate(FileUtils.readFileToByteArray(new File(filesPath
						+ "application_types_info.xml")));

		final byte[] attributeTemplates = FileUtils.readFileToByteArray(new File(filesPath + "attribute_templates.xml"));

		final byte[] handlerConfigurationInfo = FileUtils.readFileToByteArray(new File(filesPath + "handler_configuration_info.xml"));

		final byte[] localResourcesTemplate = FileUtils.readFileToByteArray(new File(filesPath + "local_resources_template.xml"));

		final byte[] transactionTemplates = FileUtils.readFileToByteArray(new File(filesPath + "transaction_templates.xml"));

		final byte[] contextualAttributesQuantizationConfiguration = FileUtils.readFileToByteArray(new File(filesPath
				+ "contextual_attribute_quantization_configuration.xml"));


		return new AgentConfigurationTemplatesRepositoryDAO() {
			@Override
			public byte[] getAgentConfigurationTemplate(KnownNames.AGENT_VERSION agentVersion) {
				return agentConfigurationTemplate;
			}

			@Override
			public ApplicationTypeInfoTemplate getApplicationTypesInfoTemplate(KnownNames.AGENT_VERSION agentVersion) {
				return applicationTypesInfo;
			}

			@Override
			public byte[] getApplicationTemplate(KnownNames.AGENT_VERSION agentVersion) {
				return applicationTemplate;
			}

			@Override
			public byte[] getAttributeTemplates(KnownNames.AGENT_VERSION agentVersion) {
				return attributeTemplates;
			}

			@Override
			public byte[] getHandlerConfigurationInfo(KnownNames.AGENT_VERSION agentVersion) {
				return handlerConfigurationInfo;
			}

			@Override
			public byte[] getLocalResourcesTemplate(KnownNames.AGENT_VERSION agentVersion) {
				return localResourcesTemplate;
			}

			@Override
			public byte[] getTransactionTemplates(KnownNames.AGENT_VERSION agentVersion) {
				return transactionTemplates;
			}

			@Override
			public byte[] getCaQuantizationConfiguration(KnownNames.AGENT_VERSION agentVersion) {
				return contextualAttributesQuantizationConfiguration;
			}

			@Override
			public byte[] getLaunchTemplate() {
				return new byte[0];
			}

			public Map<KnownNames.AGENT_VERSION, EpOverrideConfigurationParameters> getOverrideConfigurationParamsForAgents() {
				return new HashMap<>();
			}

			@Override
			public byte[] getAgentConfigParametersTemplate(KnownNames.AGENT_VERSION agentVersion, DeviceType deviceType) {
				return new byte[0];
			}

			public Map<Integer, EpOverrideConfigurationParameters> getOverrideConfigurationParamsForEndpoints() {
				return new HashMap<>();
			}

		};
	}

	public int getRetCode() {
		return returnCode;
	}


		/**
		 * Serializes a DOM document to a string with a default identity Transformer; no output
		 * properties are set.
		 */
		public static String getDocumentString(Document doc) throws TransformerException {
			StringWriter stringWriter = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));

			return stringWriter.toString();
		}

}
