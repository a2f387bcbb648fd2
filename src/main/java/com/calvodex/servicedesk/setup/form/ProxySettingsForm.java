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

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * True when no proxy is set (no host).
     */
    public boolean isEmpty() {
        return proxyHost == null || proxyHost.isEmpty();
    }
}
