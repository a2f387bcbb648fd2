/*
 * The product's own security helpers (not the security framework's com.adventnet.iam.security.SecurityUtil).
 */
package com.calvodex.servicedesk.security;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

    private static final Logger LOGGER = Logger.getLogger(SecurityUtil.class.getName());

    private static final SecurityUtil INSTANCE = new SecurityUtil();
    private static final String CSP_NONCE_ATTRIBUTE = "SDP_CSP_NONCE";
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyPair rsaKeyPair;

    private SecurityUtil() {
    }

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Records an operating-system command before the program runs it, with the reason for running it, so that
     * every command the program starts can be traced in the log.
     */
    public static void logRemoteCommand(String purpose, String command) {
        LOGGER.log(Level.INFO, "Running OS command for [" + purpose + "] : " + command);
    }

    /**
     * The throttle settings of the request URLs: every row of URLPatterns (the URL patterns with their HTTP method
     * and operation), ThrottleExceededURLS (the URLs that went over their limit) and ThrottleURLConfig (the limits
     * set per pattern), in one DataObject that the caller filters per table. Read afresh on each call, so rows the
     * caller has just added are seen by its next call.
     */
    public DataObject getThrottleURLConfigs() throws Exception {
        ResourcesUtil resources = ResourcesUtil.getInstance();
        DataObject configs = resources.get("URLPatterns", null);
        configs.append(resources.get("ThrottleExceededURLS", null));
        configs.append(resources.get("ThrottleURLConfig", null));
        return configs;
    }

    /**
     * The text masked for logging: its first and last characters kept and the rest replaced by '*', for example
     * "john.doe" gives "j******e"; texts of up to two characters are fully masked, null stays null.
     */
    public String getMaskedContent(String content) {
        if (content == null) {
            return null;
        }
        if (content.length() <= 2) {
            return "**".substring(0, content.length());
        }
        StringBuilder masked = new StringBuilder(content.length());
        masked.append(content.charAt(0));
        for (int i = 1; i < content.length() - 1; i++) {
            masked.append('*');
        }
        return masked.append(content.charAt(content.length() - 1)).toString();
    }

    /**
     * The server's RSA public key (2048 bits, made once per server start) as Base64 of its X.509 encoding; clients
     * encrypt passwords with it before sending them.
     */
    public synchronized String getPublicKey() throws NoSuchAlgorithmException {
        if (rsaKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsaKeyPair = generator.generateKeyPair();
        }
        return Base64.getEncoder().encodeToString(rsaKeyPair.getPublic().getEncoded());
    }

    /**
     * The Content-Security-Policy nonce of the request: made (16 random bytes, Base64) on the first call and kept as
     * a request attribute, so the page's scripts and its policy header use the same value.
     */
    public String getCSPNonce(HttpServletRequest request) {
        String nonce = (String) request.getAttribute(CSP_NONCE_ATTRIBUTE);
        if (nonce == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            request.setAttribute(CSP_NONCE_ATTRIBUTE, nonce);
        }
        return nonce;
    }

    /**
     * The name with what could leave its folder removed: "..", path separators and NUL, so that it can be used as
     * one part of a path ("../../etc/passwd" gives "etcpasswd"); null stays null.
     */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        return name.replace("/", "").replace("\\", "").replace("\0", "").replace("..", "");
    }

    /**
     * The text a client encrypted with the server's public key (getPublicKey), Base64 of RSA with PKCS#1 padding,
     * decrypted.
     */
    public String decryptDataWithRSA(String encryptedData) throws Exception {
        getPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsaKeyPair.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData)), StandardCharsets.UTF_8);
    }

    /**
     * The value with the characters removed that a shell would read as the start of another command or of a
     * redirection or substitution (; & | ` $ < > and line breaks); null stays null.
     */
    public String removeOSCommandInjectionChars(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[;&|`$<>\\r\\n]", "");
    }
}
