/*
 * Carries one outgoing server's settings and its ready clients from MailUtilities, which fills it
 * through the setters, to MailSender, which reads them back. Only the server kind is fixed at
 * construction; every other field stays null or false until a setter runs, and nothing here checks
 * that the client matching the kind was set, so a getter can return null. MailSender reads the
 * session and the From address and name for SMTP, the Exchange service for EWS and the Graph
 * client for Graph. Mail debugging is not stored in the map; isDebugEnabled looks it up each time
 * it is called.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * What is needed to send through the selected outgoing server: its kind ("javamail", "ews" or
 * "graph"), its row, the host, port and protocol, the login, the sender address, and the ready
 * JavaMail session, EWS service or Graph clients.
 */
public class SenderConnectionMap {

    private static final Logger LOGGER = Logger.getLogger(SenderConnectionMap.class.getName());

    /**
     * Final and set only by the constructor; MailSender compares it with "javamail" and "ews" to
     * pick the send path.
     */
    private final String mailServer;
    private DataObject outgoingDO;
    private Session session;
    private ExchangeService exchangeService;
    private OkHttpClient httpClient;
    private GraphServiceClient<Request> graphServiceClient;
    private String host;
    private String alternateHost;
    private Long portId;
    private Long portNumber;
    private String protocol;
    private Long proxyId;
    private Long oauthCredId;
    private MailAuthType authType;
    /**
     * A primitive, so it reads false until setSMTPAuthRequired is called, unlike the object
     * fields, which start as null.
     */
    private boolean smtpAuthRequired;
    private String username;
    private String password;
    /**
     * MailSender passes this with fromName to InternetAddress, so an SMTP send needs it to be set.
     */
    private String fromAddress;
    private String fromName;

    public SenderConnectionMap(String mailServer) {
        this.mailServer = mailServer;
    }

    public String getMailServer() {
        return mailServer;
    }

    public void setOutgoingDO(DataObject outgoingDO) {
        this.outgoingDO = outgoingDO;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public ExchangeService getExchangeService() {
        return exchangeService;
    }

    public void setExchangeService(ExchangeService exchangeService) {
        this.exchangeService = exchangeService;
    }

    public void setHttpClient(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public GraphServiceClient<Request> getGraphServiceClient() {
        return graphServiceClient;
    }

    public void setGraphServiceClient(GraphServiceClient<Request> graphServiceClient) {
        this.graphServiceClient = graphServiceClient;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getAlternateHost() {
        return alternateHost;
    }

    public void setAlternateHost(String alternateHost) {
        this.alternateHost = alternateHost;
    }

    public Long getPortId() {
        return portId;
    }

    public void setPortId(Long portId) {
        this.portId = portId;
    }

    public void setPortNumber(Long portNumber) {
        this.portNumber = portNumber;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Long getProxyId() {
        return proxyId;
    }

    public void setProxyId(Long proxyId) {
        this.proxyId = proxyId;
    }

    public Long getOauthCredId() {
        return oauthCredId;
    }

    public void setOauthCredId(Long oauthCredId) {
        this.oauthCredId = oauthCredId;
    }

    public MailAuthType getAuthType() {
        return authType;
    }

    public void setAuthType(MailAuthType authType) {
        this.authType = authType;
    }

    public boolean isSMTPAuthRequired() {
        return smtpAuthRequired;
    }

    public void setSMTPAuthRequired(boolean smtpAuthRequired) {
        this.smtpAuthRequired = smtpAuthRequired;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    /**
     * Whether mail debugging is on: the "maildebug" common mail property of the current helpdesk.
     * Not set by the builders, so it is read here; a failed read counts as off.
     */
    public boolean isDebugEnabled() {
        // Read anew from the current helpdesk's common mail properties on every call, so a change
        // to the setting applies to maps that were already built.
        try {
            Object mailDebug = MailUtilities.getInstance().getCommonMailProperty("maildebug");
            // Only a Boolean true counts as on: a String "true", null or any other value gives
            // false.
            return Boolean.TRUE.equals(mailDebug);
        } catch (Exception ex) {
            // A failed read is logged and treated as off, so this method never throws because of
            // it.
            LOGGER.log(Level.WARNING, "Could not read the mail debug setting", ex);
            return false;
        }
    }
}
