/*
 * Handshake-attributes request from a Data Collector. It keeps the raw attribute text as received
 * and, from a parsed attribute map, takes the device type stored under key "8.2". The device type
 * is resolved through DeviceType.getDeviceTypeByValue. A failure there is logged and not passed to
 * the caller.
 */
package com.evvirex.mdg.dc.messages;

import com.evvirex.mdg.dc.DataCollectorKey;
import com.evvirex.wellknownplaces.DeviceType;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandshakeAttributesMessage extends DataCollectorRequest {

    private static Logger LOG = LoggerFactory.getLogger(HandshakeAttributesMessage.class);

    private String attributesRawData;
    private DeviceType deviceType;

    public HandshakeAttributesMessage(DataCollectorKey dataCollectorKey) {
        super(MessageType.HandshakeAttributes, dataCollectorKey);
    }

    public String getAttributesRawData() {
        return attributesRawData;
    }

    public void setAttributesRawData(String attributesRawData) {
        this.attributesRawData = attributesRawData;
    }

    /**
     * A null map leaves deviceType unchanged. If the lookup throws, deviceType keeps whatever
     * value it had before, which is null when it was never set.
     */
    public void setAttributes(Map<String, Object> attributes) {
        if (attributes != null) {
            String deviceTypeValue = (String) attributes.get("8.2");
            try {
                deviceType = DeviceType.getDeviceTypeByValue(deviceTypeValue);
            } catch (Exception e) {
                LOG.error("failed to extract device type [{}] from handshake attributes, deviceType will remain null", deviceTypeValue);
            }
        }
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        // Prints only this class's two fields, not the inherited request fields.
        return "HandshakeAttributesMessage{" +
                "attributesRawData='" + attributesRawData + '\'' +
                ", deviceType='" + deviceType + '\'' +
                '}';
    }
}
