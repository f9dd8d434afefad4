/*
 * Reads XML templates for one agent version from a repository DAO as bytes, parses them into DOM
 * elements and uses XPath to pick out the part a caller asked for. It also maps attribute-ID sets
 * from a monitor-configuration service to enum values. The agent version is fixed at construction
 * and passed to every lookup except the launch template. Nothing is cached, so each call
 * re-fetches and re-parses the repository data. Handler and transaction results are copied into a
 * fresh document as its root. Attribute templates go through two inner fetchers that check an
 * Overrides list by ID before falling back to a type-specific default.
 */
package com.evvirex.epm.ct.repository;

import com.evvirex.common.agent.configuration.AgentConfiguration;
import com.evvirex.common.agent.configuration.AgentConfigurationTemplatesRepositoryDAO;
import com.evvirex.common.monitors.ApplicationType;
import com.evvirex.common.monitors.AttributeTypes;
import com.evvirex.common.monitors.MonitorConfigurationException;
import com.evvirex.common.monitors.MonitorConfigurationService;
import com.evvirex.epm.ct.HandlerLevel;
import com.evvirex.epm.ct.ParserException;
import com.evvirex.epm.ct.tools.Convertor;
import com.evvirex.system.common.xml.XMLUtil;
import com.evvirex.system.common.xml.XPathHelper;
import com.evvirex.wellknownplaces.DeviceType;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AgentRepositoryDataGetterImpl implements AgentRepositoryDataGetter {
	private static Logger LOG = LoggerFactory
			.getLogger(AgentRepositoryDataGetterImpl.class);

	/**
	 * Version key passed to every repository and monitor-service call except getLaunchTemplate.
	 */
	private KnownNames.AGENT_VERSION _agentVersion;
	private MonitorConfigurationService _monitorConfigurationService;
	private AgentConfigurationTemplatesRepositoryDAO _agentConfigurationRepository;
	/**
	 * Inner-class instances created in the constructor, so they read templates through this
	 * object's repository and version fields.
	 */
	private AttributeTemplateFetcher tupleAttributeTemplateFetcher;
	private AttributeTemplateFetcher nonTupleAttributeTemplateFetcher;

	public AgentRepositoryDataGetterImpl(KnownNames.AGENT_VERSION agentVersion,
			AgentConfigurationTemplatesRepositoryDAO agentConfigurationRepository,
			MonitorConfigurationService monitorConfigurationService) {
		tupleAttributeTemplateFetcher = new TupleAttributeTemplateFetcher();
		nonTupleAttributeTemplateFetcher = new NonTupleAttributeTemplateFetcher();
		_agentVersion = agentVersion;
		_monitorConfigurationService = monitorConfigurationService;
		_agentConfigurationRepository = agentConfigurationRepository;
	}

	/**
	 * Converts each ID to its Contextual enum value in the set's iteration order. A null set
	 * yields an empty list, but one ID without a match aborts the whole conversion with an
	 * exception instead of being skipped.
	 */
	private List<AttributeTypes.Contextual> getContextuals(
			Set<Integer> attributesForApplicationType)
			throws MonitorConfigurationException {
		List<AttributeTypes.Contextual> list = new LinkedList();

		if (attributesForApplicationType == null) {
			return list;
		}
		for (Iterator localIterator = attributesForApplicationType.iterator(); localIterator
				.hasNext();) {
			Integer integer = (Integer) localIterator.next();
			AttributeTypes.Contextual contextual = AttributeTypes.Contextual
					.fromID(integer.intValue());
			if (contextual != null) {
				list.add(contextual);
			} else {
				throw new MonitorConfigurationException(
						"no suitable contextual attribute for attribute id "
								+ integer);
			}
		}
		return list;
	}

	public Element getAgentConfigurationElement() throws ParserException {
		return Convertor.byteArray2xml(_agentConfigurationRepository.getAgentConfigurationTemplate(_agentVersion));
	}

	/**
	 * Unlike the other template getters, this one does no byte parsing here; it delegates the
	 * selection to the object the repository returns for this version.
	 */
	public Element getApplicationTypeTemplate(ApplicationType applicationType)
			throws Exception {
		return _agentConfigurationRepository.
				getApplicationTypesInfoTemplate(_agentVersion).
				getApplicationTypeTemplate(applicationType);
	}

	public Element getLocalResourcesTemplate() throws ParserException {
		return Convertor.byteArray2xml(_agentConfigurationRepository.getLocalResourcesTemplate(_agentVersion));
	}

	public Element getApplicationTemplate() throws ParserException {
			return Convertor.byteArray2xml(_agentConfigurationRepository.getApplicationTemplate(_agentVersion));
	}
	
	public Element getTransactionTemplate(ApplicationType applicationType) throws ParserException {
		try {
			XPath xPath = XMLUtil.createXpath();
			Element templatesElement = Convertor.byteArray2xml(_agentConfigurationRepository.getTransactionTemplates(_agentVersion));
			// The application type's enum name is used directly as the element name under
			// Templates, so a type named X selects /Templates/X.
			Element applicationTypeElement = (Element)xPath.evaluate("/Templates/" + applicationType.name(), templatesElement, XPathConstants.NODE);
			// Relative path: takes the first Transaction child of the matched type element.
			Element transactionElement = (Element)xPath.evaluate("Transaction", applicationTypeElement, XPathConstants.NODE);
			// Copied so the caller gets a standalone root detached from the freshly parsed
			// templates document.
			return getElementAsDocumentRoot(transactionElement);
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		} catch (XPathExpressionException e) {
			throw new ParserException(e);
		}
	}

	public Element getHandlerConfigurationInfo(AgentConfiguration.Monitor app,
			String alias) throws ParserException {		
		// Handler names are dot-joined as level, application type name and alias, e.g.
		// Application.X.alias for a monitor of type X.
		String handlerName = HandlerLevel.Application.name() + "." +
				app.getApplicationType().name() + "." + alias;
		return getHandlerConfigurationInfo(handlerName);
	}
	
	public Element getLocalResourceHandlerConfigurationInfo(String alias) throws ParserException {
		// The same naming with no application type part, e.g. LocalResources.alias.
		String handlerName = HandlerLevel.LocalResources.name() + "." + alias;		
		return getHandlerConfigurationInfo(handlerName);
	}
	
	/**
	 * Scans every Handler element in document order, and the first exact name match wins, so later
	 * duplicates are ignored. No match is logged and raised as a ParserException.
	 */
	private Element getHandlerConfigurationInfo(String handlerName) throws ParserException {
		try {
			Element root = Convertor.byteArray2xml(_agentConfigurationRepository.getHandlerConfigurationInfo(_agentVersion));
			XPath xPath = XMLUtil.createXpath();
			NodeList nodes = 
				(NodeList)xPath.evaluate("/Handlers/Handler", root, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element handlerElement = (Element)nodes.item(i);
				if (handlerElement.getAttribute("name").equals(handlerName)) {
					return getElementAsDocumentRoot(handlerElement);
				}
			}
			LOG.error("Information for given handler {} not found", handlerName);
			throw new ParserException("Information for given handler " + handlerName + " not found"); 
		} catch (ParserConfigurationException e) {
			throw new ParserException(e);
		} catch (XPathExpressionException e) {			
			throw new ParserException(e);
		}
	}

  /**
   * Template method shared by both attribute kinds: an override whose id equals the numeric ID
   * wins, and only then does the subclass pick from the general template list.
   */
  abstract class AttributeTemplateFetcher {
    private String overridesXPathQuery;
    private String attributeTemplateXPathQuery;

    AttributeTemplateFetcher(String overrideXPath, String attributeXPath) {
      overridesXPathQuery = overrideXPath;
      attributeTemplateXPathQuery = attributeXPath;
    }

    abstract Element locateAttributeTemplate(NodeList tagNodes, String attributeAlias) throws ParserException;

    public Element getAttributeTemplate(String attributeAlias, int attributeID) throws ParserException, AttributeNotFoundException {
      Element attributesXml;

      try {
        attributesXml = Convertor.byteArray2xml(_agentConfigurationRepository.getAttributeTemplates(_agentVersion));
        NodeList overloadNodes = XPathHelper.evaluateNodeList(overridesXPathQuery, attributesXml);

        for (int i = 0 ; i < overloadNodes.getLength(); i++) {
          Element attributeElement = (Element)overloadNodes.item(i);
        
          // The ID is compared as a decimal string: 42 matches id="42" but not id="042" or id="
          // 42".
          if (attributeElement.getAttribute("id").equals(String.valueOf(attributeID))) {
          	return attributeElement;
          }
        }

        NodeList nodes = XPathHelper.evaluateNodeList(attributeTemplateXPathQuery, attributesXml);
        Element element = locateAttributeTemplate(nodes, attributeAlias);

        if (element != null) {
          return element;
        }
      } catch (Exception e) {
        // Every failure inside the block, including a ParserException from
        // locateAttributeTemplate, is wrapped in a new ParserException.
        throw new ParserException(e);
      }

      // Reached only when no override matched and the subclass returned null.
      throw new AttributeNotFoundException("Attribute template for attribute '" + attributeAlias + "', id=" + Integer.toString(attributeID) + " not found.");
    }
  }

  class TupleAttributeTemplateFetcher extends AttributeTemplateFetcher {
    TupleAttributeTemplateFetcher() {
      super("/Attributes/TupleAttributes/Overrides/TupleAttribute", "/Attributes/TupleAttributes/TupleAttribute");
    }

    /**
     * Ignores the alias: exactly one shared TupleAttribute template must exist and serves every
     * tuple attribute. Any other count throws, so this never returns null and the caller's
     * not-found exception cannot arise for tuples.
     */
    Element locateAttributeTemplate(NodeList nodes, String attributeAlias) throws ParserException {
      if (nodes.getLength() != 1) {
        throw new ParserException("There's only supposed to be one template for all tuple attributes! Found " + nodes.getLength());
      }

      return (Element)nodes.item(0);
    }
  }

  class NonTupleAttributeTemplateFetcher extends AttributeTemplateFetcher {
    NonTupleAttributeTemplateFetcher() {
      super("/Attributes/NonTupleAttributes/Overrides/NonTupleAttribute", "/Attributes/NonTupleAttributes/NonTupleAttribute");
    }

    /**
     * Matches the type attribute against LocalResources.<alias>, e.g. alias cpu gives
     * LocalResources.cpu. It returns null on no match, so the caller raises
     * AttributeNotFoundException.
     */
    Element locateAttributeTemplate(NodeList nodes, String attributeAlias) throws ParserException {
      String attributeFullType = "LocalResources." + attributeAlias;

      for (int i = 0; i < nodes.getLength(); i++) {
        Element attributeElement = (Element)nodes.item(i);

        if (attributeElement.getAttribute("type").equals(attributeFullType)) {
          return attributeElement;
        }
      }

      return null;
    }
  }

	public Element getTupleAttributeTemplate(int id) throws ParserException,
			AttributeNotFoundException {
		// Empty alias because the tuple fetcher never reads it; it only shows up in the not-found
		// message.
		return tupleAttributeTemplateFetcher.getAttributeTemplate("", id);
	}

	public Element getNonTupleAttributeTemplate(
			AgentConfiguration.LocalResource localResource)
			throws ParserException, AttributeNotFoundException {
		// The resource's name drives the fallback match and its ID drives the override match.
		return nonTupleAttributeTemplateFetcher.getAttributeTemplate(localResource.getName(), localResource.getId());
	}

	public Element getAgentConfigParametersTemplate(DeviceType deviceType)
			throws Exception {
		
		byte[] agentConfigParametersTemplate = _agentConfigurationRepository.getAgentConfigParametersTemplate(
				_agentVersion, deviceType);
		// ArrayUtils.isEmpty is true for both a null and a zero-length array, so a missing
		// template for the device type returns null instead of failing to parse.
		if (ArrayUtils.isEmpty(agentConfigParametersTemplate)) {
			return null;
		}
		// Parsed with XMLUtil rather than Convertor, so failures propagate under the broad
		// Exception signature.
		return XMLUtil.byteArray2xml(agentConfigParametersTemplate);
	}

	/**
	 * Mirrors getContextuals for monitored attributes: each ID in the service's set must map to a
	 * Monitored value, or the whole call throws.
	 */
	public List<AttributeTypes.Monitored> getMonitoredAttributesForApplicationType(
			ApplicationType applicationtype)
			throws MonitorConfigurationException {
		// Logs the version name in lower case for readability; it does not affect the lookup.
		LOG.debug("getMonitoredAttributesForApplicationType was called version: "
				+ this._agentVersion.name().toLowerCase()
				+ ", application type" + applicationtype);
		Set<Integer> attributesForApplicationType = this._monitorConfigurationService
				.getApplicationTypeAttributes(this._agentVersion,
						applicationtype.getID()).getMonitored();
		List<AttributeTypes.Monitored> list = new LinkedList();
		for (Iterator localIterator = attributesForApplicationType.iterator(); localIterator
				.hasNext();) {
			Integer integer = (Integer) localIterator.next();
			AttributeTypes.Monitored m = AttributeTypes.Monitored
					.fromID(integer.intValue());
			if (m != null) {
				list.add(m);
			} else {
				throw new MonitorConfigurationException(
						"no suitable monitored attribute for attribute id "
								+ integer);
			}
		}
		return list;
	}

	public List<AttributeTypes.Contextual> getContextualAttributesForApplicationType(
			ApplicationType applicationtype)
			throws MonitorConfigurationException {
		Set<Integer> attributesForApplicationType = this._monitorConfigurationService
				.getApplicationTypeAttributes(this._agentVersion,
						applicationtype.getID()).getContextuals();
		return getContextuals(attributesForApplicationType);
	}
	
	/**
	 * importNode with deep set to true copies the element and its whole subtree into the new
	 * document. Appending the copy makes it the document element, so absolute XPath on the result
	 * starts from it.
	 */
	private Element getElementAsDocumentRoot(Element element) 
						throws ParserConfigurationException {
		Document retDoc = XMLUtil.createEmptyDocument();
		Element ret = (Element)retDoc.importNode(element, true);
		retDoc.appendChild(ret);
		return ret;
	}

	/**
	 * Returns the matching TranslationTable only when exactly one exists, and that element stays
	 * inside the parsed document without being copied. Zero matches, several matches or any
	 * exception are logged and all yield null, so callers must handle null.
	 */
	public Element getContextualAttributeQuantizationConfiguration(AttributeTypes.Contextual attributeType) throws ParserException {
		try {
			Element quantizationConfigurationElement = Convertor.byteArray2xml(_agentConfigurationRepository.getCaQuantizationConfiguration(_agentVersion));
		
			// Selects tables whose attrbuteType attribute equals the enum name, e.g. a Contextual
			// value named X matches attrbuteType="X".
			String xpathExpression 
				= "/QuantizationConfiguration/TranslationTable[@attrbuteType="
					+ "\"" + attributeType.name() + "\"]";
			NodeList nodes = XPathHelper.evaluateNodeList(xpathExpression, quantizationConfigurationElement);

			if (nodes.getLength() == 1) {
				return (Element)nodes.item(0);
			} else if (nodes.getLength() == 0) {
				LOG.warn("There is no configuration for quantization of the "
					+ "contextual attribute '" + attributeType.toString() + "'");
			} else {
				LOG.error("There is duplicate configurations for quantization "
					+ "of the contextual attribute '" + attributeType.toString() + "'");
			}            
		} catch (Exception ex) {
			LOG.error("failed to getContextualAttributeQuantizationConfiguration", ex);
		}

		return null;
	}

	/**
	 * The only lookup not keyed by the agent version.
	 */
	public Element getLaunchTemplate() throws ParserException {
		byte[] launchTemplate = _agentConfigurationRepository.getLaunchTemplate();
		return Convertor.byteArray2xml(launchTemplate);
	}
  
}
