/*
 * Builds the XML element for one activity from a template. For a Launch monitor the template is
 * the shared launch template from the repository getter; otherwise it is the activity's own XML
 * file. A template attribute under Measurements is kept only if the activity has that monitored or
 * contextual type, and each kept one is rewritten as a Measurement element. Contextual types that
 * the template lacks are appended. TCP connect time is first stripped from the activity's
 * attributes and is re-added as a single Measurement only if the monitor lists it. Any failure is
 * rethrown as ParserException.
 */
package com.evvirex.epm.ct.builders;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.model.monitors.MonitorType;
import com.evvirex.common.monitors.AttributeType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.TupleAttributeKind;
import com.evvirex.epm.ct.repository.AgentRepositoryDataGetter;
import com.evvirex.epm.ct.tools.Convertor;
import com.evvirex.epm.ct.tools.NodeFactory;
import com.evvirex.epm.ct.tools.XmlConnector;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActivityBuilder  {
	
	private static Logger LOG = LoggerFactory.getLogger(ActivityBuilder.class);

	public Element buildNode(AgentConfiguration.Activity activity, AgentRepositoryDataGetter agentRepositoryDataGetter) throws ParserException {
		LOG.trace("Enter buildNode():: activity [{},{}]", activity.getId(), activity.getName());
		
		try {
			XPath xPath = XMLUtil.createXpath();
			// This must run before the monitored pass so that a TCPConnectTime template entry is
			// dropped rather than kept. It replaces the activity's attribute list, and the change
			// stays visible to the caller.
			clearConnectionTimeAttributeIfExists(activity);
			boolean isGenericLaunch = activity.getMonitor().getMonitorType()==MonitorType.Launch;
			// Launch monitors use the shared launch template, whose process name is set just
			// below; other monitors parse their stored XML.
			Element topElement = isGenericLaunch?agentRepositoryDataGetter.getLaunchTemplate():Convertor.string2xml(activity.getConfiguration().getXmlFile());
			if (isGenericLaunch)
			{
				Element processNameElement = (Element)XPathHelper.evaluateNode("/ActivityConfiguration/Activity/process/name", topElement);
				// Only the first process name is used. An empty set makes next() throw
				// NoSuchElementException, which ends as a ParserException.
				processNameElement.setAttribute("value",((AgentConfiguration.ProcessRelatedActivityConfiguration)activity.getConfiguration()).getProcessNames().iterator().next());
			}
			Element activityElement = (Element)XPathHelper.evaluateNode("/ActivityConfiguration/Activity", topElement);
			// This is fetched now but used only after both measurement passes, which change its
			// children but not the element itself.
			Element measurementsElement = (Element)XPathHelper.evaluateNode("/ActivityConfiguration/Activity/Measurements", topElement);
			
			//handle Monitored Attributes
			this.handleMeasurementsNodeForAdvancedMode(xPath, topElement, activity, TupleAttributeKind.MONITORED);
			//handle Contextual Attributes
			this.handleMeasurementsNodeForAdvancedMode(xPath, topElement, activity, TupleAttributeKind.CONTEXTUAL);
			
			// Appended after both passes so that the monitored pass cannot remove it. It is driven
			// by the monitor's attributes, not the activity's.
			handleConnectionTimeAttribute(activity, measurementsElement);
			activityElement.setAttribute("name", activity.getName());
			activityElement.setAttribute("id", String.valueOf(activity.id));
			
			if (LOG.isDebugEnabled()) {
				LOG.debug("Finished building activity. id=" + activity.id + " name=" + activity.getName());
			}
			// Returns the Activity child, which is still attached to its ActivityConfiguration
			// document.
			return activityElement;
		} catch (Exception e)	{
			throw new ParserException(e);
		}
		
		
	}
	
	/**
	 * Runs one pass for the given kind over the monitoredAttribute or contextualAttribute children
	 * of Measurements. For example, with activity monitored types {A, B} and template entries A
	 * and C, A becomes a Measurement in place and C is removed. B is not added, because only the
	 * contextual pass appends leftover types.
	 */
	protected void handleMeasurementsNodeForAdvancedMode(XPath xPath, Element topElement, AgentConfiguration.Activity activity, TupleAttributeKind attributeKind) throws XPathExpressionException, ParserConfigurationException, MonitorConfigurationException {
		Set<AttributeType> activityAttributeTypes = null;
		String attributeElementName = null;
		String attributeTypeElementName = null;
		switch (attributeKind) {
		case MONITORED : {
			attributeElementName = "monitoredAttribute";
			attributeTypeElementName = "maType";
			activityAttributeTypes = this.getActivityMATypes(activity);
			break;
		}
		case CONTEXTUAL: {
			attributeElementName = "contextualAttribute";
			attributeTypeElementName = "saType";
			activityAttributeTypes = this.getActivityCtxTypes(activity);
			break;
		}
		default: break;
		}
		Element measurementsElement = (Element)xPath.evaluate("/ActivityConfiguration/Activity/Measurements", topElement, XPathConstants.NODE);
		// Only direct children with that name are selected, because the relative path is evaluated
		// against Measurements.
		NodeList monitoredAttributesNodeSet = (NodeList)xPath.evaluate(attributeElementName, measurementsElement, XPathConstants.NODESET);
		ArrayList<Node> forRemoval = new ArrayList<>();
		for (int i=0; i<monitoredAttributesNodeSet.getLength(); i++) {
			Element attributeElement = (Element) monitoredAttributesNodeSet.item(i);
			AttributeType attributeType = this.getAttributeType(attributeElement, attributeTypeElementName, attributeKind);
			if (activityAttributeTypes.contains(attributeType)) {
				//we found the attribute in the activity attributes map so we add it to the results
				activityAttributeTypes.remove(attributeType);
				Element newMeasurementElement = this.createMeasurmentAttribute(attributeKind, attributeElement, attributeType);
				// A kept entry is replaced in place, so kept measurements keep their template
				// order. Unmatched entries are only collected here and are detached after the
				// loop.
				XmlConnector.replaceChild(measurementsElement, newMeasurementElement, attributeElement);
			} else {
				//we will not be using this attribute since it was not found in the map (will be deleted from the XML result)
				LOG.info("Removed attribute [{}] ,from activity [{}] since its not found or enabled in acitivty XML", attributeType, activity.getActivityPrettyPathName());
				forRemoval.add(attributeElement);
			}
		}
		//now we check if we have extra attributes that were not found in the activity XML template (in case they are contextual), if so we'll add them
		if (attributeKind == TupleAttributeKind.CONTEXTUAL) {
			for (AttributeType attributeType : activityAttributeTypes) {
				Element newMeasurementElement = this.createMeasurmentAttribute(attributeKind, null, attributeType);
				// Appended after every template entry, each with an empty act:Configuration child.
				XmlConnector.connect(measurementsElement, newMeasurementElement);
			}
		}
		for (Node node : forRemoval) {
			measurementsElement.removeChild(node);
		}
	}

	/**
	 * creates the monitored/contextual attribute for the activity based on the template element and the attribute type.
	 */
	private Element createMeasurmentAttribute(TupleAttributeKind attributeKind, Element attributeElement,
			AttributeType attributeTypeAndID) throws ParserConfigurationException {
		// Only the template entry's Configuration child is carried over, so any other attributes
		// on the entry are not copied.
		Element newMeasurementElement = NodeFactory.getInstance().createNode("Measurement");
		if (attributeElement != null) {
			Element oldMeasurementConfigurationElement = (Element) XPathHelper.evaluateNode("Configuration", attributeElement);
			// A template entry without a Configuration child yields a Measurement with none.
			if (oldMeasurementConfigurationElement != null) {
				XmlConnector.connect(newMeasurementElement, oldMeasurementConfigurationElement);
			}
		} else {
			//we add the configuration child in order to keep the file valid
			Element configurationNode = NodeFactory.getInstance().createNode("act:Configuration");
			XmlConnector.connect(newMeasurementElement, configurationNode);
		}
		// The id and type come from the attribute type. act:kind is the enum constant name, for
		// example MONITORED.
		newMeasurementElement.setAttribute("id", String.valueOf(attributeTypeAndID.getID()));
		newMeasurementElement.setAttribute("type", attributeTypeAndID.getName());
		newMeasurementElement.setAttribute("act:kind", attributeKind.toString());
		return newMeasurementElement;
	}

	/**
	 * Rebuilds the activity's attribute list without TCPConnectTime and keeps every other entry in
	 * order.
	 */
	private void clearConnectionTimeAttributeIfExists(AgentConfiguration.Activity activity) {
		ArrayList<AgentConfiguration.Attribute> atts1 = new ArrayList<AgentConfiguration.Attribute>();
		for (AgentConfiguration.Attribute attribute : activity.getAttributes())
		{
			if (!attribute.getAttributeType().equals(AttributeTypes.Monitored.TCPConnectTime))
			{
				atts1.add(attribute);
			}
		}
		activity.setAttributes(atts1);
	}
	
	/**
	 * Checks the monitor-level attributes, so the measurement appears whenever the monitor lists
	 * TCPConnectTime, even though the activity's own list no longer holds it.
	 */
	private void handleConnectionTimeAttribute(AgentConfiguration.Activity activity, Element measurementsElement) throws ParserConfigurationException, XPathExpressionException {
		boolean hasConnectionTime = false;
		AgentConfiguration.Monitor monitor = activity.getMonitor();
		for (AgentConfiguration.Attribute attribute : monitor.getAttributes())
		{
			if (attribute.getAttributeType().equals(AttributeTypes.Monitored.TCPConnectTime))
			{
				hasConnectionTime = true;
				break;
			}
		}
		if (hasConnectionTime)
		{
			// Built by hand without a Configuration child, unlike the measurements made from the
			// template.
			Element measurementElement = NodeFactory.getInstance().createNode("Measurement");
			measurementElement.setAttribute("id", String.valueOf(AttributeTypes.Monitored.TCPConnectTime.getID()));
			measurementElement.setAttribute("act:kind", TupleAttributeKind.MONITORED.name());
			measurementElement.setAttribute("type", AttributeTypes.Monitored.TCPConnectTime.name());
			XmlConnector.connect(measurementsElement, measurementElement);
		}
	}
	
	/**
	 * Reads the type name from the maType or saType attribute and resolves it with valueOf. A name
	 * with no matching constant makes valueOf fail, and the whole buildNode call ends in
	 * ParserException.
	 */
	protected AttributeType getAttributeType(Element attributeElement, String attributeTypeElementName, TupleAttributeKind attributeKind) {
		AttributeType attributeType = null;
		switch (attributeKind) {
			case MONITORED: {
				attributeType = AttributeTypes.Monitored.valueOf(attributeElement.getAttribute(attributeTypeElementName)); 
				break;
			}
			case CONTEXTUAL: {
				attributeType = AttributeTypes.Contextual.valueOf(attributeElement.getAttribute(attributeTypeElementName));
				break;
			}
			default: break;
		}
		return attributeType;
	}
	
	/**
	 * Collects the activity's monitored types into a fresh set, so duplicates collapse into one
	 * entry. The caller then removes entries from it as they are matched.
	 */
	private Set<AttributeType> getActivityMATypes(AgentConfiguration.Activity activity) {
		Set<AttributeType> map = new HashSet<>();
		for (AgentConfiguration.Attribute attribute : activity.getAttributes()) {
			map.add(attribute.getAttributeType());
		}
		return map;
	}
	
	/**
	 * Does the same for contextual types, and the set that is left over drives the appended
	 * measurements.
	 */
	private Set<AttributeType> getActivityCtxTypes(AgentConfiguration.Activity activity) {
		Set<AttributeType> map = new HashSet<>();
		for (AgentConfiguration.Contextual attribute : activity.getContextuals()) {
			map.add(attribute.getAttributeType());
		}
		return map;
	}
	
	/**
	 * Returns the type's ID paired with the type when the activity has that type for the given
	 * kind, or null otherwise. Any kind other than MONITORED searches the contextuals, and types
	 * are compared by reference, not with equals.
	 */
	protected AttributeTypeAndID findAttribute(AgentConfiguration.Activity activity, AttributeType attributeType, TupleAttributeKind attributeKind) throws MonitorConfigurationException {
		if (attributeKind == TupleAttributeKind.MONITORED) {
			for (AgentConfiguration.Attribute attribute : activity.getAttributes()) {
				if (attribute.attributeType == attributeType) {
					return new AttributeTypeAndID(attributeType.getID(), attributeType);
				}
			}
		} else {
			for (AgentConfiguration.Contextual currContextual : activity.getContextuals()) {
				if (currContextual.attributeType == attributeType) {
					return new AttributeTypeAndID(attributeType.getID(), attributeType);
				}
			}
		}
		return null;
	}
	
	/**
	 * A mutable holder that pairs an attribute type with its numeric ID.
	 */
	protected static class AttributeTypeAndID {
		public int ID;
		public AttributeType attributeType;
		public AttributeTypeAndID(int ID, AttributeType attributeType) {
			this.ID = ID;
			this.attributeType = attributeType;
		}
		
	}
	
}
