/*
 * Map keys shared by log requests, collector copies and handler reports.
 */
package com.evvirex.mdg.logs;

public class Params
{
   public final static String ENDPOINT_ID = "endpointID";
   public final static String CORRELATION_ID = "correlationID";
   public final static String APPLICATION_PKG_NAME = "applicationPackageName";
}
