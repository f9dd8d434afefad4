/*
 * Declares a builder contract that turns an attribute type into a DOM element.
 */
package com.evvirex.epm.ct.builders.specific;

import com.evvirex.common.monitors.AttributeType;

import org.w3c.dom.Element;

public interface IAttributeConfigurationBuilder {
	public Element buildNode(AttributeType attributeType);
}
