package com.calvodex.servicedesk.setup.form;

/**
 * The outgoing proxy the server uses for outside connections: host, port, user name, password, and the id of the
 * saved setting (null when none is saved). Unset fields are empty text.
 */
public class ProxySettingsForm {

    private Long proxyId = null;
    private String proxyHost = "";
    private String proxyPort = "";
    private String proxyUserName = "";
    private String proxyPassword = "";

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * True when no proxy is set (no host).
     */
    public boolean isEmpty() {
        return proxyHost == null || proxyHost.isEmpty();
    }
}
