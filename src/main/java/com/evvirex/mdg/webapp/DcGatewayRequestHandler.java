/*
 * Contract for handing a servlet AsyncContext to a gateway request handler.
 */
package com.evvirex.mdg.webapp;

import javax.servlet.AsyncContext;

public interface DcGatewayRequestHandler
{
    void handleRequest(AsyncContext asyncContext);
}
