package com.calvodex.servicedesk.ssl.util.common;

import java.net.URI;

/**
 * Where and how to try a TLS handshake: host and port, TLS from the first byte (TLS) or an HTTPS
 * URL (HTTPS, the host may then be a whole URL with port -1), STARTTLS upgrade of a plain mail
 * connection, and whether to go through the configured HTTP proxy.
 */
public class HandshakeRequest {

    public enum PROTOCOL {
        TLS,
        HTTPS
    }

    private final String host;
    private final int port;
    private final boolean useProxy;
    private final PROTOCOL protocol;
    private final boolean startTLS;

    private HandshakeRequest(Builder builder) {
        String builderHost = builder.host;
        int builderPort = builder.port;
        // A full URL (port -1) gives its host and port, 443 when the URL names none.
        if (builderHost != null && builderHost.contains("://")) {
            URI uri = URI.create(builderHost.trim());
            builderHost = uri.getHost();
            if (builderPort == -1) {
                builderPort = uri.getPort() != -1 ? uri.getPort() : ("http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
            }
        }
        this.host = builderHost;
        this.port = builderPort;
        this.useProxy = builder.useProxy;
        this.protocol = builder.protocol;
        this.startTLS = builder.startTLS;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isProxyEnabled() {
        return useProxy;
    }

    public PROTOCOL getProtocol() {
        return protocol;
    }

    public boolean isStartTLS() {
        return startTLS;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }

    public static class Builder {

        private String host;
        private int port = -1;
        private boolean useProxy;
        private PROTOCOL protocol = PROTOCOL.TLS;
        private boolean startTLS;

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        /**
         * Connect through the HTTP proxy of NetworkProxyDetails.
         */
        public Builder setProxy() {
            this.useProxy = true;
            return this;
        }

        public Builder setProtocol(PROTOCOL protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder setStartTLS(boolean startTLS) {
            this.startTLS = startTLS;
            return this;
        }

        public HandshakeRequest build() {
            return new HandshakeRequest(this);
        }
    }
}
