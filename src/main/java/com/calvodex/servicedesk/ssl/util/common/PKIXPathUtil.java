/*
 * Checks whether a server's TLS certificate is trusted and reads the chain it presents.
 * getHandshakeStatus and fetchCertificateChain both wrap a trust manager in CapturingTrustManager
 * and call handshake. handshake opens a plain socket through openSocket, directly or through a
 * proxy CONNECT tunnel, optionally upgrades it with a mail STARTTLS exchange, then layers TLS over
 * it. After a successful handshake, getHandshakeStatus matches the captured leaf certificate's DNS
 * and IP Subject Alternative Names against the host. readLine reads one byte at a time for both
 * the proxy and STARTTLS exchanges, so none of the server's TLS bytes are consumed early.
 */
package com.calvodex.servicedesk.ssl.util.common;

import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Checks whether a server's TLS certificate is trusted: a handshake against a trust manager (the
 * JVM's default trust or a custom trust store), then the certificate's Subject Alternative Names
 * against the host. The answer is JSON: {"type":"success"} or {"type":"error","message":..}
 * with "code" (an ErrorCode) for a certificate problem.
 */
public class PKIXPathUtil {

    private static final Logger LOGGER = Logger.getLogger(PKIXPathUtil.class.getName());
    /**
     * Thirty seconds, used as the connect timeout and as the read timeout on both the plain and
     * the TLS socket.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * The numeric value goes into the "code" field of an error result, so callers can tell a
     * certificate problem from a plain connection failure, which carries no code.
     */
    public enum ErrorCode {
        /** The certificate chain does not lead to a trusted certificate. */
        PKIX_FAILED(1001),
        /** The certificate names no Subject Alternative Name. */
        NO_SAN(1002),
        /** No Subject Alternative Name of the certificate matches the host. */
        UNTRUSTED_SAN(1003);

        private final int errorCode;

        ErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The JVM's default trust manager (the cacerts trust store).
     */
    protected static X509TrustManager getDefaultTrustManager() throws Exception {
        // Passing a null key store makes TrustManagerFactory.init fall back to the JVM's default
        // trust store.
        return getTrustManager(null);
    }

    /**
     * The trust manager over the key store; null gives the default trust.
     */
    protected static X509TrustManager getTrustManager(KeyStore keyStore) throws Exception {
        // Returns the first X509TrustManager the factory yields for the platform's default
        // algorithm.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509 trust manager available");
    }

    /**
     * Handshakes with the server of the request, trusting what the trust manager trusts.
     */
    protected JSONObject getHandshakeStatus(HandshakeRequest request, X509TrustManager trustManager) {
        JSONObject result = new JSONObject();
        // Wrapping records the presented chain and whether the delegate rejected it, even when the
        // handshake then fails.
        CapturingTrustManager capturingTrustManager = new CapturingTrustManager(trustManager);
        try {
            handshake(request, capturingTrustManager);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Handshake with {0} failed : {1}", new Object[]{request, ex.getMessage()});
            LOGGER.log(Level.FINE, "Handshake failure", ex);
            result.put("type", "error");
            result.put("message", String.valueOf(ex.getMessage()));
            // PKIX_FAILED is added only when the trust check itself threw; timeouts, refused
            // connections or STARTTLS refusals give an error without a code.
            if (capturingTrustManager.trustFailure != null) {
                result.put("code", ErrorCode.PKIX_FAILED.getErrorCode());
            }
            return result;
        }
        X509Certificate[] chain = capturingTrustManager.chain;
        // When no chain was captured, the SAN checks are skipped and the result is success.
        if (chain != null && chain.length > 0) {
            // Only the leaf certificate, at index 0, is matched against the host.
            List<String> sanNames = getDNSNames(chain[0]);
            if (sanNames.isEmpty()) {
                result.put("type", "error");
                result.put("code", ErrorCode.NO_SAN.getErrorCode());
                result.put("message", "The certificate has no Subject Alternative Name");
                return result;
            }
            // For example, host "mail.example.com" matches a SAN of "*.example.com" or
            // "mail.example.com", but not "example.com".
            if (!matchesHost(sanNames, request.getHost())) {
                result.put("type", "error");
                result.put("code", ErrorCode.UNTRUSTED_SAN.getErrorCode());
                result.put("message", "No Subject Alternative Name matches " + request.getHost());
                result.put("san", sanNames);
                return result;
            }
        }
        result.put("type", "success");
        return result;
    }

    /**
     * The certificate chain the server of the request presents, whether trusted or not.
     */
    protected X509Certificate[] fetchCertificateChain(HandshakeRequest request) throws Exception {
        // A null delegate accepts any chain, so a self-signed or private-CA chain can still be
        // read and stored.
        CapturingTrustManager capturingTrustManager = new CapturingTrustManager(null);
        handshake(request, capturingTrustManager);
        if (capturingTrustManager.chain == null || capturingTrustManager.chain.length == 0) {
            throw new SSLException("The server " + request + " presented no certificate");
        }
        return capturingTrustManager.chain;
    }

    private void handshake(HandshakeRequest request, X509TrustManager trustManager) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // There are no key managers, so no client certificate is offered, and a null SecureRandom
        // uses the default source.
        context.init(null, new TrustManager[]{trustManager}, null);
        try (Socket plainSocket = openSocket(request)) {
            // STARTTLS is ignored for HTTPS requests; for mail, the upgrade runs in plain text
            // before TLS is layered on.
            if (request.isStartTLS() && request.getProtocol() != HandshakeRequest.PROTOCOL.HTTPS) {
                startTLS(plainSocket);
            }
            // autoClose is false, so closing the SSL socket leaves the plain socket to the outer
            // try-with-resources; host and port are passed for server name indication.
            try (SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(plainSocket, request.getHost(), request.getPort(), false)) {
                sslSocket.setSoTimeout(TIMEOUT);
                // Trust is checked inside startHandshake, where
                // CapturingTrustManager.checkServerTrusted is called; any failure propagates to
                // the caller.
                sslSocket.startHandshake();
            }
        }
    }

    /**
     * A plain connection to the host, directly or through an HTTP CONNECT tunnel of the
     * configured proxy.
     */
    private Socket openSocket(HandshakeRequest request) throws IOException {
        // The map's keys are proxyHost, proxyPort, proxyUsername and proxyPassword; it is fetched
        // only when the request asks for the proxy.
        HashMap<String, String> proxy = request.isProxyEnabled() ? HttpClientUtil.fetchProxyDetails() : null;
        Socket socket = new Socket();
        socket.setSoTimeout(TIMEOUT);
        // A missing map or an empty proxy host or port falls back to a direct connection to the
        // target.
        if (proxy == null || proxy.get("proxyHost").isEmpty() || proxy.get("proxyPort").isEmpty()) {
            socket.connect(new InetSocketAddress(request.getHost(), request.getPort()), TIMEOUT);
            return socket;
        }
        try {
            // A non-numeric port throws NumberFormatException, which the catch below handles by
            // closing the socket before rethrowing.
            socket.connect(new InetSocketAddress(proxy.get("proxyHost"), Integer.parseInt(proxy.get("proxyPort"))), TIMEOUT);
            StringBuilder connect = new StringBuilder();
            String target = request.getHost() + ":" + request.getPort();
            // For host mail.example.com on port 993 this builds "CONNECT mail.example.com:993
            // HTTP/1.1" followed by a matching Host header.
            connect.append("CONNECT ").append(target).append(" HTTP/1.1\r\nHost: ").append(target).append("\r\n");
            // Basic authentication is added only when a username is set; "user:pass" is UTF-8
            // encoded, then Base64 encoded.
            if (!proxy.get("proxyUsername").isEmpty()) {
                String credentials = proxy.get("proxyUsername") + ":" + proxy.get("proxyPassword");
                connect.append("Proxy-Authorization: Basic ")
                        .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).append("\r\n");
            }
            connect.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(connect.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String statusLine = readLine(socket);
            // Accepts any HTTP/1.0 or 1.1 200 status; a line such as "HTTP/1.1 407 Proxy
            // Authentication Required", or end of stream, is refused.
            if (statusLine == null || !statusLine.matches("HTTP/1\\.[01] 200.*")) {
                socket.close();
                throw new IOException("Proxy refused the tunnel to " + target + " : " + statusLine);
            }
            String line;
            // Skips the proxy's response headers up to the blank line, so the next byte on the
            // socket belongs to the tunnelled server.
            do {
                line = readLine(socket);
            } while (line != null && !line.isEmpty());
            return socket;
        } catch (IOException | RuntimeException ex) {
            try {
                socket.close();
            } catch (IOException closeEx) {
                ex.addSuppressed(closeEx);
            }
            throw ex;
        }
    }

    /**
     * Upgrades a plain SMTP, IMAP or POP3 connection with the protocol's STARTTLS command; the
     * protocol is told by the server's greeting.
     */
    private void startTLS(Socket socket) throws IOException {
        // The greeting decides the protocol: "220" is SMTP, "* OK" is IMAP and "+OK" is POP3.
        OutputStream out = socket.getOutputStream();
        String greeting = readLine(socket);
        if (greeting == null) {
            throw new IOException("The server sent no greeting");
        }
        if (greeting.startsWith("220")) {
            // A multi-line SMTP greeting sends "220-" continuation lines until the final "220 "
            // line.
            while (greeting.startsWith("220-")) {
                greeting = readLine(socket);
            }
            // SMTP needs EHLO before STARTTLS; its reply lines continue while the fourth character
            // is '-', so "250-SIZE" continues and "250 HELP" ends.
            out.write("EHLO localhost\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String line;
            do {
                line = readLine(socket);
            } while (line != null && line.length() > 3 && line.charAt(3) == '-');
            out.write("STARTTLS\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // A 220 reply means the server is ready for the TLS handshake on the same socket.
            expect(readLine(socket), "220");
        } else if (greeting.startsWith("* OK")) {
            out.write("A1 STARTTLS\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String line;
            // Untagged IMAP lines starting with "*" are skipped until the tagged A1 reply arrives.
            do {
                line = readLine(socket);
            } while (line != null && line.startsWith("*"));
            expect(line, "A1 OK");
        } else if (greeting.startsWith("+OK")) {
            out.write("STLS\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            expect(readLine(socket), "+OK");
        } else {
            throw new IOException("STARTTLS is not known for a server greeting " + greeting);
        }
    }

    /**
     * A null line means the server closed the connection; it is reported as a refusal.
     */
    private static void expect(String line, String prefix) throws IOException {
        if (line == null || !line.startsWith(prefix)) {
            throw new IOException("The server refused STARTTLS : " + line);
        }
    }

    /**
     * One CRLF-ended line, read a byte at a time so nothing after it is consumed.
     */
    private static String readLine(Socket socket) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = socket.getInputStream().read()) != -1) {
            if (c == '\n') {
                int length = line.length();
                // A trailing CR is dropped, so "220 ready\r\n" gives "220 ready"; a bare LF also
                // ends a line.
                if (length > 0 && line.charAt(length - 1) == '\r') {
                    line.setLength(length - 1);
                }
                return line.toString();
            }
            line.append((char) c);
        }
        // Null only when the stream ended before any byte; a partial line cut off by end of stream
        // is still returned.
        return line.length() == 0 ? null : line.toString();
    }

    private static List<String> getDNSNames(X509Certificate certificate) {
        List<String> names = new ArrayList<>();
        try {
            // Null means the certificate has no SAN extension; a parse error is logged and leaves
            // the list empty, which the caller reports as NO_SAN.
            Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
            if (alternativeNames != null) {
                for (List<?> name : alternativeNames) {
                    // 2 is a DNS name, 7 an IP address.
                    Integer type = (Integer) name.get(0);
                    // Both DNS names and IP addresses are collected, so an IP host can match
                    // exactly.
                    if (type == 2 || type == 7) {
                        names.add(String.valueOf(name.get(1)));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not read the Subject Alternative Names", ex);
        }
        return names;
    }

    private static boolean matchesHost(List<String> names, String host) {
        // Compared case-insensitively with Locale.ROOT, so the result does not depend on the
        // server's locale.
        String lowerHost = host.toLowerCase(Locale.ROOT);
        for (String name : names) {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.equals(lowerHost)) {
                return true;
            }
            // "*.example.com" matches one label: "mail.example.com", not "a.mail.example.com".
            if (lowerName.startsWith("*.")) {
                // Host "mail.example.com" gives dot 4 and suffix ".example.com", which equals
                // "*.example.com" without its asterisk; a host with no dot gives -1 and never
                // matches a wildcard.
                int dot = lowerHost.indexOf('.');
                if (dot > 0 && lowerHost.substring(dot).equals(lowerName.substring(1))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records the chain the server presents and, when given a trust manager, lets it decide;
     * without one every chain is accepted (to read an untrusted chain).
     */
    private static class CapturingTrustManager implements X509TrustManager {

        private final X509TrustManager delegate;
        private X509Certificate[] chain;
        private CertificateException trustFailure;

        CapturingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            // Only server certificates are handled here; any client check is rejected.
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            // The chain is stored before the delegate runs, so it is readable even after a trust
            // failure.
            chain = certificates;
            if (delegate != null) {
                try {
                    delegate.checkServerTrusted(certificates, authType);
                } catch (CertificateException ex) {
                    // Records the failure so getHandshakeStatus can tag the error PKIX_FAILED,
                    // then rethrows to abort the handshake.
                    trustFailure = ex;
                    throw ex;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // With no delegate, no issuers are advertised.
            return delegate == null ? new X509Certificate[0] : delegate.getAcceptedIssuers();
        }
    }
}
