/*
 * Stand-in for the security framework's Authenticator (com.adventnet.iam.security): here only the kinds of
 * authentication a request can name in the request attribute ZSEC_AUTH_TYPE. Written from its callers in this
 * project.
 */
package com.adventnet.iam.security;

public class Authenticator {

    public enum AUTH_TYPE {
        /** The request is authenticated by the user's signed-in (password) session. */
        PASSWORD("password");

        private final String value;

        AUTH_TYPE(String value) {
            this.value = value;
        }

        /**
         * The value put into the request attribute ZSEC_AUTH_TYPE.
         */
        public String getValue() {
            return value;
        }
    }
}
