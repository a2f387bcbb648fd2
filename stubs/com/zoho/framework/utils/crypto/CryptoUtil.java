// Stands in for the framework's com.zoho.framework.utils.crypto.CryptoUtil: decrypts the configuration values
// (database passwords) the framework stored encrypted. This install stores them in plain text, so decrypt hands
// the value back unchanged.
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

    private CryptoUtil() {
    }

    public static String decrypt(String value) {
        return value;
    }
}
