/*
 * The Graph SDK asks for a token before each request; this provider gets it synchronously from
 * OauthMailUtil, using the credential id and direction read once in the constructor, and returns
 * it in an already-completed future.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.microsoft.graph.authentication.IAuthenticationProvider;

import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Supplies the bearer token of a Graph mail server's OAuth credential (GRAPHOAUTHCREDID of the
 * graph map) for each request; OauthMailUtil refreshes it when it has expired.
 */
public class GraphAuthProvider implements IAuthenticationProvider {

    private static final Logger LOGGER = Logger.getLogger(GraphAuthProvider.class.getName());

    private final Long credentialId;
    private final boolean isIncoming;

    public GraphAuthProvider(HashMap<String, Object> graphMap) {
        this.credentialId = (Long) graphMap.get("GRAPHOAUTHCREDID");
        // String.valueOf accepts either a Boolean or a String here, and an absent entry becomes
        // "null", which parses as false, that is, outgoing.
        this.isIncoming = Boolean.parseBoolean(String.valueOf(graphMap.get("ISINCOMING")));
    }

    @Override
    public CompletableFuture<String> getAuthorizationTokenAsync(URL requestUrl) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            future.complete(OauthMailUtil.getInstance().getAccessTokenValue(credentialId, isIncoming, "graph"));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Could not get the access token for graph credential " + credentialId, ex);
            future.completeExceptionally(ex);
        }
        return future;
    }
}
