/*
 * Copies outgoing mail alias, SMTP login and password rows out of a portal data object, removes
 * outgoing mail settings that have no helpdesk, logs sender statistics for every portal, and
 * manages per-module custom trust stores for mail servers. For trust stores, the public
 * handleCustomTrustStore reads an incoming or outgoing option from the form. The private overload
 * then derives name prefixes and the module name and collects the hosts to check. It then either
 * registers every host in the module's custom store, or runs handshakes to decide whether an
 * existing store is removed or a failed-URL set is put on the request. Helpdesk scope is shared
 * state through MDHThreadLocal; deleteESMOutgoingSettings saves and restores it around its
 * deletes.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.ssl.util.common.HandshakeRequest;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Finds the OutgoingMailAliases row for serverId in portalDO and returns a new, unsaved row.
     * Only FROMEMAILID, SENDERNAME and MODULENAME are copied into it; SERVERID and other keys are
     * left unset.
     */
    private Row getAliasesRow(DataObject portalDO, Long serverId) throws Exception {
        logger.log(Level.INFO, "Inside getAliasesRow");
        Row portalRow = portalDO.getRow("OutgoingMailAliases", new Criteria(new Column("OutgoingMailAliases", "SERVERID"), serverId, 0));
        Row esmRow = new Row("OutgoingMailAliases");
        esmRow.set("FROMEMAILID", portalRow.getString("FROMEMAILID"));
        esmRow.set("SENDERNAME", portalRow.getString("SENDERNAME"));
        esmRow.set("MODULENAME", portalRow.getString("MODULENAME"));
        return esmRow;
    }

    /**
     * Narrows outgoingDO to the SMTPAuthLoginInfo rows for serverId and returns null when there
     * are none. The new row gets the login name and, in place of the old password id, the id that
     * getPasswordId returns for a freshly added PasswordInfo row.
     */
    private Row getAuthRow(DataObject outgoingDO, Long serverId) throws Exception {
        logger.log(Level.INFO, "Inside getAuthRow");
        DataObject portalAuthDO = outgoingDO.getDataObject("SMTPAuthLoginInfo", new Criteria(new Column("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
        if (portalAuthDO.containsTable("SMTPAuthLoginInfo")) {
            Row portalRow = portalAuthDO.getRow("SMTPAuthLoginInfo");
            Row esmRow = new Row("SMTPAuthLoginInfo");
            esmRow.set("LOGINNAME", portalRow.getString("LOGINNAME"));
            esmRow.set("PASSWORDID", getPasswordId(portalRow.getLong("PASSWORDID")));
            return esmRow;
        }
        logger.log(Level.INFO, "Returning :: null");
        return null;
    }

    /**
     * A null id returns null without any lookup. Otherwise the PasswordInfo row is read across all
     * helpdesks, its DOMAINPASSWORD is copied into a new row, and that row is added through
     * addAllHelpdeskData. The result is the PASSWORDID read from the data object that the add call
     * returns.
     */
    private Long getPasswordId(Long passwordId) throws Exception {
        logger.log(Level.INFO, "Inside getPasswordId");
        if (passwordId == null) {
            logger.log(Level.INFO, "inside getPasswordId passwordId returning null");
            return null;
        }
        DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData("PasswordInfo", new Criteria(new Column("PasswordInfo", "PASSWORDID"), passwordId, 0));
        Row portalRow = portalDO.getRow("PasswordInfo");
        DataObject esmDO = new WritableDataObject();
        Row esmRow = new Row("PasswordInfo");
        esmRow.set("DOMAINPASSWORD", portalRow.getString("DOMAINPASSWORD"));
        esmDO.addRow(esmRow);
        esmDO = MDHSettings.getInstance().addAllHelpdeskData(esmDO);
        return (Long) esmDO.getValue("PasswordInfo", "PASSWORDID", (Criteria) null);
    }

    /**
     * Errors are never rethrown. Any failure in the deletes stops the rest of them, is written to
     * the system log with its stack trace and also to this logger. The finally block always
     * restores the helpdesk id that was saved before the try.
     */
    public void deleteESMOutgoingSettings() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            logger.log(Level.INFO, "!@#!@# __debug__: inside deleteESMOutgoingSettings");
            // The id is cleared before any delete, so every call below runs with no helpdesk set
            // in MDHThreadLocal. Each delete criteria also matches on a null HELPDESKID.
            MDHThreadLocal.setHelpdeskId(null);
            // The three server tables are cleared first, one per mail transport: JavaMail, EWS and
            // Graph.
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingMailServer", "HELPDESKID"), null, 0));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingEWSServer", "HELPDESKID"), null, 0));
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("GraphMailServer", "HELPDESKID"), null, 0));
            DeleteQuery dq = new DeleteQueryImpl("AdminAuditHistory");
            // These entity names follow the form "<config>_<type>mail" that handleCustomTrustStore
            // builds for audit history, plus the shared mail property entity.
            String[] entities = {"outgoing_javamail", "outgoing_ewsmail", "outgoing_graphmail", "common_mail_property"};
            Criteria directoryMailHistory = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entities, 8, false);
            directoryMailHistory = directoryMailHistory.and(new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), null, 0));
            dq.setCriteria(directoryMailHistory);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);
            dq = new DeleteQueryImpl("GlobalConfig");
            // Only the REQUIRE_AUTHENTICATION parameter in the SMTPOutgoingMail category is
            // removed; other GlobalConfig entries in that category stay.
            Criteria directorySMTPAuthCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", 0, false);
            directorySMTPAuthCriteria = directorySMTPAuthCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REQUIRE_AUTHENTICATION", 0, false));
            directorySMTPAuthCriteria = directorySMTPAuthCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), null, 0));
            dq.setCriteria(directorySMTPAuthCriteria);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(dq);
            // Calendar schedules are looked up by the email debug schedule name built for a null
            // helpdesk.
            new CalendarScheduler().deleteExistingCalendarSchedules(getEmailDebugScheduleName(null));
        } catch (final Exception ex) {
            try {
                // The flag is set only around the populateSystemLog call, and the inner finally
                // removes it even if logging fails. This keeps it from staying on the thread for
                // later work.
                MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings", "Exception while deleting ESM directory outgoing settings", sw.toString(), 1, 3);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to log exception", e);
            } finally {
                MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
            }
            // This runs whether or not the system log entry above succeeded, so the original
            // exception is always logged.
            logger.log(Level.SEVERE, "Failed to delete ESM directory outgoing settings", ex);
        }
        finally {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
        }
    }

    /**
     * Builds the list with -1 first, then every helpdesk id from getHelpdeskDetails, and passes
     * each one to SenderStatistics.logStats. Example: helpdesks {5, 9} give -1, 5, 9; the order of
     * 5 and 9 follows HashMap iteration.
     */
    public void logSendingStats() {
        List<Long> portals = new ArrayList<>();
        portals.add(Long.valueOf(-1L));
        HashMap<Long, String> helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
        helpdeskDetails.forEach((id, name) -> portals.add(id));
        portals.forEach(SenderStatistics::logStats);
    }

    /**
     * Records one "edit" audit entry with a single field diff, is_custom_truststore_enabled, going
     * from oldValue to newValue. A null old value means a store was added, and a null new value
     * means it was removed. Failures are only logged, although the method declares Exception.
     */
    public void populateAdminAuditHistoryForCustomTrustStore(String entity, Long entityId, Object oldValue, Object newValue) throws Exception {
        try {
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("operation", "edit");
            paramsMap.put("module", entity);
            paramsMap.put("entityId", entityId);
            List<FieldDiff> fieldDiffs = new ArrayList<>();
            addToFieldDiffs(fieldDiffs, "is_custom_truststore_enabled", oldValue, newValue);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to log custom truststore history", ex);
        }
    }

    /**
     * Example: mailConfig "outgoing", mailType "javamail" and an auth value of "oauth" give
     * "OUTGOING_JAVAMAIL_OAUTH_MAIL_SERVER". A null argument or a null auth value ends in a
     * NullPointerException.
     */
    public String getCustomTrustStoreModuleName(String mailConfig, String mailType, MailAuthType auth) throws Exception {
        return mailConfig.toUpperCase() + "_" + mailType.toUpperCase() + "_" + auth.getValue().toUpperCase() + "_MAIL_SERVER";
    }

    /**
     * Any mail type other than "incoming" is treated as outgoing, and the outgoing option and auth
     * type fields are read.
     */
    public void handleCustomTrustStore(EMailDefForm mailForm, HttpServletRequest request) throws Exception {
        String mailConfig = mailForm.getMailType();
        String mailOption;
        MailAuthType authType;
        if ("incoming".equals(mailConfig)) {
            mailOption = mailForm.getIncomingMailOption();
            authType = MailAuthType.fromValue(mailForm.getIncAuthType());
        } else {
            mailOption = mailForm.getOutgoingMailOption();
            authType = MailAuthType.fromValue(mailForm.getOutAuthType());
        }
        handleCustomTrustStore(mailConfig, authType, mailOption, request);
    }

    /**
     * mailConfig needs at least three characters and mailOption at least one, or substring throws.
     * Example: "outgoing", "ews" and auth value "basic" give mailType "Ews", mailServerType "out",
     * authType "Basic", and the history entity "outgoing_ewsmail". The option "javamail" becomes
     * "Java", which gives "outgoing_javamail".
     */
    private void handleCustomTrustStore(String mailConfig, MailAuthType auth, String mailOption, HttpServletRequest request) throws Exception {
        String mailType = "javamail".equals(mailOption) ? "Java" : mailOption.substring(0, 1).toUpperCase() + mailOption.substring(1).toLowerCase();
        String mailServerType = mailConfig.substring(0, 3);
        String authType = auth.getValue().substring(0, 1).toUpperCase() + auth.getValue().substring(1).toLowerCase();
        String module = getInstance().getCustomTrustStoreModuleName(mailConfig, mailOption, auth);
        boolean isProxyEnabled = isProxyEnabled(mailConfig.equals("incoming"), mailOption, auth);

        // Only the presence of the "<prefix>CustomTrustStore" parameter matters, for example
        // "outCustomTrustStore"; its value is ignored.
        boolean isCustomTruststoreNeeded = request.getParameter(mailServerType + "CustomTrustStore") != null;
        JSONObject paramMap = new JSONObject();
        paramMap.put("ip_address", request.getRemoteAddr());
        paramMap.put("user_agent", request.getHeader("USER-AGENT"));
        String historyEntityName = mailConfig + "_" + mailType.toLowerCase() + "mail";
        Long historyEntityId = MailAuthType.getId(auth);
        Properties oauthDetails = null;
        // Only OAuth needs extra hosts from the request. The prefix, such as "outJavaOauth", is
        // the same one getURLsForOauth puts in front of its property keys.
        if (MailAuthType.OAUTH.equals(auth)) {
            String mailPrefix = mailServerType + mailType + authType;
            oauthDetails = extractOauthPropsFromRequest(request, mailPrefix);
        }
        JSONArray hostArray = getURLsForTrustStore(mailConfig, mailOption, oauthDetails);
        if (isCustomTruststoreNeeded) {
            // Passed as true only until the first host is stored, then false for every later host.
            // If a host fails, the loop stops with a MailException naming that host, and hosts
            // stored before it stay in place.
            boolean addNewCST = true;
            for (int i = 0; i < hostArray.length(); i++) {
                JSONObject hostJson = hostArray.getJSONObject(i);
                paramMap.put("connect_with_proxy", isProxyEnabled);
                String url = hostJson.optString("host");
                paramMap.put("do_https", hostJson.optBoolean("do_https"));
                try {
                    MailPKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(module, url, hostJson.getInt("port"), addNewCST, paramMap, hostJson.optBoolean("starttls"));
                    addNewCST = false;
                } catch (Exception e) {
                    throw new MailException("Failed to add custom truststore for " + getDisplayUrlForCustomTrustStore(hostJson), e, 422);
                }
            }
            // Audited as null to the module's truststoreid, which marks the store as newly
            // enabled.
            JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
            getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, null, moduleDetails.get("truststoreid"));
        } else {
            // No custom store was requested, so the hosts are checked against default trust. SAN
            // or other handshake errors throw from inside the check.
            Set<String> pkixFailedURLSet = new HashSet<>();
            pkixFailedURLSet = checkHandshakeForTrustStore(hostArray, isProxyEnabled);
            // Every host passed without a custom store, so any store still held for the module is
            // removed and its removal is audited.
            if (pkixFailedURLSet.isEmpty()) {
                JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
                if (! moduleDetails.isEmpty()) {
                    paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
                    MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, MDHThreadLocal.getHelpdesk(), paramMap);
                    getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, moduleDetails.get("truststoreid"), null);
                }
            } else {
                // Some hosts failed PKIX validation. An existing custom store is kept, with no
                // warning, only when every host then passes with it. Otherwise it is removed. When
                // there is no store or it was removed, the failed set is put on the request as
                // "<prefix>FailedURLSet", for example "outFailedURLSet".
                boolean throwWarning = true;
                if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(module)) {
                    if (! checkHandshakeForTrustStore(hostArray, module, isProxyEnabled).isEmpty()) {
                        JSONObject moduleDetails = MailPKIXPathUtil.getInstance().fetchValuesForModuleName(module);
                        paramMap.put("user_id", ServiceDeskUtil.getInstance().getSystemUser());
                        MailPKIXPathUtil.getInstance().removeCustomTrustStore(module, MDHThreadLocal.getHelpdesk(), paramMap);
                        getInstance().populateAdminAuditHistoryForCustomTrustStore(historyEntityName, historyEntityId, moduleDetails.get("truststoreid"), null);
                    } else {
                        throwWarning = false;
                    }
                }
                if (throwWarning) {
                    request.setAttribute(mailServerType + "FailedURLSet", pkixFailedURLSet);
                }
            }
        }
    }

    /**
     * Port -1 marks an entry whose host is already a full URL, which is returned unchanged.
     * Otherwise the port is appended, for example host "mailhost" with port 587 gives
     * "mailhost:587".
     */
    private String getDisplayUrlForCustomTrustStore(JSONObject hostJson) {
        String url = hostJson.getString("host");
        if (hostJson.getInt("port") != -1) {
            url = url + ":" + hostJson.getInt("port");
        }
        return url;
    }

    /**
     * Handshakes each host using default trust, with proxy, HTTPS and STARTTLS set from the flags
     * on the entry. A PKIX failure only adds the host's display URL to the result. A missing or
     * untrusted SAN, or any other error response, throws a MailException at the first such host.
     * Upload hosts get just their display URL with code 432. A host whose response has no code or
     * error type passes.
     */
    private Set<String> checkHandshakeForTrustStore(JSONArray hostArray, boolean isProxyEnabled) throws Exception {
        Set<String> pkixFailedURLSet = new HashSet<>();
        for (int i=0; i < hostArray.length(); i++) {
            JSONObject hostJson = hostArray.getJSONObject(i);
            HandshakeRequest.Builder handshakeRequestBuilder = new HandshakeRequest.Builder().setHost(hostJson.getString("host")).setPort(hostJson.getInt("port"));
            if (isProxyEnabled) {
                handshakeRequestBuilder.setProxy();
            }
            if (hostJson.optBoolean("do_https")) {
                handshakeRequestBuilder.setProtocol(HandshakeRequest.PROTOCOL.HTTPS);
            }
            if (hostJson.optBoolean("starttls")) {
                handshakeRequestBuilder.setStartTLS(true);
            }
            JSONObject responseJson = MailPKIXPathUtil.getInstance().getHandshakeStatus(handshakeRequestBuilder.build());
            if (responseJson.has("code") && (PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode() == responseJson.getInt("code"))) {
                pkixFailedURLSet.add(getDisplayUrlForCustomTrustStore(hostJson));
            } else if(responseJson.has("code") && (PKIXPathUtil.ErrorCode.NO_SAN.getErrorCode() == responseJson.getInt("code"))) {
                throw new MailException("The mail server certificate does not contain Subject Alternative Name(SAN)" + " | " + "Configured Host::" + hostJson.getString("host")+ "\n" + "ERROR_JSON:: " + responseJson.toString(), 428);
            } else if(responseJson.has("code") && (PKIXPathUtil.ErrorCode.UNTRUSTED_SAN.getErrorCode() == responseJson.getInt("code"))) {
                throw new MailException("The Subject Alternative Name(SAN) in the certificate does not matching the host configured" + " | " + "Configured Host::" + hostJson.getString("host") + "\n" + "ERROR_JSON:: " + responseJson.toString(), 429);
            } else if (responseJson.has("type") && "error".equals(responseJson.getString("type"))) {
                if (hostJson.optBoolean("is_attachment_upload_host")) {
                    throw new MailException(getDisplayUrlForCustomTrustStore(hostJson), 432);
                } else {
                    throw new MailException("Error while performing handshake through socket connection for url::" + hostJson.getString("host") + "\n" + "ERROR_JSON:: " + responseJson.toString(), 421);
                }
            }
        }
        return pkixFailedURLSet;
    }

    /**
     * Uses the same flags and error mapping as the default-trust check, but runs the handshake
     * against the module's custom trust store. PKIX failures are recorded as "host : port", not as
     * the display URL, so the entries differ in format from the other overload.
     */
    private Set<String> checkHandshakeForTrustStore(JSONArray hostArray, String module, boolean isProxyEnabled) throws Exception {
        Set<String> pkixFailedURLSet = new HashSet<>();
        for (int i=0; i < hostArray.length(); i++) {
            JSONObject hostJson = hostArray.getJSONObject(i);
            JSONObject responseJson = new JSONObject();
            HandshakeRequest.Builder handshakeRequestBuilder = new HandshakeRequest.Builder().setHost(hostJson.getString("host")).setPort(hostJson.getInt("port"));
            if (isProxyEnabled) {
                handshakeRequestBuilder.setProxy();
            }
            if (hostJson.optBoolean("do_https")) {
                handshakeRequestBuilder.setProtocol(HandshakeRequest.PROTOCOL.HTTPS);
            }
            if (hostJson.optBoolean("starttls")) {
                handshakeRequestBuilder.setStartTLS(true);
            }
            responseJson = MailPKIXPathUtil.getInstance().getHandshakeStatusWithCustomTrustStore(module, handshakeRequestBuilder.build());
            if(responseJson.has("code") && (PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode() == responseJson.getInt("code"))) {
                pkixFailedURLSet.add(hostJson.getString("host") + " : " + hostJson.getInt("port"));
            } else if(responseJson.has("code") && (PKIXPathUtil.ErrorCode.NO_SAN.getErrorCode() == responseJson.getInt("code"))) {
                throw new MailException("The mail server certificate does not contain Subject Alternative Name(SAN)" + " | " + "Configured Host::" + hostJson.getString("host")+ "\n" + "ERROR_JSON:: " + responseJson.toString(), 428);
            } else if(responseJson.has("code") && (PKIXPathUtil.ErrorCode.UNTRUSTED_SAN.getErrorCode() == responseJson.getInt("code"))) {
                throw new MailException("The Subject Alternative Name(SAN) in the certificate does not matching the host configured" + " | " + "Configured Host::" + hostJson.getString("host")+ "\n" + "ERROR_JSON:: " + responseJson.toString(), 429);
            } else if (responseJson.has("type") && "error".equals(responseJson.getString("type"))) {
                if (hostJson.optBoolean("is_attachment_upload_host")) {
                    throw new MailException(getDisplayUrlForCustomTrustStore(hostJson), 432);
                } else {
                    throw new MailException("Error while performing handshake through socket connection for url::" + hostJson.getString("host") + "\n" + "ERROR_JSON:: " + responseJson.toString(), 421);
                }
            }
        }
        return pkixFailedURLSet;
    }

    /**
     * Reads the token, auth and connect URLs from properties keyed by prefix and name, for example
     * "outJavaOauthTokenUrl". Missing, empty and "not_applicable" values are skipped, and only
     * URLs whose protocol passes isSecuredProtocol are kept. Each entry holds the full URL as
     * host, port -1 and do_https true. It has no starttls key, so optBoolean reads it as false.
     */
    private JSONArray getURLsForOauth(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostArray = new JSONArray();
        String mailServerTypePrefix = "javamail".equals(mailOption) ? "Java" : mailOption.substring(0, 1).toUpperCase() + mailOption.substring(1).toLowerCase();
        String mailConfigTypePrefix = mailConfig.substring(0, 3);
        List<String> urlKeyList = Arrays.asList("OauthTokenUrl", "OauthAuthUrl", "OauthConnectUrl");
        for (String urlKey : urlKeyList) {
            String urlString = oauthDetails.getProperty(mailConfigTypePrefix + mailServerTypePrefix + urlKey);
            if (urlString != null && ! urlString.isEmpty() && ! "not_applicable".equals(urlString)) {
                try {
                    URL urlObj = new URL(urlString);
                    if (isSecuredProtocol(urlObj.getProtocol())) {
                        JSONObject hostJson = new JSONObject();
                        hostJson.put("host", urlObj.toString());
                        // -1 marks the port as not applicable for a full URL
                        hostJson.put("port", -1);
                        hostJson.put("do_https", true);
                        hostArray.put(hostJson);
                    }
                } catch (MalformedURLException e) {
                    // The warning names the key and value that failed to parse, then the
                    // MalformedURLException is rethrown, so one bad URL stops the whole list.
                    logger.log(Level.WARNING, "URL object not formed for urlKey :: urlString ---> {0} :: {1}", new Object[] {urlKey, urlString});
                    throw e;
                }
            }
        }
        return hostArray;
    }

}
