/*
 * Lists four levels: local resources, application type, application and transaction.
 */
package com.evvirex.epm.ct;

public enum HandlerLevel {
	LocalResources,
	ApplicationType,
	Application,
	Transaction
}
