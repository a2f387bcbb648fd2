package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Reads the OAuth client settings stored for a mail server (table OauthCredential).
 */
public class OauthUtil {

    private static final OauthUtil OAUTH_UTIL = new OauthUtil();
    private static final Logger LOGGER = Logger.getLogger(OauthUtil.class.getName());

    /** The redirect URI handed to OAuth providers, as of the last web URL change. */
    private static volatile URI redirectUri;

    private OauthUtil() {
    }

    public static OauthUtil getInstance() {
        return OAUTH_UTIL;
    }

    /**
     * The OauthCredential row with the given CREDENTIALID, or null when there is none.
     */
    public Row getOauthCredentialRow(Long credentialId) throws Exception {
        DataObject credentialDO = DataAccessUtil.getInstance().get("OauthCredential",
                new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credentialId, 0));
        return credentialDO.getRow("OauthCredential");
    }

    /**
     * The client settings of a credential as JSON: credential_id, client_id, client_secret,
     * auth_url, token_url, scope and, when stored, oauth_grant_type ("authorization_code" or
     * "client_credentials"). Throws when the credential does not exist.
     */
    public JSONObject getOauthClientJson(Object credentialId) throws Exception {
        Long credId = credentialId instanceof Long ? (Long) credentialId : Long.valueOf(String.valueOf(credentialId));
        Row credentialRow = getOauthCredentialRow(credId);
        if (credentialRow == null) {
            throw new Exception("No oauth credential found for id " + credId);
        }
        JSONObject oauthJson = new JSONObject();
        oauthJson.put("credential_id", credId);
        oauthJson.put("client_id", credentialRow.getString("CLIENTID"));
        oauthJson.put("client_secret", credentialRow.getString("CLIENTSECRET"));
        oauthJson.put("auth_url", credentialRow.getString("AUTHURL"));
        oauthJson.put("token_url", credentialRow.getString("TOKENURL"));
        oauthJson.put("scope", credentialRow.getString("SCOPE"));
        String grantType = credentialRow.getString("OAUTHGRANTTYPE");
        if (grantType != null && !grantType.isEmpty()) {
            oauthJson.put("oauth_grant_type", grantType);
        }
        return oauthJson;
    }

    /**
     * The refresh token stored for the credential of the client JSON (its credential_id); a token of null value
     * when none is stored.
     */
    public OauthTokens.Token getRefreshToken(JSONObject oauthJson) throws Exception {
        Row tokenRow = getOauthTokenRow(toId(oauthJson.get("credential_id")));
        return new OauthTokens.Token(tokenRow == null ? null : tokenRow.getString("REFRESHTOKEN"), 0L);
    }

    /**
     * Stores the client settings of the JSON (clientid, clientsecret, authurl, tokenurl, scope) as a new credential
     * when the id is null or unknown, otherwise over the credential of that id. Returns the credential's id.
     */
    public Object addOrUpdateOauthCredentials(JSONObject oauthJson, Object credentialId) throws Exception {
        DataObject credentialDO = credentialId == null ? DataAccessUtil.getInstance().constructDataObject()
                : DataAccessUtil.getInstance().get("OauthCredential",
                        new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), toId(credentialId), 0));
        Row credentialRow = credentialDO.getRow("OauthCredential");
        boolean isNew = credentialRow == null;
        if (isNew) {
            credentialRow = new Row("OauthCredential");
        }
        credentialRow.set("CLIENTID", oauthJson.opt("clientid"));
        credentialRow.set("CLIENTSECRET", oauthJson.optString("clientsecret", null));
        credentialRow.set("AUTHURL", oauthJson.optString("authurl", null));
        credentialRow.set("TOKENURL", oauthJson.optString("tokenurl", null));
        credentialRow.set("SCOPE", oauthJson.optString("scope", null));
        if (isNew) {
            credentialDO = DataAccessUtil.getInstance().constructDataObject();
            credentialDO.addRow(credentialRow);
            credentialDO = DataAccessUtil.getInstance().add(credentialDO);
        } else {
            credentialDO.updateRow(credentialRow);
            credentialDO = DataAccessUtil.getInstance().update(credentialDO);
        }
        return credentialDO.getFirstValue("OauthCredential", "CREDENTIALID");
    }

    /**
     * Stores the tokens for the credential of the JSON (its credentialid), over any stored before.
     */
    public void storeTokens(JSONObject oauthJson, OauthTokens tokens, boolean replaceExisting) throws Exception {
        Long credId = toId(oauthJson.get("credentialid"));
        DataObject tokenDO = DataAccessUtil.getInstance().get("OauthToken",
                new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, 0));
        Row tokenRow = tokenDO.getRow("OauthToken");
        boolean isNew = tokenRow == null;
        if (isNew) {
            tokenRow = new Row("OauthToken");
            tokenRow.set("CREDENTIALID", credId);
        } else if (!replaceExisting) {
            return;
        }
        if (tokens.getAccessToken() != null) {
            tokenRow.set("ACCESSTOKEN", tokens.getAccessToken().getValue());
            tokenRow.set("ACCESSTOKENEXPIRY", tokens.getAccessToken().getExpiry());
        }
        if (tokens.getRefreshToken() != null) {
            tokenRow.set("REFRESHTOKEN", tokens.getRefreshToken().getValue());
        }
        if (isNew) {
            tokenDO = DataAccessUtil.getInstance().constructDataObject();
            tokenDO.addRow(tokenRow);
            DataAccessUtil.getInstance().add(tokenDO);
        } else {
            tokenDO.updateRow(tokenRow);
            DataAccessUtil.getInstance().update(tokenDO);
        }
    }

    public void deleteOAuthCredentials(Object credentialId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), toId(credentialId), 0));
    }

    public void deleteOAuthTokens(Object credentialId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), toId(credentialId), 0));
    }

    private Row getOauthTokenRow(Long credentialId) throws Exception {
        DataObject tokenDO = DataAccessUtil.getInstance().get("OauthToken",
                new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credentialId, 0));
        return tokenDO.getRow("OauthToken");
    }

    private static Long toId(Object credentialId) {
        return credentialId instanceof Long ? (Long) credentialId : Long.valueOf(String.valueOf(credentialId));
    }

    /**
     * Takes the redirect URI handed to OAuth providers afresh from the current web URL
     * (AuthenticationUtil.getRedirectUri()), after the web URL (alias) changed. A failure is logged and the earlier
     * URI kept.
     */
    public static void setRedirectUri() {
        try {
            redirectUri = AuthenticationUtil.getRedirectUri();
            LOGGER.log(Level.INFO, "OAuth redirect URI set to {0}", redirectUri);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to set the OAuth redirect URI", e);
        }
    }
}
