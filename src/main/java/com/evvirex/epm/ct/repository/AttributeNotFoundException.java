package com.evvirex.epm.ct.repository;

/**
 * The repository has no template for an attribute; builders skip such an attribute.
 */
public class AttributeNotFoundException extends Exception {

	public AttributeNotFoundException(String message) {
		super(message);
	}
}
