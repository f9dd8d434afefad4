/*
 * Describes an endpoint attribute by id, OID and name, and turns a raw value into report attribute
 * data with the SIMPLE value schema. Non-string values are converted with toString, and null or
 * empty values produce no data. Attributes sort by name.
 */
package com.evvirex.mdg.jda.attributes;

import com.evvirex.epm.comm.messages.IncomingReportMessage;
import com.evvirex.mdg.jda.DA;

import org.slf4j.Logger;
import org.springframework.util.StringUtils;

public class EndpointAttribute implements Comparable<EndpointAttribute> {
    /**
     * These are value-schema codes for report attribute data; transform sets only SIMPLE.
     */
    public static final byte SIMPLE = 0;
    public static final byte LIST_UPDATE = 1;

    public static final byte NO_MEASUREMENT = -1;

    private static final Logger logger = DA.logger;

    private final int id;
    private final String oid;
    private final String name;

    public EndpointAttribute(int id, String oid, String name) {
        this.id = id;
        this.oid = oid;
        this.name = name;
    }

    public IncomingReportMessage.AttributeData transform(Object value) {
        logger.trace("{} transforming {}", this, value);

        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            logger.debug("Converting endpoint attribute from {} to String [{}]", value.getClass().getName(), value);
            value = value.toString();
        }

        // The check runs after conversion, so an object whose toString returns an empty string is
        // also dropped.
        if (StringUtils.isEmpty((String) value)) {
            return null;
        }

        final IncomingReportMessage.AttributeData attr = new IncomingReportMessage.AttributeData();
        attr.attributeId = id;
        attr.valueSchema = SIMPLE;
        // The value is wrapped in a one-element array, so "abc" becomes values = ["abc"].
        attr.values = new Object[]{value};
        return attr;
    }

    public int getId() {
        return id;
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(EndpointAttribute o) {
        // Sorting by name requires a non-null name on this instance and on the other one.
        return name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "id=" + id +
                ", oid='" + oid + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
