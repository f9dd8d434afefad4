/* Stand-in for the platform's ArcHostResourcesMeasurementType: the host resource measurements an ARC tuple may carry (written from its callers). */
package com.evvirex.common.messages.data;

public enum ArcHostResourcesMeasurementType {
    CpuUsage,
    MemoryUsage,
    DiskUsage,
    NetworkUsage
}
