package com.evvirex.epm.ct;

/**
 * ActivityBuilder writes these constant names into the "act:kind" attribute, so renaming a
 * constant changes the generated XML.
 */
public enum TupleAttributeKind {
	//Configuration kind contextual
	CONTEXTUAL,
	
	//Configuration kind monitored
	MONITORED,
	
	//Configuration kind static
	STATIC
	
}
