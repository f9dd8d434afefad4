/*
 * Finds the reporting context of an endpoint by its id.
 */
package com.evvirex.epm.core;

public interface ReportingComponentContextLookup {

  ReportingComponentContext getContextByEPId(int epId);
}
