/* Stand-in for the platform's EncryptUtil: the cipher for protected values; decrypts property values written as ENC(...) (written from its callers). */
package com.evvirex.system.common;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Values are AES-encrypted with a key derived from a passphrase (the first 16 bytes of its
 * SHA-256) and written in Base64. The same plain value always gives the same encrypted value.
 */
public class EncryptUtil {

    /** The system property holding the passphrase of encrypted property values. */
    public static final String PROPERTY_KEY = "evvirex.encryption.key";

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";

    /**
     * A value written as ENC(base64) is decrypted with the passphrase of the system property
     * evvirex.encryption.key; any other value is returned as it is.
     */
    public static String decryptPropertyValueIfNeed(String value) {
        if (value == null || !value.startsWith(PREFIX) || !value.endsWith(SUFFIX)) {
            return value;
        }
        String passphrase = System.getProperty(PROPERTY_KEY);
        if (passphrase == null) {
            throw new IllegalStateException("encrypted property value but no system property " + PROPERTY_KEY);
        }
        return decrypt(passphrase, value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
    }

    static String encrypt(String passphrase, String plain) {
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, passphrase);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }

    static String decrypt(String passphrase, String encrypted) {
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, passphrase);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("decryption failed", e);
        }
    }

    private static Cipher cipher(int mode, String passphrase) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        // ECB keeps the encryption deterministic, which identifying values need.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }
}
