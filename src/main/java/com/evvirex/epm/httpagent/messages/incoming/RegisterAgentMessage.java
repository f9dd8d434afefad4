/*
 * Registration data from an agent. Unlike the endpoint messages, it extends IncomingMessage
 * directly and carries no endpoint, configuration or monitor-config id. It gathers the agent's
 * identifying, version, VDI, privacy and certificate details together with an account id and a
 * collection of unreachable EPM names. Every value is set once by the constructor and read back
 * through plain getters.
 */
package com.evvirex.epm.httpagent.messages.incoming;

import com.evvirex.common.model.endpoint.EndPointType;
import com.evvirex.epm.httpagent.IdentifyingAttributes;
import com.evvirex.system.common.ds.Pair;
import com.evvirex.wellknownplaces.KnownNames;

import java.util.Collection;

public class RegisterAgentMessage extends IncomingMessage {
    private IdentifyingAttributes agentIdentifyingAttributes;
    private EndPointType endPointType;
    private KnownNames.AGENT_VERSION agentVersion;
    private boolean isVdi;
    /**
     * Typed as Object, so readers must cast it themselves; the constructor stores whatever value
     * it is given.
     */
    private Object vdiIdentificationAttributeValue;
    private boolean privacyMode;
    /**
     * The null initializer is always overwritten by the constructor, so the field holds whatever
     * pair the caller passed, null included.
     */
    private Pair<Integer,String> attributeForSM = null;
    private String agentCertificateCNValue;
    private int accountId;
    private Collection<String> unreachableEpms;

    /**
     * The parameter order differs from the field order: unreachableEpms comes before
     * agentCertificateCNValue, and the boolean vdi fills isVdi. Callers passing arguments by
     * position must follow this order.
     */
    public RegisterAgentMessage( IdentifyingAttributes agentIdentifyingAttributes, EndPointType endPointType, KnownNames.AGENT_VERSION agentVersion, boolean vdi, Object vdiIdentificationAttributeValue, boolean privacyMode, Pair<Integer, String> attributeForSM, Collection<String> unreachableEpms, String agentCertificateCNValue, int accountId ) {
        super( IncomingMessageType.RegisterAgent );
        this.agentIdentifyingAttributes = agentIdentifyingAttributes;
        this.endPointType = endPointType;
        this.agentVersion = agentVersion;
        isVdi = vdi;
        this.vdiIdentificationAttributeValue = vdiIdentificationAttributeValue;
        this.privacyMode = privacyMode;
        this.attributeForSM = attributeForSM;
        // Only the reference is stored, so later changes the caller makes through that collection
        // show through getUnreachableEpms.
        this.unreachableEpms = unreachableEpms;
        this.agentCertificateCNValue = agentCertificateCNValue;
        this.accountId = accountId;
    }

    public String getAgentCertificateCNValue() {
        return agentCertificateCNValue;
    }

    public IdentifyingAttributes getAgentIdentifyingAttributes() {
        return agentIdentifyingAttributes;
    }

    public EndPointType getEndPointType() {
        return endPointType;
    }

    public KnownNames.AGENT_VERSION getAgentVersion() {
        return agentVersion;
    }

    public boolean isVdi() {
        return isVdi;
    }

    public Object getVdiIdentificationAttributeValue() {
        return vdiIdentificationAttributeValue;
    }

    public boolean isPrivacyMode() {
        return privacyMode;
    }

    public Pair<Integer, String> getAttributeForSM() {
        return attributeForSM;
    }

    public Collection<String> getUnreachableEpms() {
        return unreachableEpms;
    }

    public int getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        // The label reads IncomingRegisterAgentMessage rather than the class name, and the
        // certificate CN value is left out of this text.
        return "IncomingRegisterAgentMessage{" +
                "agentIdentifyingAttributes=" + agentIdentifyingAttributes +
                ", endPointType=" + endPointType +
                ", agentVersion=" + agentVersion +
                ", isVdi=" + isVdi +
                ", vdiIdentificationAttributeValue=" + vdiIdentificationAttributeValue +
                ", privacyMode=" + privacyMode +
                ", attributeForSM=" + attributeForSM +
                ", unreachableEpms=" + unreachableEpms +
                ", accountId=" + accountId +
                '}';
    }
}
