/*
 * Builds outgoing mail connections and records audit differences for mail server settings. The
 * diff helpers compare old and new values, skip unchanged ones and collect FieldDiff entries that
 * go to the admin audit history. getOutgoingConnectionMap picks a javamail, ews or graph server
 * row and fills a SenderConnectionMap from it; the javamail path then derives SMTP properties from
 * that map and builds a jakarta.mail Session. authorizeInlineMedia moves inline images the current
 * or system user may copy from the caller's map into the returned map.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import jakarta.mail.Session;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Runs only for the "edit" operation and compares the single GraphMailServer row of the old
     * and new DataObjects. Addresses are sorted first, so reordering the same list adds no diff.
     * Proxy is compared as present or absent, so switching between two proxy ids records nothing.
     * The OAuth diffs are added between reply_to and proxy, which fixes the order of entries. Any
     * failure, such as a null EMAILID, is logged and leaves the entries already added in the list.
     */
    public void addGraphDiffFields(boolean isIncoming, List<FieldDiff> fieldDiffs, DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap) {
        try {
            if ("edit".equals(paramsMap.get("operation"))) {
                Row oldRow = oldDO.getRow("GraphMailServer");
                Row newRow = newDO.getRow("GraphMailServer");
                addToFieldDiffs(fieldDiffs, "graph_endpoint", oldRow.getString("GRAPHENDPOINT"), newRow.getString("GRAPHENDPOINT"));
                addToFieldDiffs(fieldDiffs, isIncoming ? "email_addresses" : "reply_to", sortEmailAddresses(oldRow.getString("EMAILID")), sortEmailAddresses(newRow.getString("EMAILID")));
                populateOauthFieldDiffs(fieldDiffs, paramsMap);
                addToFieldDiffs(fieldDiffs, "proxy", oldRow.getLong("PROXYID") != null, newRow.getLong("PROXYID") != null);
                addToFieldDiffs(fieldDiffs, "primary_email", oldRow.getString("PRIMARYEMAIL"), newRow.getString("PRIMARYEMAIL"));
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Failed to get GraphDiffFields", ex);
        }
    }

    /**
     * Records one connection_protocol change under a module name built from direction and server,
     * e.g. mailServer "graph" with isIncoming true gives "incoming_graphmail". An unknown server
     * leaves the module null. If old equals new, the audit call receives an empty list.
     */
    void populateHistoryForConnectionProtocolChange(String mailServer, boolean isIncoming, Long entityId, Object oldValue, Object newValue) {
        try {
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("operation", "edit");
            String prefix = isIncoming ? "incoming" : "outgoing";
            String entity = null;
            if ("javamail".equals(mailServer)) {
                entity = prefix + "_javamail";
            } else if ("ews".equals(mailServer)) {
                entity = prefix + "_ewsmail";
            } else if ("graph".equals(mailServer)) {
                entity = prefix + "_graphmail";
            }

            paramsMap.put("module", entity);
            paramsMap.put("entityId", entityId);

            List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "connection_protocol", oldValue, newValue);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to populate history for connection protocol change", ex);

        }

    }

    /**
     * Adds an entry unless both values are null or equal by equals(), so String and Boolean values
     * compare by value. For example, null against "" is recorded, while "a" against "a" is
     * skipped.
     */
    void addToFieldDiffs(List<FieldDiff> fieldDiffs, String fieldOrColName, Object oldValue, Object newValue) {
        if ((oldValue != null && oldValue.equals(newValue)) || (oldValue == null && newValue == null)) {
            return;
        }
        FieldDiff fieldDiff = new FieldDiff(fieldOrColName, oldValue, newValue);
        fieldDiffs.add(fieldDiff);
    }

    /**
     * The entry records only that the secret changed, with old null and new true, so the secret
     * text is never placed in the diff. A null oldValue always produces an entry.
     */
    void addPasswordToFieldDiffs(List<FieldDiff> fieldDiffs, String fieldOrColName, Object oldValue, Object newValue) {
        if ((oldValue != null && oldValue.equals(newValue))) {
            return;
        }
        FieldDiff fieldDiff = new FieldDiff(fieldOrColName, null, true);
        fieldDiffs.add(fieldDiff);
    }

    /**
     * Each old_ and new_ key is removed from paramsMap as it is read, so the map no longer holds
     * them after this call. The client secret entry is added only when a non-empty new secret was
     * supplied. A failure is logged without its stack trace.
     */
    void populateOauthFieldDiffs(List<FieldDiff> fieldDiffs, HashMap<String, Object> paramsMap) {
        try {
            addToFieldDiffs(fieldDiffs, "client_id", paramsMap.remove("old_client_id"), paramsMap.remove("new_client_id"));
            addToFieldDiffs(fieldDiffs, "auth_url", paramsMap.remove("old_auth_url"), paramsMap.remove("new_auth_url"));
            addToFieldDiffs(fieldDiffs, "token_url", paramsMap.remove("old_token_url"), paramsMap.remove("new_token_url"));
            addToFieldDiffs(fieldDiffs, "scope", paramsMap.remove("old_scope"), paramsMap.remove("new_scope"));
            String newClientSecret = (String) paramsMap.remove("new_client_secret");
            if (!isNullOrEmptyString(newClientSecret)) {
                addPasswordToFieldDiffs(fieldDiffs, "client_secret", null, newClientSecret);
            }
            addToFieldDiffs(fieldDiffs, "oauth_grant_type", paramsMap.remove("old_grant_type"), paramsMap.remove("new_grant_type"));

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while populating history for oauth");
        }
    }

    /**
     * Returns the EMAILID of every row, sorted and joined by commas. A null iterator or any
     * failure returns "".
     */
    String getEmailAddresses(Iterator rowIterator) {
        try {
            if (rowIterator == null) {
                return "";
            }
            ArrayList<String> addressList = new ArrayList<>();
            while (rowIterator.hasNext()) {
                Row aliasRow = (Row) rowIterator.next();
                addressList.add(aliasRow.getString("EMAILID"));
                // The list is re-sorted on every pass, so the joined result is always in sorted
                // order.
                Collections.sort(addressList);

            }
            return String.join(",", addressList);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get email addresses", ex);
            return "";
        }
    }

    /**
     * A null argument throws here. Arrays.asList gives a fixed-size list, which can still be
     * sorted in place.
     */
    String sortEmailAddresses(String emailAddresses) {
        List<String> addressList = Arrays.asList(emailAddresses.split(","));
        Collections.sort(addressList);
        return String.join(",", addressList);
    }

    /**
     * Builds an IN-style criteria on AdminAuditHistory.ENTITY so related entities' history shows
     * with this one. For example, incoming_javamail with includeCurrentEntity true, outside the
     * ESM directory, gives [incoming_javamail, common_mail_property, mail_schedule].
     */
    public static Criteria getAdditionalEntityCriteria(Entity entity, boolean includeCurrentEntity) {
        ArrayList<String> entities = new ArrayList<>();
        String entityName = entity.getName();
        if (includeCurrentEntity) {
            entities.add(entityName);
        }
        // Incoming mail entities always add the common properties; outgoing ones add them only in
        // the ESM directory.
        if (getInstance().isIncomingMailEntity(entity) || (MDHThreadLocal.isESMDirectory() && getInstance().isOutgoingMailEntity(entity))) {
            entities.add("common_mail_property");
        }
        if (!MDHThreadLocal.isESMDirectory()) {
            entities.add("mail_schedule");
        }
        if ("email_parser".equals(entity.getName()) && !RebrandUtil.getInstance().isRebrand()) {
            entities.add("zia_parser");
        }
        return new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities.toArray(), 8);
    }

    public boolean isOutgoingMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "outgoing_javamail".equals(entityName)
                || "outgoing_ewsmail".equals(entityName) || "outgoing_graphmail".equals(entityName);
    }

    public boolean isIncomingMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "incoming_javamail".equals(entityName)
                || "incoming_ewsmail".equals(entityName) || "incoming_graphmail".equals(entityName);
    }

    /**
     * Covers both directions of all three servers plus spam_filter, email_parser and delimiter. It
     * is static, unlike the two direction checks.
     */
    public static boolean isMailEntity(Entity entity) {
        String entityName = entity.getName();
        return "incoming_javamail".equals(entityName)
                || "incoming_ewsmail".equals(entityName) || "incoming_graphmail".equals(entityName)
                || "outgoing_javamail".equals(entityName)
                || "outgoing_ewsmail".equals(entityName) || "outgoing_graphmail".equals(entityName)
                || "spam_filter".equals(entityName)
                || "email_parser".equals(entityName)
                || "delimiter".equals(entityName);
    }

    /**
     * Authorized entries are removed from the caller's map and returned. Entries that fail or are
     * refused stay behind in the caller's map.
     */
    public static HashMap<Long, String> authorizeInlineMedia(OutgoingMail mail, HashMap<Long, String> unAuthorizedImageIdVsAPIUrls) {
        HashMap<Long, String> authorizedImageIdVsAPIUrls = new HashMap<>();
        String entityName = null;
        // "project" is matched case-sensitively and the others ignore case. A null or other module
        // leaves entityName null, which selects the notification check below.
        if ("project".equals(mail.module)) {
            entityName = "project";
        } else if ("request".equalsIgnoreCase(mail.module)) {
            entityName = "request_notification";
        } else if ("release".equalsIgnoreCase(mail.module)) {
            entityName = "release_notification";
        }

        // Caches one decision per parent entity and id, so later images under the same parent
        // reuse the first image's result.
        HashMap<String, Boolean> moduleAuthorizationMap = new HashMap<>();
        boolean isValidURL;
        // Iterates over a copy of the keys because entries are removed from the input map inside
        // the loop.
        Set<Long> imageIds = new HashSet<>(unAuthorizedImageIdVsAPIUrls.keySet());
        for (Long imageId : imageIds) {
            String imgToken = "";
            Map<String, String> imgSrcVsToken = new HashMap<>();
            try {
                String imgSrc = unAuthorizedImageIdVsAPIUrls.get(imageId);
                if (imgSrc.contains("?")) {
                    // The token is everything after the first "=" in the source, e.g. a source
                    // ending "?t=abc" gives "abc".
                    imgToken = imgSrc.substring(imgSrc.indexOf("=") + 1);
                    imgSrcVsToken.put(imgSrc, imgToken);
                }
                URI apiURI = new URI(imgSrc);
                String apiPath = apiURI.getPath();
                // A source without "/api/v3" makes indexOf return -1 and substring throw. The
                // image is then skipped by the catch and stays unauthorized.
                apiPath = apiPath.substring(apiPath.indexOf("/api/v3"));
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if (userId == null) {//No current user, so fall back to the system user
                    userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
                NavigationInfo mediaNavigationInfo = APIFrameworkUtil.getNavigationInfo(apiPath.replace("/api/v3", ""));
                //Validate the media id against the URL
                APIFrameworkUtil.validateURL(mediaNavigationInfo, Entity.getByName("media"), new Long[] {imageId});
                // Key is parent name plus "_" plus parent id, e.g. "request_5".
                String authorizationKey = mediaNavigationInfo.getParentEntity().getName() + "_" + mediaNavigationInfo.getParentId();
                if (!moduleAuthorizationMap.containsKey(authorizationKey)) {
                    if (entityName != null) { //For project, request and release
                        Entity entity = Entity.getByName(entityName);
                        isValidURL = ((DefaultEntityHandler) entity.getHandlerInstance()).canCopyInlineMedia(apiPath, null, imageId, imgSrcVsToken, mediaNavigationInfo, userId);
                    } else {
                        isValidURL = InlineImageUtil.getInstance().canCopyInlineMediaForNotification(apiPath, null, imageId, imgSrcVsToken, mediaNavigationInfo, userId);
                    }
                    moduleAuthorizationMap.put(authorizationKey, isValidURL);
                } else {
                    isValidURL = moduleAuthorizationMap.get(authorizationKey);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to authorize inline media", ex);
                // Skips the isValidURL check below, which would otherwise read a value not set for
                // this image.
                continue;
            }
            if (isValidURL) {
                authorizedImageIdVsAPIUrls.put(imageId, unAuthorizedImageIdVsAPIUrls.get(imageId)); //Only media which is authorized to copy, must be considered
                unAuthorizedImageIdVsAPIUrls.remove(imageId);
            }
        }
        return authorizedImageIdVsAPIUrls;
    }

    /**
     * Title and description are replaced one after the other. If the description fails, the title
     * keeps its replaced text and the error is only logged.
     */
    public void preHookForSendMail(OutgoingMail mail) {
        try {
            mail.title = GlobalVariablesUtil.replace(mail.title, false, false);
            mail.description = GlobalVariablesUtil.replace(mail.description, false, true);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to replace global variables", ex);
        }
    }

    /**
     * Splits on comma, space and newline, then lowercases each token. For example, "Alpha,
     * beta\nGamma" gives "alpha,beta,gamma". The input must hold at least one token, because
     * substring(1) on an empty builder throws.
     */
    public String getAliasesAsString(String aliases) {
        StringTokenizer emails = new StringTokenizer(aliases, ", \n");
        StringBuilder sb = new StringBuilder();
        while (emails.hasMoreTokens()) {
            String email = emails.nextToken().trim();
            if (!email.isEmpty()) {
                sb.append(",").append(email.trim().toLowerCase());
            }
        }
        // Drops the leading comma added before the first address.
        return sb.substring(1);
    }

    /**
     * Properties are built, then adjusted for the port's protocol, before the authenticator reads
     * them and the Session is created from both.
     */
    private Session getSession(SenderConnectionMap senderMap) throws Exception {
        logger.log(Level.INFO, "Inside getSession");
        Properties smtpProps = getSmtpProperties(senderMap);
        checkAndAddMailProperties(senderMap.getProtocol(), smtpProps);
        SMTPAuthenticator smtpAuthenticator = getSMTPAuthenticator(senderMap, smtpProps);
        Session session = Session.getInstance(smtpProps, smtpAuthenticator);
        logger.log(Level.INFO, "debug Enabled :: {0}", senderMap.isDebugEnabled());
        session.setDebug(senderMap.isDebugEnabled());
        return session;
    }

    /**
     * A null map yields empty Properties. Proxy settings are added only when a proxy id is set and
     * the fetched proxy has both host and port; credentials are added only when both user and
     * password are non-empty.
     */
    private Properties getSmtpProperties(SenderConnectionMap outgoingMap) throws Exception {
        Properties smtpProps = new Properties();
        if (outgoingMap != null) {
            if (sendingUsingAlternateHost()) {
                smtpProps.put("mail.host", outgoingMap.getAlternateHost());
                smtpProps.put("mail.smtp.host", outgoingMap.getAlternateHost());
            } else {
                smtpProps.put("mail.host", outgoingMap.getHost());
                smtpProps.put("mail.smtp.host", outgoingMap.getHost());
            }
            // With sendpartial, JavaMail still sends to the valid recipients when some addresses
            // are rejected.
            smtpProps.put("mail.smtp.sendpartial", "true");
            addProtocolDetails(outgoingMap.getPortId(), smtpProps, outgoingMap.getAuthType());
            // Fixes the host name JavaMail announces in its EHLO or HELO greeting.
            smtpProps.setProperty("mail.smtp.localhost", "sdp-localhost");
            if (outgoingMap.getProxyId() != null) {
                HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                if (proxyDetails != null) {
                    String proxyHost = proxyDetails.get("proxyHost");
                    String proxyPort = proxyDetails.get("proxyPort");
                    String proxyUsername = proxyDetails.get("proxyUsername");
                    String proxyPassword = proxyDetails.get("proxyPassword");

                    // The fetched proxy values must be non-null, since isEmpty is called on each.
                    if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {
                        smtpProps.setProperty("mail.smtp.proxy.host", proxyHost);
                        smtpProps.setProperty("mail.smtp.proxy.port", proxyPort);

                        if (!proxyUsername.isEmpty() && !proxyPassword.isEmpty()) {
                            smtpProps.setProperty("mail.smtp.proxy.user", proxyUsername);
                            smtpProps.setProperty("mail.smtp.proxy.password", proxyPassword);
                        }
                        logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from JAVAMAIL through the proxy server");
                    }
                }
            }
        }
        return smtpProps;
    }

    /**
     * Looks up the port row by id and throws if none matches. TLSENABLED turns on STARTTLS and
     * EMAILTYPE "smtps" turns on implicit SSL. Either one also installs the module's socket
     * factory when a custom trust store is configured.
     */
    private void addProtocolDetails(Long portId, Properties props, MailAuthType authType) throws Exception {

        DataObject mailPortDetails = getMailPortDetails().getDataObject("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0));
        if (!mailPortDetails.isEmpty()) {
            Row mailPortRow = mailPortDetails.getRow("MailPortDetails");
            String customTrustStoreModule = getCustomTrustStoreModuleName("outgoing", "javamail", authType);
            boolean isCustomTruststoreEnabled = MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule);
            props.put("mail.smtp.port", String.valueOf(mailPortRow.getLong("PORT")));
            if (mailPortRow.getBoolean("TLSENABLED")) {
                props.put("mail.smtp.starttls.enable", "true");
                if (isCustomTruststoreEnabled) {
                    // put is used rather than setProperty so the factory can be stored even if it
                    // is not a String.
                    props.put("mail.smtp.socketFactory", MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
                }
            }
            if ("smtps".equalsIgnoreCase(mailPortRow.getString("EMAILTYPE"))) {
                props.setProperty("mail.smtp.ssl.enable", "true");
                if (isCustomTruststoreEnabled) {
                    props.put("mail.smtp.socketFactory", MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
                }
            }
        } else {
            throw new Exception("Protocol details unavailable");
        }
    }

    /**
     * A null server id makes the private overload use the currently enabled server of that type.
     */
    public SenderConnectionMap getOutgoingConnectionMap(String mailServer) throws MailException {
        return getOutgoingConnectionMap(mailServer, (Long) null);
    }

    public SenderConnectionMap getOutgoingConnectionMap(String mailServer, String mailAuthType) throws MailException {
        Row outgoingRow;
        try {
             // A NullPointerException here, such as one from a missing row, becomes a
             // MailException with code 405. Other failures are wrapped without a code.
             outgoingRow = getMailServerRow(false, mailServer, MailAuthType.fromValue(mailAuthType));
        } catch (NullPointerException ex) {
            throw new MailException("No mail server found for given mailserver ::" + mailServer + " and mailauthtype ::" + mailAuthType, ex, 405);
        } catch (Exception ex) {
            throw new MailException("Failed to get mailserver row", ex);
        }
        if ("graph".equals(mailServer)) {
            return getOutgoingConnectionMap(mailServer, outgoingRow.getLong("ID"));
        }
        // javamail rows are keyed by SERVERID and the other types by ID.
        return getOutgoingConnectionMap(mailServer, outgoingRow.getLong("javamail".equals(mailServer) ? "SERVERID" : "ID"));
    }

    /**
     * Dispatches on the server type, and an unknown type throws a MailException with code 405.
     * MailExceptions pass through unchanged, while any other exception is wrapped with the server
     * and id in its message.
     */
    private SenderConnectionMap getOutgoingConnectionMap(String mailServer, Long serverId) throws MailException {
        try {
            if ("javamail".equals(mailServer)) {
                DataObject outgoing = (serverId == null) ? getEnabledOutgoingJavaMailServer() : getOutgoingJavaMailServer(serverId);
                return connectOutgoingJavaMail(outgoing);
            } else if ("ews".equals(mailServer)) {
                DataObject outgoing = (serverId == null) ? getEnabledOutgoingEWSMailServer() : getOutgoingEWSMailServer(serverId);
                return connectOutgoingEWSMail(outgoing);
            } else if ("graph".equals(mailServer)) {
                DataObject outgoing = (serverId == null) ? getEnabledOutgoingGraphMailServer() : getOutgoingGraphMailServer(serverId);
                return connectOutgoingGraphMail(outgoing);
            }
            throw new MailException("No mail server found", null, 405);
        } catch (MailException mse) {
            throw mse;
        } catch (Exception ex) {
            throw new MailException("No mail server found for given mailserver ::" + mailServer + " and serverId ::" + serverId, ex);
        }
    }

    /**
     * Requires the OutgoingMailServer table, or it throws. Host, port, protocol, auth type, proxy
     * and credentials must all be set before getSession, which reads them from senderMap, so the
     * session is created last. Aliases, login and password rows are optional and are skipped when
     * absent.
     */
    private SenderConnectionMap connectOutgoingJavaMail(DataObject outgoing) throws Exception {
        if (outgoing.containsTable("OutgoingMailServer")) {
            SenderConnectionMap senderMap = new SenderConnectionMap("javamail");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingMailServerRow = outgoing.getRow("OutgoingMailServer");
            senderMap.setHost(outgoingMailServerRow.getString("HOSTNAME"));
            senderMap.setAlternateHost(outgoingMailServerRow.getString("ALTERNATEHOSTNAME"));
            Long portId = outgoingMailServerRow.getLong("PORTID");
            senderMap.setPortId(portId);
            // Port number and protocol are filled only when a port id is set. The protocol is
            // later passed to checkAndAddMailProperties.
            if (portId != null) {
                Row mailPortDetailsRow = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0));
                senderMap.setPortNumber(mailPortDetailsRow.getLong("PORT"));
                senderMap.setProtocol(mailPortDetailsRow.getString("EMAILTYPE"));
            }
            senderMap.setOauthCredId(outgoingMailServerRow.getLong("OAUTHCREDENTIALID"));
            senderMap.setProxyId(outgoingMailServerRow.getLong("PROXYID"));
            senderMap.setAuthType(MailAuthType.fromId(outgoingMailServerRow.getLong("AUTHTYPEID")));
            Row outgoingMailAliasesRow = outgoing.getRow("OutgoingMailAliases");
            if (outgoingMailAliasesRow != null) {
                senderMap.setFromAddress(outgoingMailAliasesRow.getString("FROMEMAILID"));
                senderMap.setFromName(outgoingMailAliasesRow.getString("SENDERNAME"));
            }
            senderMap.setSMTPAuthRequired(isSMTPAuthRequired(null));
            Row smtpAuthLoginRow = outgoing.getRow("SMTPAuthLoginInfo");
            if (smtpAuthLoginRow != null) {
                senderMap.setUsername(smtpAuthLoginRow.getString("LOGINNAME"));
            }
            Row passwordInfoRow = outgoing.getRow("PasswordInfo");
            if (passwordInfoRow != null) {
                senderMap.setPassword(passwordInfoRow.getString("DOMAINPASSWORD"));
            }
            senderMap.setSession(getSession(senderMap));
            return senderMap;
        } else {
            throw new Exception("Failed to get javamail outgoingmap");
        }
    }

    /**
     * Requires the OutgoingEWSServer table, or it throws. All fields come from that single row,
     * and the exchange service is built last because it is created from the filled senderMap.
     */
    private SenderConnectionMap connectOutgoingEWSMail(DataObject outgoing) throws Exception {
        if (outgoing.containsTable("OutgoingEWSServer")) {
            SenderConnectionMap senderMap = new SenderConnectionMap("ews");
            senderMap.setOutgoingDO(outgoing);
            Row outgoingEWSRow = outgoing.getRow("OutgoingEWSServer");
            senderMap.setHost(outgoingEWSRow.getString("SERVERURL"));
            senderMap.setUsername(outgoingEWSRow.getString("USERNAME"));
            senderMap.setPassword(outgoingEWSRow.getString("USERPWD"));
            senderMap.setFromAddress(outgoingEWSRow.getString("FROMEMAILID"));
            senderMap.setFromName(outgoingEWSRow.getString("SENDERNAME"));
            senderMap.setProxyId(outgoingEWSRow.getLong("PROXYID"));
            senderMap.setOauthCredId(outgoingEWSRow.getLong("OAUTHCREDENTIALID"));
            senderMap.setAuthType(MailAuthType.fromId(outgoingEWSRow.getLong("AUTHTYPEID")));
            senderMap.setExchangeService(getOutgoingExchangeService(senderMap));
            return senderMap;
        } else {
            throw new Exception("Failed to get ews outgoingmap");
        }
    }
}
