/* Stand-in for the platform's measurement unit of a monitored attribute (written from its callers). */
package com.evvirex.common.model.monitors;

public enum MeasurementUnit {
    Second
}
