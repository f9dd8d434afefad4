/*
 * Collects the data-collection side of the VDI configuration: endpoint attributes (properties to
 * read) and monitored counters, each split into host and virtual-machine groups by entity type.
 * Callers fill it through addEndpointAttributes and setMonitoredAttributes, then read the maps, or
 * their distinct keys as String arrays. A fixed guest identifying attribute is seeded at
 * construction. configurationHash folds the host and guest attributes and counters into one int,
 * which VDIConfigurationManager compares to decide whether to push a new DC section.
 */
package com.evvirex.vdi.vcenter.config;

import com.evvirex.common.vdi.VDIEntityType;
import com.evvirex.system.common.utils.HashUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DCConfiguration implements ConfigurationElement {

    private static final String GUEST_HOST_NAME = "guest.hostName";
    /**
     * Built-in identifying attribute: epaID -1, entity type VirtualMachine, property
     * guest.hostName, with copyToEntityType and copyToEpaId left null.
     */
    private static final VDIConfiguration.VDIEndpointAttribute GUEST_HOST_NAME_EPA = new VDIConfiguration.VDIEndpointAttribute(-1, VDIEntityType.VirtualMachine, GUEST_HOST_NAME, "SimpleFormatted","AgentHostname",null,null);
    /**
     * Multimaps keep every attribute added under a property name, exact duplicates included, so
     * one property can map to several endpoint attributes.
     */
    private ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> hostAttributesMap = ArrayListMultimap.create();
    private ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> guestAttributesMap = ArrayListMultimap.create();
    private ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> guestIdentifyingAttributesMap = ArrayListMultimap.create();
    /**
     * Counter maps are keyed by counter name, so a later attribute with the same name replaces the
     * earlier one.
     */
    private Map<String, VDIMonitoredAttribute> guestCounters = new HashMap<String, VDIMonitoredAttribute>();
    private Map<String, VDIMonitoredAttribute> hostCounters = new HashMap<String, VDIMonitoredAttribute>();



    public DCConfiguration() {
        // Seeds the identifying map so getGuestIdentifyingAttributes returns guest.hostName even
        // when no other attribute is added.
        guestIdentifyingAttributesMap.put(GUEST_HOST_NAME, GUEST_HOST_NAME_EPA);

    }



    public void addEndpointAttributes(List<VDIConfiguration.VDIEndpointAttribute> endpointAttributes){
        for (VDIConfiguration.VDIEndpointAttribute endpointAttribute : endpointAttributes) {
            addEndpointAttribute(endpointAttribute);
        }
    }

    public void addEndpointAttribute(VDIConfiguration.VDIEndpointAttribute endpointAttribute){
        // Only HostSystem and VirtualMachine attributes are stored and other entity types are
        // dropped; a null entity type throws NullPointerException from the switch.
        switch (endpointAttribute.getEntityType()){
            case HostSystem:
                hostAttributesMap.put(endpointAttribute.getPropertyName(),endpointAttribute);
                break;
            case VirtualMachine:
                guestAttributesMap.put(endpointAttribute.getPropertyName(),endpointAttribute);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the live multimap, so changes a caller makes alter this configuration and its hash.
     */
    public ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> getGuestAttributesMap() {
        return guestAttributesMap;
    }

    /**
     * Each distinct property name appears once, e.g. two attributes that share one property name
     * yield a one-element array.
     */
    public String[] getGuestAttributes()
    {
        return Iterables.toArray(guestAttributesMap.keySet(), String.class);
    }

    public  ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> getHostAttributesMap()
    {
        return hostAttributesMap;
    }

    public String[] getHostAttributes(){

        return Iterables.toArray(hostAttributesMap.keySet(),String.class);
    }

    public ListMultimap<String, VDIConfiguration.VDIEndpointAttribute> getGuestIdentifyingAttributesMap() {
        return guestIdentifyingAttributesMap;
    }



    public String[] getGuestIdentifyingAttributes(){
        return Iterables.toArray(guestIdentifyingAttributesMap.keySet(),String.class);
    }

    /**
     * Adds to the existing counters without clearing them; calling it twice merges both lists, and
     * a same-named counter overwrites the earlier one.
     */
    public void setMonitoredAttributes(List<VDIMonitoredAttribute> vdiMonitoredAttributes) {
        for (VDIMonitoredAttribute vdiMonitoredAttribute : vdiMonitoredAttributes) {
            switch (vdiMonitoredAttribute.getEntityType()){
                case HostSystem:
                    hostCounters.put(vdiMonitoredAttribute.getCounterName(), vdiMonitoredAttribute);
                    break;
                case VirtualMachine:
                    guestCounters.put(vdiMonitoredAttribute.getCounterName(), vdiMonitoredAttribute);
                    break;
                default:break;
            }
        }
    }
    public Map<String,VDIMonitoredAttribute> getHostCounters(){
        return hostCounters;
    }
    public Map<String,VDIMonitoredAttribute> getGuestCounters(){
        return guestCounters;
    }

    @Override
    public String toString() {
        return "DCConfiguration{" +
                "hostAttributesMap=" + hostAttributesMap +
                ", guestAttributesMap=" + guestAttributesMap +
                ", guestIdentifyingAttributesMap=" + guestIdentifyingAttributesMap +
                ", hostCounters=" + hostCounters +
                ", guestCounters=" + guestCounters +
                '}';
    }

    @Override
    public int configurationHash() {
        // Each section goes through its provider from HashCodeProviders and is mixed in with the
        // 31 multiplier; guestIdentifyingAttributesMap is not included, so it never counts as a
        // change.
        int result = HashUtils.nonOrderedHashCode(hostAttributesMap.values(), HashCodeProviders.VDIEndpointAttributeHashCodeProvider);
        result = 31 * result + HashUtils.nonOrderedHashCode(guestAttributesMap.values(), HashCodeProviders.VDIEndpointAttributeHashCodeProvider);
        result = 31 * result + HashUtils.nonOrderedHashCode(hostCounters.values(), HashCodeProviders.VDIMonitoredAttributeHashCodeProvider);
        result = 31 * result + HashUtils.nonOrderedHashCode(guestCounters.values(), HashCodeProviders.VDIMonitoredAttributeHashCodeProvider);
        return result;
    }
}
