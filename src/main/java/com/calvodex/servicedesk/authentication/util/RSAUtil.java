package com.calvodex.servicedesk.authentication.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA encryption with a client's public key.
 */
public class RSAUtil {

    private RSAUtil() {
    }

    /**
     * The data encrypted with RSA/OAEP (SHA-256, MGF1 with SHA-256) under the public key, given as Base64 of its
     * X.509 (SubjectPublicKeyInfo) encoding; PEM header and footer lines and line breaks are ignored.
     */
    public static byte[] encrypt(byte[] data, String publicKey) throws Exception {
        String base64 = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(data);
    }
}
