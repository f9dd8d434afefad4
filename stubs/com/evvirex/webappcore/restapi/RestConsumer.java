/* Stand-in for the platform's REST consumer kinds: who calls a servlet (written from its callers). */
package com.evvirex.webappcore.restapi;

public enum RestConsumer {
    Agent
}
