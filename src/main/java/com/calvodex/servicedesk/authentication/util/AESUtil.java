package com.calvodex.servicedesk.authentication.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of data handed to a client: AES in GCM mode (128-bit tag) with a text secret and a text IV.
 */
public class AESUtil {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int DEFAULT_SECRET_LENGTH = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AESUtil() {
    }

    /**
     * The data encrypted with AES/GCM/NoPadding; the key is the UTF-8 bytes of the secret (16, 24 or 32 characters),
     * the IV the UTF-8 bytes of iv. The result is the cipher text followed by the 16-byte tag.
     */
    public static byte[] encryptBytes(byte[] data, String secret, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }

    /**
     * A new random secret of 32 letters and digits (an AES-256 key).
     */
    public static String generateSecret() {
        return generateSecret(DEFAULT_SECRET_LENGTH);
    }

    /**
     * A new random string of the given number of letters and digits, for example a 12-character IV.
     */
    public static String generateSecret(int length) {
        StringBuilder secret = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            secret.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return secret.toString();
    }
}
