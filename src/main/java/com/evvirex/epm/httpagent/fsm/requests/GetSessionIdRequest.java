/*
 * Request for a session id. It adds the endpoint id, account id and device type to the request id
 * and identifying attributes kept by GetSessionIdMessage, and all five values are final and set
 * once here.
 */
package com.evvirex.epm.httpagent.fsm.requests;

import com.evvirex.epm.httpagent.IdentifyingAttributes;
import com.evvirex.wellknownplaces.DeviceType;

public class GetSessionIdRequest extends GetSessionIdMessage {
    private final int epId;
    private final int accountId;
    private final DeviceType deviceType;

    public GetSessionIdRequest( int epId, int accountId, DeviceType deviceType, int requestId, IdentifyingAttributes sessionIdentifyingAttributes ) {
        // Java requires the base constructor to run first, so the shared fields are set before the
        // three subclass fields.
        super( requestId, sessionIdentifyingAttributes );
        this.epId = epId;
        this.accountId = accountId;
        this.deviceType = deviceType;
    }

    public int getEpId() {
        return epId;
    }

    public int getAccountId() {
        return accountId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        // Own fields are printed in braces with the base text appended after a space, e.g.
        // GetSessionIdRequest{epId=3, accountId=7, deviceType=...}
        // GetSessionIdMessage{requestId=...}.
        return "GetSessionIdRequest{" +
                "epId=" + epId +
                ", accountId=" + accountId +
                ", deviceType=" + deviceType +
                "} " + super.toString();
    }
}
