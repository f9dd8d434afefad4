/*
 * Carries batches of changed attribute values for VDI guests or hosts, each batch a list of one
 * item per entity holding a map from integer attribute id to AttributeValue. The generic base
 * fixes the item type, so HostAttributesChangeEvent can hold only HostVdiAttributes and
 * GuestAttributesChangeEvent only GuestVdiAttributes. Guests are keyed by an int epId and hosts by
 * a host UUID string. The lists and maps are stored as passed, with no copying or checks.
 */
package com.evvirex.vdi.vcenter.common;

import com.evvirex.common.projections.AttributeValue;

import java.util.List;
import java.util.Map;

/**
 * The type bound lets code that reads an event use the shared getAttributes() on every item
 * without casting.
 */
public abstract class VdiAttributesChangeEvent<T extends VdiAttributesChangeEvent.VdiAttributes> {
    private List<T> vdiAttributes;

    public VdiAttributesChangeEvent(List<T> vdiAttributes) {
        this.vdiAttributes = vdiAttributes;
    }

    public List<T> getVdiAttributes() {
        return vdiAttributes;
    }

    @Override
    public String toString() {
        return "VdiAttributesChangeEvent{" +
                "vdiAttributes=" + vdiAttributes +
                '}';
    }

    /**
     * Common part of a guest or host entry; the map is keyed by attribute id and is held as given,
     * so a null map is kept as null.
     */
    public static abstract class VdiAttributes {
        private Map<Integer, AttributeValue> attributes;

        protected VdiAttributes(Map<Integer, AttributeValue> attributes) {
            this.attributes = attributes;
        }

        public Map<Integer, AttributeValue> getAttributes() {
            return attributes;
        }

        @Override
        public String toString() {
            return "VdiAttributes{" +
                    "attributes=" + attributes +
                    '}';
        }
    }

    public static class GuestVdiAttributes extends VdiAttributes {
        /**
         * Integer id that identifies the guest this entry belongs to.
         */
        private int epId;

        public GuestVdiAttributes(int epId, Map<Integer, AttributeValue> attributes) {
            super(attributes);
            this.epId = epId;
        }

        public int getEpId() {
            return epId;
        }

        @Override
        public String toString() {
            return "GuestVdiAttributes{" +
                    "epId=" + epId +
                    "} " + super.toString();
        }
    }

    public static class HostVdiAttributes extends VdiAttributes {
        /**
         * String that identifies the host this entry belongs to; the host name is not stored here
         * and is read from the attribute map.
         */
        private String hostUUID;

        public HostVdiAttributes(String hostUUID, Map<Integer, AttributeValue> attributes) {
            super(attributes);
            this.hostUUID = hostUUID;
        }

        public String getHostUUID() {
            return hostUUID;
        }

        public String getHostName() {
            // attribute 14 holds the host name
            AttributeValue hostAttribute = getAttributes().get(14);
            // A key missing from the map gives null from get, so a host with no attribute 14
            // yields a null name instead of an exception.
            if (hostAttribute != null) {
                return hostAttribute.getValue();
            }
            return null;
        }

        @Override
        public String toString() {
            return "HostSystemVdiAttributes{" +
                    "hostSystemName='" + hostUUID + '\'' +
                    "} " + super.toString();
        }
    }

    public static class HostAttributesChangeEvent extends VdiAttributesChangeEvent<HostVdiAttributes> {

        public HostAttributesChangeEvent(List<HostVdiAttributes> vdiAttributes) {
            super(vdiAttributes);
        }
    }

    public static class GuestAttributesChangeEvent extends VdiAttributesChangeEvent<GuestVdiAttributes> {

        public GuestAttributesChangeEvent(List<GuestVdiAttributes> vdiAttributes) {
            super(vdiAttributes);
        }
    }
}
