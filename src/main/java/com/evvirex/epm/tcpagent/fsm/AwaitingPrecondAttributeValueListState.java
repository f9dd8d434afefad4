/*
 * Turns the agent's list of precondition attribute values into a request for a global endpoint ID.
 * It stores the values in the context and parses an optional XML blacklist of unreachable EPMs. It
 * then takes the endpoint type and the attribute for SM out of the identifying map, sends a
 * GetEpIdRequest through the resource manager interface, and moves to AwaitingEPIDState to wait
 * for the answer. If the values cannot be stored, no request is sent and null is returned.
 */
package com.evvirex.epm.tcpagent.fsm;

import com.evvirex.common.messages.epmservices.NewEPMessage;
import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.common.model.endpoint.EndpointTypeDescriptor;
import com.evvirex.epm.comm.messages.IncomingAttributeValueListMessage;
import com.evvirex.epm.core.Configurator;
import com.evvirex.epm.tcpagent.TcpAgentContext;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.wellknownplaces.AgentTransportProtocol;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AwaitingPrecondAttributeValueListState extends State {
	private static final Logger logger = Logger.getLogger(AwaitingPrecondAttributeValueListState.class);
	/**
	 * Taken once at construction; it supplies the attribute ID that
	 * extractAttributeForSMFromIdentifying pulls out.
	 */
	private Configurator configurator;
	
	public AwaitingPrecondAttributeValueListState(TcpAgentContext context) {
		super(context);
		
		this.configurator = context.getEndpointManager().getConfigurator();
	}

	@Override
	public State event(Object msg) throws StateMachineException, IOException {
		TcpAgentContext context = agentContext.get();
		
		if (context == null) {
			return null;
		}

		if (msg instanceof IncomingAttributeValueListMessage) {
			IncomingAttributeValueListMessage lmsg = (IncomingAttributeValueListMessage) msg;

			try {
				// Both a false result and an exception stop here with null, before anything is
				// sent.
				boolean isSuccessful = context.setProfilingAttributeValues(lmsg.getValues(), null);
				if (!isSuccessful) {
					return null;
				}
			} catch (Exception e) {
				logger.error("failed to set ProfilingAttributes: ", e);
				return null;
			}
			
			// Stays null when the message carries no blacklist or the blacklist fails to parse.
			List<String> blackList = null;
			
			
			if (lmsg.getBlacklist() != null) {
				blackList = getBlackList(lmsg.getBlacklist());
			}
			
			Map<Integer, Object> identifying = context.getIdentifyingAttributeValues();
			// Called on the map before the type and SM entries are taken out of it, so those two
			// are removed from the map as it stands after this call.
			context.encryptAttributes(identifying);
			
			// Removes key -1, so the identifying map in the request never carries the type entry.
			EndPointType endPointType = extractEpTypeFromIdentifying(identifying);
			// Without a type entry, the descriptor already on the context is the one used for the
			// request below.
			if (endPointType != null){
				context.setEpTypeDescriptor(new EndpointTypeDescriptor(endPointType, context.isVdi(), context.getAgentVersion().isSupportADDepartment(), context.getAgentVersion().isSupportADSite()));
			}
				
			Pair<Integer, String> attributesForSM = extractAttributeForSMFromIdentifying(context, identifying);
			
			NewEPMessage.GetEpIdRequest request = new NewEPMessage.GetEpIdRequest(context.getEndpointTypeDescriptor().getEndPointType(), 
					context.getAgentVersion(),
					identifying,
					context.isVdi(),
					context.getVdiIdentificationAttributeValue(),
					context.isPrivacyMode(),
					blackList,
					attributesForSM, AgentTransportProtocol.TCP, 0);

			// The context travels as a WeakReference, so the pending request does not keep it
			// reachable.
			context.getEndpointManager().getResourceManagerInterface().send(request, new WeakReference<TcpAgentContext>(context));

			return new AwaitingEPIDState(context);
		}

		throw new IllegalMessageException(this, msg);
	}

	/**
	 * Removes the configured SM attribute and returns it as (id, value), or null when absent. For
	 * example, with ID 7 and {7:"x", 3:y}, it returns (7,"x") and leaves {3:y}. It puts 7 back
	 * when the context says the attribute is also identifying, which stores a null value if it was
	 * absent.
	 */
	private Pair<Integer,String> extractAttributeForSMFromIdentifying(TcpAgentContext context, Map<Integer, Object> identifying) {
		Pair<Integer, String> attributesForSM = null;
		int attributeIdForSM = configurator.getAttributeForSM();
		Object attrForSm = identifying.remove(attributeIdForSM);
		if (attrForSm != null){
			attributesForSM = new Pair<>(attributeIdForSM, (String)attrForSm);
		} 
		
		if( context.isAttributeForSMIsAlsoIdentifying()){
			identifying.put(attributeIdForSM, attrForSm);
		}
		
		return attributesForSM;
	}

	/**
	 * Returns null when there is no -1 entry; the stored value must unbox to an int.
	 */
	private EndPointType extractEpTypeFromIdentifying(Map<Integer, Object> identifying) {
		EndPointType epType = null;
		
		// the endpoint type id is carried under the key -1
		Object epTypeId = identifying.remove(Integer.valueOf(-1));
		if (epTypeId != null){
			epType = EndPointType.getEPTypeById((int) epTypeId);
		} 
		return epType;
	}

	
	
	/**
	 * Collects the value attribute of every UnreachableEPM element at any depth. For example, two
	 * such elements with values a and b give [a, b]. Any parser, SAX, XPath or IO error is logged
	 * and yields null.
	 */
	private List<String> getBlackList(String blacklist) {
		NodeList nodes = null;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("getting black list from string: " + blacklist);
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// DOCTYPE declarations are rejected, so input containing one fails as a SAXException
			// and yields null.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(blacklist)));

			nodes = (NodeList) XPathFactory.newInstance().newXPath().compile("//UnreachableEPM").evaluate(doc, XPathConstants.NODESET);
		} catch (ParserConfigurationException e) {
			logger.error("Parser configuration (UnreachableEPM): ", e);
			return null;
		} catch (SAXException e) {
			logger.error("SAX error (UnreachableEPM): ", e);
			return null;
		} catch (XPathExpressionException e) {
			logger.error("XPath expression error (UnreachableEPM): ", e);
			return null;
		} catch (java.io.IOException e) {
			logger.error("IO expression error (UnreachableEPM): ", e);
			return null;
		}
		
		List<String> unreachables = new ArrayList<String>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			NamedNodeMap map = nodes.item(i).getAttributes();
			String value = map.getNamedItem("value").getNodeValue();
			
			unreachables.add(value);
		}
		
		return unreachables;
	}
	
	
}
