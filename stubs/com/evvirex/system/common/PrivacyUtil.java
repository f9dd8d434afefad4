/* Stand-in for the platform's PrivacyUtil: encrypts the values of private attributes, as configured in GR under evvirex.privacy (written from its callers). */
package com.evvirex.system.common;

import com.evvirex.system.platforminvoker.GrSlaveStaticHolder;

import java.util.Map;

/**
 * Reads from GR at "evvirex.privacy" (no inheritance) on each call: privateStaticAttributeList
 * (int[], the private attribute ids), key (the passphrase), encryptValuePrefix and
 * encryptValueSuffix (put around each encrypted value; absent means none).
 */
public class PrivacyUtil {

    private static final String PRIVACY_PATH = "evvirex.privacy";

    public boolean isPrivateAttribute(int attributeId) {
        int[] privateAttributes = (int[]) query("privateStaticAttributeList");
        if (privateAttributes != null) {
            for (int privateAttribute : privateAttributes) {
                if (privateAttribute == attributeId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example with prefix "[enc:" and suffix "]", a value gives "[enc:" + its Base64
     * ciphertext + "]". The same value always gives the same result.
     */
    public String encryptValue(int attributeId, String value) {
        String key = (String) query("key");
        if (key == null) {
            throw new IllegalStateException("no privacy key in GR at " + PRIVACY_PATH + "/key, attribute " + attributeId + " not encrypted");
        }
        String prefix = (String) query("encryptValuePrefix");
        String suffix = (String) query("encryptValueSuffix");
        return (prefix == null ? "" : prefix) + EncryptUtil.encrypt(key, value) + (suffix == null ? "" : suffix);
    }

    /**
     * Replaces, in place, each non-null value of a private attribute with its encrypted string.
     */
    public void encryptAttributes(Map<Integer, Object> attributes) {
        for (Map.Entry<Integer, Object> attribute : attributes.entrySet()) {
            if (attribute.getValue() != null && isPrivateAttribute(attribute.getKey())) {
                attribute.setValue(encryptValue(attribute.getKey(), attribute.getValue().toString()));
            }
        }
    }

    private Object query(String name) {
        try {
            return GrSlaveStaticHolder.getGrSlave().queryValue(PRIVACY_PATH, name, false);
        } catch (Exception e) {
            throw new IllegalStateException("failed to read " + PRIVACY_PATH + "/" + name + " from GR", e);
        }
    }
}
