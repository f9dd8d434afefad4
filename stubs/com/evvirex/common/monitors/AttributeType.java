/* Stand-in for the platform's attribute type: a kind of measurement (monitored) or context (contextual) of a tuple (written from its callers). */
package com.evvirex.common.monitors;

public interface AttributeType {

    int getID();

    String getName();
}
