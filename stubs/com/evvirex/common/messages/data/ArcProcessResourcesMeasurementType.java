/* Stand-in for the platform's ArcProcessResourcesMeasurementType: the per-process resource measurements an ARC tuple may carry (written from its callers). */
package com.evvirex.common.messages.data;

public enum ArcProcessResourcesMeasurementType {
    CpuUsage,
    MemoryUsage
}
