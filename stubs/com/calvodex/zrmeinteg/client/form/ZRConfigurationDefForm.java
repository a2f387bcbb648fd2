/*
 * Stand-in for the analytics integration framework's settings form: what an admin enters to connect the product to
 * the analytics server (OAuth client, accounts server and analytics server addresses, kind of server).
 */
package com.calvodex.zrmeinteg.client.form;

public class ZRConfigurationDefForm {

    private String clientID;
    private String clientSecret;
    private String accountsURL;
    private String url;
    private boolean zrop;

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccountsURL() {
        return accountsURL;
    }

    public void setAccountsURL(String accountsURL) {
        this.accountsURL = accountsURL;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    /**
     * True when the server is the on-premises analytics server rather than the cloud one.
     */
    public boolean isZROP() {
        return zrop;
    }

    public void setZROP(boolean zrop) {
        this.zrop = zrop;
    }
}
