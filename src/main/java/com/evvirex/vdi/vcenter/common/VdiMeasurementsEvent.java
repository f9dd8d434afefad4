/*
 * Collects VDI measurements grouped by entity key: string host ids in HostMeasurementsEvent and
 * integer guest ids in GuestMeasurementsEvent. Callers fill an event through addMeasurement and
 * read it back through getMeasurements, which returns the live multimap, not a copy. Each
 * VdiMeasurement joins a monitored attribute with its value, timestamp and context value.
 */
package com.evvirex.vdi.vcenter.common;

import com.evvirex.vdi.vcenter.config.VDIMonitoredAttribute;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

public abstract class VdiMeasurementsEvent<K> {
    /**
     * An ArrayListMultimap keeps a list per key in insertion order and allows duplicates, so
     * adding two readings for one id keeps both rather than replacing the first.
     */
    private final ListMultimap<K, VdiMeasurement> measurements = ArrayListMultimap.create();

    public ListMultimap<K, VdiMeasurement> getMeasurements() {
        return measurements;
    }

    public void addMeasurement(K id, VdiMeasurement measurement) {
        measurements.put(id, measurement);
    }

    public static class HostMeasurementsEvent extends VdiMeasurementsEvent<String> {
    }

    public static class GuestMeasurementsEvent extends VdiMeasurementsEvent<Integer> {
    }
    
    public static class VdiMeasurement {
        private final VDIMonitoredAttribute ma;
        private final long timestamp;
        /**
         * Context value string, stored as given; a null is kept as null.
         */
        private final String ctxValue;
		private final double value;

        public VdiMeasurement(VDIMonitoredAttribute ma, double value, long timestamp, String ctxValue) {
            this.ma = ma;
            this.timestamp = timestamp;
            this.value = value;
            this.ctxValue = ctxValue;
        }
        
        public VDIMonitoredAttribute getMa() {
			return ma;
		}

        public long getTimestamp() {
            return timestamp;
        }

        public double getValue() {
			return value;
		}
        
        public String getCtxValue() {
            return ctxValue;
        }
    }
}
