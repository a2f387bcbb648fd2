package com.calvodex.servicedesk.authentication.oauth.util;

/**
 * The tokens an OAuth server hands out for a credential: the access token with its expiry (epoch milliseconds) and
 * the refresh token that gets the next access token.
 */
public class OauthTokens {

    /**
     * One token and the time it expires (0 when the server gives none, as for refresh tokens).
     */
    public static class Token {

        private final String value;
        private final long expiry;

        public Token(String value, long expiry) {
            this.value = value;
            this.expiry = expiry;
        }

        public String getValue() {
            return value;
        }

        public long getExpiry() {
            return expiry;
        }
    }

    private final Token accessToken;
    private final Token refreshToken;

    public OauthTokens(Token accessToken, Token refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public Token getRefreshToken() {
        return refreshToken;
    }
}
