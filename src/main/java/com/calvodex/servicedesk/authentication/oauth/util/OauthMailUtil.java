/*
 * Hands out OAuth access tokens for mail connections from one shared instance. getAccessTokenValue
 * returns the token stored in OauthToken while it has more than a minute left. Otherwise it loads
 * the client settings through OauthUtil.getOauthClientJson, posts a form to the credential's
 * token_url in requestToken, and writes the new access token, expiry and any new refresh token
 * back to the same OauthToken row. setHeader wraps this for EWS by putting the token in a bearer
 * Authorization header.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;

/**
 * Access tokens for mail servers that log in with OAuth. The token of a credential is kept in
 * OauthToken; when it is missing or about to expire a new one is asked for at the credential's
 * token URL (refresh_token grant, or client_credentials for application access) and stored.
 */
public class OauthMailUtil {

    private static final Logger LOGGER = Logger.getLogger(OauthMailUtil.class.getName());
    /**
     * Single instance returned by getInstance; because getAccessTokenValue synchronizes on it,
     * token renewals for all credentials run one at a time.
     */
    private static final OauthMailUtil OAUTH_MAIL_UTIL = new OauthMailUtil();
    /** A token that expires within this many milliseconds is renewed before use. */
    private static final long EXPIRY_MARGIN = 60 * 1000L;

    private OauthMailUtil() {
    }

    public static OauthMailUtil getInstance() {
        return OAUTH_MAIL_UTIL;
    }

    /**
     * A valid access token for the credential.
     *
     * @param credentialId OauthCredential.CREDENTIALID of the mail server
     * @param isIncoming direction, for the log
     * @param mailType "javamail", "ews" or "graph", for the log
     */
    public synchronized String getAccessTokenValue(Long credentialId, boolean isIncoming, String mailType) throws Exception {
        if (credentialId == null) {
            throw new Exception("No oauth credential configured for " + mailType);
        }
        DataObject tokenDO = DataAccessUtil.getInstance().get("OauthToken",
                new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credentialId, 0));
        Row tokenRow = tokenDO.getRow("OauthToken");
        if (tokenRow != null && tokenRow.getString("ACCESSTOKEN") != null) {
            Long expiry = tokenRow.getLong("ACCESSTOKENEXPIRY");
            // A null expiry is taken as never expiring. With EXPIRY_MARGIN at 60,000 ms, a token
            // expiring 30 s from now is renewed, while one expiring in 2 minutes is returned as
            // is.
            if (expiry == null || expiry > System.currentTimeMillis() + EXPIRY_MARGIN) {
                return tokenRow.getString("ACCESSTOKEN");
            }
        }
        LOGGER.log(Level.INFO, "Getting a new access token for {0} {1} credential {2}", new Object[]{isIncoming ? "incoming" : "outgoing", mailType, credentialId});
        JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(credentialId);
        // A missing row passes no refresh token, which requestToken accepts only for the
        // client_credentials grant.
        JSONObject tokenJson = requestToken(oauthJson, tokenRow == null ? null : tokenRow.getString("REFRESHTOKEN"));

        String accessToken = tokenJson.getString("access_token");
        // Without expires_in the token counts as valid for 3600 s, so the stored expiry becomes
        // now plus 3,600,000 ms.
        long expiresIn = tokenJson.optLong("expires_in", 3600);
        boolean isNew = tokenRow == null;
        if (isNew) {
            tokenRow = new Row("OauthToken");
            tokenRow.set("CREDENTIALID", credentialId);
        }
        tokenRow.set("ACCESSTOKEN", accessToken);
        tokenRow.set("ACCESSTOKENEXPIRY", System.currentTimeMillis() + expiresIn * 1000L);
        // When the response carries no refresh_token, the stored one is left in place for the next
        // renewal.
        if (tokenJson.has("refresh_token")) {
            tokenRow.set("REFRESHTOKEN", tokenJson.getString("refresh_token"));
        }
        // A new row goes in with add; an existing row, including one that held no access token, is
        // updated.
        if (isNew) {
            tokenDO.addRow(tokenRow);
            DataAccessUtil.getInstance().add(tokenDO);
        } else {
            tokenDO.updateRow(tokenRow);
            DataAccessUtil.getInstance().update(tokenDO);
        }
        return accessToken;
    }

    /**
     * Puts the bearer token of the credential on the EWS service's requests.
     */
    public void setHeader(ExchangeService service, Long credentialId, boolean isIncoming, String mailType) throws Exception {
        String accessToken = getAccessTokenValue(credentialId, isIncoming, mailType);
        service.getHttpHeaders().put("Authorization", "Bearer " + accessToken);
    }

    private JSONObject requestToken(JSONObject oauthJson, String refreshToken) throws Exception {
        // Credentials without a stored grant type use the refresh_token grant; only
        // client_credentials asks for a token without one.
        String grantType = oauthJson.optString("oauth_grant_type", "authorization_code");
        FormBody.Builder form = new FormBody.Builder()
                .add("client_id", oauthJson.optString("client_id"))
                .add("client_secret", oauthJson.optString("client_secret"));
        // optString yields an empty string for a missing or null scope, so scope is sent only when
        // it is set.
        if (!oauthJson.optString("scope").isEmpty()) {
            form.add("scope", oauthJson.optString("scope"));
        }
        if ("client_credentials".equals(grantType)) {
            form.add("grant_type", "client_credentials");
        } else {
            if (refreshToken == null || refreshToken.isEmpty()) {
                throw new Exception("No refresh token stored for oauth credential " + oauthJson.opt("credential_id"));
            }
            form.add("grant_type", "refresh_token").add("refresh_token", refreshToken);
        }
        // Connect and read timeouts both use the mail HTTP timeout, in milliseconds.
        int timeout = MailUtilities.getInstance().getTimeOutForHTTP();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder().url(oauthJson.getString("token_url")).post(form.build()).build();
        // try-with-resources closes the response. A non-success status throws with the status code
        // and body, and a success body must be a JSON object holding access_token.
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new Exception("Token request failed with status " + response.code() + " : " + body);
            }
            return new JSONObject(body);
        }
    }
}
