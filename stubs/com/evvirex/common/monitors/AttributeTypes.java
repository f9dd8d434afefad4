/* Stand-in for the platform's attribute types (written from its callers). */
package com.evvirex.common.monitors;

import com.evvirex.common.model.monitors.MeasurementUnit;

/**
 * Monitored and contextual attribute types share one id space: the ids of the tuple attributes in an
 * agent configuration. name(), toString() and getName() all give the constant name.
 */
public final class AttributeTypes {

    private AttributeTypes() {
    }

    public enum Monitored implements AttributeType {
        ActivityResponse(1, MeasurementUnit.Second),
        /** A "failures;total" value; it has no unit. */
        Availability(2, null),
        TCPConnectTime(3, MeasurementUnit.Second),
        ServerID(4, MeasurementUnit.Second),
        PluginMonitored1(11, MeasurementUnit.Second),
        PluginMonitored2(12, MeasurementUnit.Second),
        PluginMonitored3(13, MeasurementUnit.Second),
        PluginMonitored4(14, MeasurementUnit.Second),
        PluginMonitored5(15, MeasurementUnit.Second),
        PluginMonitored6(16, MeasurementUnit.Second),
        PluginMonitored7(17, MeasurementUnit.Second),
        PluginMonitored8(18, MeasurementUnit.Second);

        private final int id;
        private final MeasurementUnit defaultMeasurementUnit;

        Monitored(int id, MeasurementUnit defaultMeasurementUnit) {
            this.id = id;
            this.defaultMeasurementUnit = defaultMeasurementUnit;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public String getName() {
            return name();
        }

        /**
         * @return the unit values of this type are in when nothing else is said, or null when they have none
         */
        public MeasurementUnit getDefaultMeasurementUnit() {
            return defaultMeasurementUnit;
        }

        /**
         * @return the type with that id, or null
         */
        public static Monitored fromID(int id) {
            for (Monitored monitored : values()) {
                if (monitored.id == id) {
                    return monitored;
                }
            }
            return null;
        }
    }

    public enum Contextual implements AttributeType {
        ContentType(101),
        ApplicationKey(102);

        private final int id;

        Contextual(int id) {
            this.id = id;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public String getName() {
            return name();
        }

        /**
         * @return the type with that id, or null
         */
        public static Contextual fromID(int id) {
            for (Contextual contextual : values()) {
                if (contextual.id == id) {
                    return contextual;
                }
            }
            return null;
        }
    }
}
