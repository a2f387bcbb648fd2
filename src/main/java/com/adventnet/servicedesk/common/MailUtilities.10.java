/*
 * Validates incoming and outgoing mail server forms, keeps a per-thread ESM flag, and reads or
 * updates mail properties, outgoing server validity and mail port details. The flag is set by
 * setEsmMailOperation and read by isESMOperation. It decides whether lookups and updates use rows
 * with a null HELPDESKID (ESM scope) or a non-null one (portal scope), so all work between a set
 * and its reset runs in ESM scope. checkOutgoingConnectivity sends a sample mail and stores the
 * outcome in IS_VALID_CONFIGURATION, which isOutgoingMailConfigured later reads back. Port lookups
 * filter a MailPortDetails data object by EMAILTYPE and AUTHTYPEID.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class MailUtilities {

    /**
     * One static logger shared by all instances; the FINE-level messages below trace protocol,
     * criteria and port values while debugging.
     */
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Validates mail form data.
     * Throws MailException with appropriate error code if validation fails.
     * 
     * @param mailForm the mail definition form to validate
     * @throws MailException if validation fails with internal error code
     * @throws Exception if any validation error occurs
     */
    public void validateEmailForm(EMailDefForm mailForm) throws Exception {
        // Three passes run in a fixed order: OAuth identity fields for incoming mail, then host
        // and duplicate-mailbox checks for either direction, then the error folder check for
        // incoming mail. The first failing check throws, so later checks never run. A mail type
        // other than "incoming" or "outgoing", including null, passes with no check at all.
        String mailConfig = mailForm.getMailType();

        // OAuth grant type validation for incoming mail
        if (mailConfig != null && "incoming".equals(mailConfig)) {
            String mailOption = mailForm.getIncomingMailOption();
            if ("oauth".equals(mailForm.getIncAuthType())) {
                if ("javamail".equals(mailOption)) {
                    String grantType = mailForm.getIncJavaOauthGrantType();
                    // Only the exact grant type "client_credentials" is treated as application
                    // access and needs a primary email. Any other value, including null, takes the
                    // delegated branch and needs a username. Blank or whitespace-only values fail
                    // with code 430 or 431.
                    if ("client_credentials".equals(grantType)) {
                        String primaryEmail = mailForm.getIncJavaOauthPrimaryEmail();
                        if (primaryEmail == null || primaryEmail.trim().isEmpty()) {
                            throw new MailException("Primary Email is required for Application Access",
                                    430);
                        }
                    } else {
                        String username = mailForm.getIncJavaOauthUsername();
                        if (username == null || username.trim().isEmpty()) {
                            throw new MailException("Username is required for Delegated Access",
                                    431);
                        }
                    }
                } else if ("ews".equals(mailOption)) {
                    String grantType = mailForm.getIncEwsOauthGrantType();
                    if ("client_credentials".equals(grantType)) {
                        String primaryEmail = mailForm.getIncEwsOauthPrimaryEmail();
                        if (primaryEmail == null || primaryEmail.trim().isEmpty()) {
                            throw new MailException("Primary Email is required for Application Access",
                                    430);
                        }
                    } else {
                        String username = mailForm.getIncEwsOauthUsername();
                        if (username == null || username.trim().isEmpty()) {
                            throw new MailException("Username is required for Delegated Access",
                                    431);
                        }
                    }
                } else if ("graph".equals(mailOption)) {
                    // For Graph, only application access is checked here; a delegated Graph grant
                    // type has no username requirement in this pass.
                    String grantType = mailForm.getIncGraphOauthGrantType();
                    if ("client_credentials".equals(grantType)) {
                        String primaryEmail = mailForm.getIncGraphPrimaryEmail();
                        if (primaryEmail == null || primaryEmail.trim().isEmpty()) {
                            throw new MailException("Primary Email is required for Application Access",
                                    430);
                        }
                    }
                }
            }
        }

        // ESM uniqueness check and basic auth validation
        if (mailConfig != null && ("incoming".equals(mailConfig) || "outgoing".equals(mailConfig))) {
            boolean isIncoming = "incoming".equals(mailConfig);
            String mailOption = isIncoming ? mailForm.getIncomingMailOption() : mailForm.getOutgoingMailOption();
            // The auth type comes from the incoming or outgoing field, depending on the direction.
            // It is used both for the Office365 host check and to pick which identity fields feed
            // the duplicate check.
            MailAuthType authType = isIncoming ? MailAuthType.fromValue(mailForm.getIncAuthType()) 
                    : MailAuthType.fromValue(mailForm.getOutAuthType());

            if ("javamail".equals(mailOption) || "ews".equals(mailOption)) {
                // Basic auth host validation
                if (MailAuthType.BASIC.equals(authType)) {
                    String host = null;
                    if ("incoming".equals(mailConfig)) {
                        // In basic auth the "host" is the server host name for javamail and the
                        // EWS URL for ews, so both forms go through the same substring test below.
                        host = "javamail".equals(mailOption) ? 
                                mailForm.getIncomingHost() : mailForm.getIncomingEwsUrl();
                    } else {
                        host = "javamail".equals(mailOption) ? 
                                mailForm.getOutgoingHost() : mailForm.getOutgoingEwsUrl();
                    }
                    logger.log(Level.FINE, "host for {0} basic auth {1}", new String[]{isIncoming ? "incoming" : "outgoing", host});
                    // The match ignores case and looks anywhere in the string. For example,
                    // "Outlook.Office365.com" lowercases to "outlook.office365.com", which
                    // contains "office365", so it is rejected with code 417 for incoming and
                    // outgoing alike.
                    if (host != null && host.toLowerCase().contains("office365")) {
                        throw new MailException("Configuring Office365 using Basic auth not allowed",
                                417);
                    }
                }

                // ESM uniqueness check for incoming only
                if (isIncoming) {
                    if ("javamail".equals(mailOption)) {
                        String host = null;
                        String userName = null;
                        String toEmail = null;
                        // Only BASIC and OAUTH fill the identity fields. For any other auth type,
                        // host, userName and toEmail stay null and are passed to the duplicate
                        // check as null.
                        if (authType.equals(MailAuthType.BASIC)) {
                            host = mailForm.getIncomingHost();
                            userName = mailForm.getUserName();
                            toEmail = mailForm.getToEmail();
                        } else if (authType.equals(MailAuthType.OAUTH)) {
                            host = mailForm.getIncJavaOauthHost();
                            // For Application Access, use primary email as username
                            String grantType = mailForm.getIncJavaOauthGrantType();
                            userName = "client_credentials".equals(grantType) ? 
                                    mailForm.getIncJavaOauthPrimaryEmail() : mailForm.getIncJavaOauthUsername();
                            toEmail = mailForm.getIncJavaOauthEmail();
                        }
                        // -1 means no other portal uses this mailbox. Any other value is treated
                        // as a portal id, and that portal's helpdesk name becomes the exception
                        // message with code 416.
                        Long responseCode = checkDuplicationForIncomingMailServer(host, userName, toEmail);
                        if (responseCode != -1L) {
                            String portalName = MDHSettings.getInstance().getHelpdeskName(responseCode);
                            logger.log(Level.SEVERE, "The Same Mailbox is configured in other portals such as {0}", responseCode);
                            throw new MailException(portalName, 416);
                        }
                    } else {
                        String incomingUrl = null;
                        String incomingUserName = null;
                        String incomingEwsEmailAddress = null;
                        if (authType.equals(MailAuthType.BASIC)) {
                            incomingUrl = mailForm.getIncomingEwsUrl();
                            incomingUserName = mailForm.getIncomingEwsUsername();
                            incomingEwsEmailAddress = mailForm.getIncomingEwsEmailAddress();
                        } else if (authType.equals(MailAuthType.OAUTH)) {
                            incomingUrl = mailForm.getIncEwsOauthConnectUrl();
                            // For Application Access, use primary email as username
                            String grantType = mailForm.getIncEwsOauthGrantType();
                            // For EWS application access the primary email takes the place of the
                            // username, in the same way as the javamail branch above.
                            incomingUserName = "client_credentials".equals(grantType) ? 
                                    mailForm.getIncEwsOauthPrimaryEmail() : mailForm.getIncEwsOauthUsername();
                            incomingEwsEmailAddress = mailForm.getIncEwsOauthEmail();
                        }
                        Long responseCode = checkDuplicationForIncomingEWSMailServer(incomingUrl, incomingUserName, incomingEwsEmailAddress);
                        if (responseCode != -1L) {
                            String portalName = MDHSettings.getInstance().getHelpdeskName(responseCode);
                            logger.log(Level.SEVERE, "The Same Mailbox is configured in other portals such as {0}", responseCode);
                            throw new MailException(portalName, 416);
                        }
                    }
                }
            } else if ("graph".equals(mailOption)) {
                String email = isIncoming ? mailForm.getIncGraphEmail() : mailForm.getOutGraphEmail();
                String clientId = isIncoming ? mailForm.getIncGraphOauthClientId() : mailForm.getOutGraphOauthClientId();
                // The Graph uniqueness check runs for both directions, before the incoming-only
                // duplicate check. A null result is also a failure and produces the message
                // "ESMDir". Any other value except -1 produces the HTML-encoded helpdesk name;
                // both cases use code 415.
                Long responsecode = isUniqueGraph(clientId, email, isIncoming);
                if (responsecode == null || responsecode != -1L) {
                    throw new MailException(responsecode == null ? "ESMDir" : IAMEncoder.encodeHTML(MDHSettings.getInstance().getHelpdeskName(responsecode)),
                            415);
                }
                if (isIncoming) {
                    // For Application Access, use primary email for duplication check
                    String incGraphGrantType = mailForm.getIncGraphOauthGrantType();
                    // With client_credentials the duplicate check uses the primary email rather
                    // than the Graph mailbox email, so the identity compared matches the one used
                    // for access.
                    String emailForDupCheck = "client_credentials".equals(incGraphGrantType) ?
                            mailForm.getIncGraphPrimaryEmail() : email;
                    responsecode = checkDuplicationForIncomingGraph(emailForDupCheck);
                    if (responsecode != -1L) {
                        throw new MailException(MDHSettings.getInstance().getHelpdeskName(responsecode),
                                416);
                    }
                }
            }
        }

        // Error folder validation for non-POP3 incoming
        if ("incoming".equals(mailConfig)) {
            String mailOption = mailForm.getIncomingMailOption();
            // isPOP can only become true for javamail, so ews and graph incoming setups always
            // need an error folder name.
            boolean isPOP = false;
            if ("javamail".equals(mailOption)) {
                // The protocol comes from the basic-auth email type when the auth type is "basic"
                // (case ignored), and from the OAuth protocol field otherwise. For example,
                // javamail with OAuth and protocol "POP3S" sets isPOP and skips the folder check,
                // while "imaps" still needs a folder.
                String protocol = "basic".equalsIgnoreCase(mailForm.getIncAuthType()) ? 
                        mailForm.getIncomingEmailType() : mailForm.getIncJavaOauthProto();
                if ("pop3".equalsIgnoreCase(protocol) || "pop3s".equalsIgnoreCase(protocol)) {
                    isPOP = true;
                }
            }
            if (!isPOP) {
                String errorFolderName = mailForm.getErrorFolderName();
                if (errorFolderName == null || errorFolderName.trim().isEmpty()) {
                    throw new MailException("Error folder name is not configured",
                            423);
                }
            }
        }
    }

    /**
     * Checks if the current operation is in ESM context.
     * Used to determine portal scope for mail operations.
     *
     * @return true if in ESM operation context
     */
    public static boolean isESMOperation(){
        // Outside an MDH setup this is always false. Inside one, it is true if this thread carries
        // the esm_mail_operation entry (any value counts) or if the thread is flagged as the ESM
        // directory.
        if (MDHSettings.getInstance().isMDHSetup()) {
            return (MDHThreadLocal.getAdditionalInfo("esm_mail_operation") != null || MDHThreadLocal.isESMDirectory());
        }
        return false;
    }

    /**
     * Marks current operation as ESM context.
     *
     */
    public static void setEsmMailOperation() {
        logger.log(Level.INFO, "Inside setEsmMailOperation");
        if(MDHSettings.getInstance().isMDHSetup()) {
            // The flag is only stored under an MDH setup, so elsewhere this call changes nothing
            // and isESMOperation stays false.
            MDHThreadLocal.setAdditionalInfo("esm_mail_operation", "true");
        }
    }

    /**
     * Clears ESM operation context.
     * Call after mail operation in ESM context completes.
     *
     */
    public static void resetEsmMailOperation() {
        logger.log(Level.INFO, "Inside resetEsmMailOperation");
        // Removal happens whether or not the flag was set. Call this from a finally block, so that
        // later work on the same thread does not keep running in ESM scope after a failure.
        MDHThreadLocal.removeAdditionalInfo("esm_mail_operation");
    }
    
    /**
     * Creates a criteria for filtering records where HELPDESKID is not null.
     * 
     * @param tableName name of the table representing the DataObject
     * @return Criteria for the query to filter the rows with a non-null HelpDeskId
     */
    protected Criteria applyNotNullCriteria(String tableName) {
        return new Criteria(new Column(tableName, "HELPDESKID"), null, 1);
    }

    /**
     * Creates a criteria for filtering records where HELPDESKID is null.
     * 
     * @param tableName name of the table representing the DataObject
     * @return Criteria for the query to filter the rows with the null HelpDeskId
     */
    protected Criteria applyNullCriteria(String tableName) {
        return new Criteria(new Column(tableName, "HELPDESKID"), null, 0);
    }

    /**
     * Returns null, not an empty iterator, when the MailProperties data object is null or empty,
     * so callers must check for null before iterating. Otherwise it yields the MailProperties rows
     * matching the protocol condition and ENABLED = TRUE.
     */
    private Iterator getAdditionalMailProperties(String protocol) throws Exception {
        DataObject dObj = getMailProperties();
        logger.log(Level.FINE, "Protocol passed : {0}, MailProperties object in cache : {1}", new Object[]{protocol, dObj});
        Iterator toReturn = null;

        if (dObj != null && !dObj.isEmpty()) {
            Criteria c1 = new Criteria(new Column("MailProperties", "PROTOCOL"), protocol, 2, false);
            Criteria c2 = new Criteria(new Column("MailProperties", "ENABLED"), Boolean.TRUE, 0);
            c1 = c1.and(c2);
            logger.log(Level.FINE, "Criteria to be checked : {0}", c1);

            toReturn = dObj.getRows("MailProperties", c1);
        }

        return toReturn;
    }

    private DataObject getMailProperties() throws Exception {
        List<String> tableNames = Arrays.asList("MailProperties");
        // The scope filter is applied only when loading on a cache miss. A cache hit is returned
        // as it was stored under the "MAILPROPERTIES_TABLE" key.
        DataObject dataObject = (DataObject)getFromCache("MAILPROPERTIES_TABLE", tableNames);
        if(dataObject == null ) {
            dataObject = DataAccessUtil.getInstance().get(tableNames, (Criteria) null);
            // All MailProperties rows are fetched first and then narrowed in memory, to
            // null-HELPDESKID rows in ESM scope or non-null ones in portal scope, before the
            // result is cached.
            dataObject = dataObject.getDataObject("MailProperties",isESMOperation()?applyNullCriteria("MailProperties"):applyNotNullCriteria("MailProperties"));
            addToCache("MAILPROPERTIES_TABLE", dataObject, tableNames);
        }
        return dataObject;
    }

    public boolean isOutgoingMailConfigured(Long accId) throws Exception {
        return isOutgoingMailConfigured();
    }

        /**
         * Checks if an outgoing mail server is configured and valid.
         */
    public boolean isOutgoingMailConfigured() throws Exception {
        // Both conditions must hold: a server type is selected, and its enabled row has
        // IS_VALID_CONFIGURATION equal to TRUE. A server that was never connectivity-checked
        // counts as not configured.
        final String selectedServer = getInstance().getSelectedOutgoingServer();
        return selectedServer != null && isOutgoingServerValidConfig(selectedServer);
    }

    /**
     * Checks if the default (ESM) outgoing mail server is configured and valid.
     *
     * @return true if the selected outgoing mail server is configured and valid
     */
    public boolean isDefaultOutgoingMailConfigured() throws Exception{
        // Under MDH the check is switched to ESM scope, so it reads the ESM outgoing server rather
        // than the current portal's. The finally block clears the flag even when the check throws.
        // Outside MDH the plain portal-scope check runs.
        if(MDHSettings.getInstance().isMDHSetup()) {
            try {
                setEsmMailOperation();
                return isOutgoingMailConfigured();
            } finally {
                resetEsmMailOperation();
            }
        }
        return isOutgoingMailConfigured();
    }

    /**
     * Checks outgoing mail connectivity by sending a test email.
     * Returns success/failure JSON response.
     *
     * @param request HTTP request for resource bundle
     * @return JSONObject with type (success/failure) and message
     */
    public JSONObject checkOutgoingConnectivity(HttpServletRequest request) {
        // This method never throws. Every failure, including a failure to build the resource
        // bundle, ends up as a "failure" entry in the returned JSON.
        JSONObject alertJson = new JSONObject();
        SDResourceBundle bnd = null;

        try {
            bnd = new SDResourceBundle(request);
            MailSender mailSender = MailSender.getInstance();

            String fromAddress = getFromAddress();
            // The sample mail goes to the configured from address itself and is marked as a system
            // notification. Success therefore means the server accepted a message addressed to its
            // own sender.
            OutgoingMail outgoingMail = new OutgoingMailBuilder()
                .setToAddress(fromAddress)
                .setContentType("text/html")
                .setDescription(mailSender.getSampleMailContent())
                .setTitle(mailSender.getSampleSubject())
                .setSystemNotification(true)
                .build();

            JSONObject result = mailSender.sendSampleMail(outgoingMail);
            JSONObject responseStatus = result.getJSONObject("response_status");
            String status = responseStatus.getString("status");

            // Only the exact status "success" marks the configuration valid. Any other status
            // stores false and shows the optional "exception" text, or an empty string when it is
            // absent.
            if ("success".equals(status)) {
                updateOutgoingValidConfigStatus(true);
                alertJson.put("type", "success");
                alertJson.put("message", bnd.getString("sdp.admin.email.outgoing.saveandcheck.success"));
            } else {
                updateOutgoingValidConfigStatus(false);
                String exception = responseStatus.optString("exception", "");
                alertJson.put("type", "failure");
                alertJson.put("message", bnd.getString("admin.email.saveandcheck.failure", new Object[]{exception}));
            }
        } catch (Exception me) {
            logger.log(Level.SEVERE, "Exception while checking outgoing connectivity", me);
            // The status update gets its own try, so that a database failure here is only logged
            // and does not replace the connectivity error sent to the user.
            try {
                updateOutgoingValidConfigStatus(false);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to update IS_VALID_CONFIGURATION after connectivity check failure", ex);
            }
            // The cause's message is preferred when there is a cause. For example, an exception
            // wrapping a login failure reports the inner login message instead of the wrapper's
            // text.
            String errorMessage = me.getMessage();
            if (me.getCause() != null) {
                errorMessage = me.getCause().getMessage();
            }
            alertJson.put("type", "failure");
            // bnd is still null only if the SDResourceBundle constructor itself failed, so a fixed
            // English message is used instead of a localized one.
            alertJson.put("message", bnd != null
                ? bnd.getString("admin.email.saveandcheck.failure", new Object[]{errorMessage})
                : "Outgoing mail server is not reachable. Please check the configuration.");
        }

        return alertJson;
    }

    /**
     * Updates IS_VALID_CONFIGURATION to tell whether the configured mail server Setup is valid or not.
     * @param isValid true if connectivity check succeeded, false if it failed
     */
    public void updateOutgoingValidConfigStatus(boolean isValid) throws Exception {
        final String selectedServer = getSelectedOutgoingServer();
        // When no outgoing server is selected, nothing is written, so a check with no server
        // configured leaves every IS_VALID_CONFIGURATION value as it was.
        if (selectedServer == null) {
            logger.log(Level.WARNING, "No outgoing server enabled, skipping IS_VALID_CONFIGURATION update");
            return;
        }
        String tableName;
        if ("javamail".equals(selectedServer)) {
            tableName = "OutgoingMailServer";
        } else if ("ews".equals(selectedServer)) {
            tableName = "OutgoingEWSServer";
        } else if ("graph".equals(selectedServer)) {
            tableName = "GraphMailServer";
        } else {
            logger.log(Level.WARNING, "Unknown outgoing server type: {0}", selectedServer);
            return;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        updateQuery.setUpdateColumn("IS_VALID_CONFIGURATION", isValid);
        Criteria enabledCriteria = getIsEnabledCriteria(tableName);
        // Only enabled rows in the current scope are updated. In ESM scope these are
        // null-HELPDESKID rows written through the all-portal persistence with notification.
        // Otherwise they are the portal's rows written through ResourcesUtil.
        updateQuery.setCriteria(enabledCriteria.and(isESMOperation() ? applyNullCriteria(tableName) : applyNotNullCriteria(tableName)));
        if(isESMOperation()){
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.update(updateQuery);
        }
        else{
            ResourcesUtil.getInstance().update(updateQuery);
        }
        logger.log(Level.INFO, "Updated IS_VALID_CONFIGURATION to {0} for {1}", new Object[]{isValid, tableName});
    }
    
    public boolean isOutgoingServerValidConfig(String outgoingServer) throws Exception {
        DataObject enabledServerDO;
        String tableName;
        String isValidColumn = "IS_VALID_CONFIGURATION";
        
        // Each server type maps to its own loader for the enabled row and its own table name. Any
        // other string, including null, returns false without a lookup.
        if ("javamail".equals(outgoingServer)) {
            enabledServerDO = getEnabledOutgoingJavaMailServer();
            tableName = "OutgoingMailServer";
        } else if ("ews".equals(outgoingServer)) {
            enabledServerDO = getEnabledOutgoingEWSMailServer();
            tableName = "OutgoingEWSServer";
        } else if ("graph".equals(outgoingServer)) {
            enabledServerDO = getEnabledOutgoingGraphMailServer();
            tableName = "GraphMailServer";
        } else {
            return false;
        }
        
        // Only the first row of the table is read. A missing table, a missing row, or a value that
        // is null or FALSE all count as not valid.
        if (enabledServerDO.containsTable(tableName)) {
            Row row = enabledServerDO.getFirstRow(tableName);
            if (row == null) {
                return false;
            }
            
            Object isValidObj = row.get(isValidColumn);
            return Boolean.TRUE.equals(isValidObj);
        }
        
        return false;
    }
    
    
    /**
     * To apply the port details based on protocol and port obtained from the user in edit mail
     * @param protocol
     * @param port
     * @param tlsEnabled
     * @param authType
     * @return
     * @throws Exception
     */
    public Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType) throws Exception{
        logger.log(Level.FINE, "Applying port details for protocol : {0} and port : {1}", new Object[]{protocol, port});
        // The row to edit is found by protocol and auth type alone; mailOption is passed as null
        // here.
        Criteria cri = getCriteiraForPortDetails(protocol, authType, null);
        DataObject editPortDetDO = getMailPortDetails().getDataObject("MailPortDetails",cri);
        
        Long portID = null;
        // When no row matches, nothing is updated and null is returned, so callers must handle a
        // null port id.
        if(editPortDetDO.containsTable("MailPortDetails")) {
            logger.log(Level.FINE, "The port details before modification is {0}", editPortDetDO);
            editPortDetDO.set("MailPortDetails", "PORT", port);
            // parseBoolean returns true only for "true" in any letter case; null, "yes" or "1" all
            // store false.
            editPortDetDO.set("MailPortDetails", "TLSENABLED", Boolean.parseBoolean(tlsEnabled));//Cannot convert string to bool.. so using parseBoolean
            DataObject updatedPortInfo = ResourcesUtil.getInstance().update(editPortDetDO);
            logger.log(Level.FINE, "The port details after modification is {0}", updatedPortInfo);
            if (updatedPortInfo != null) {
                // The PORTID is read from the object returned by the update rather than from the
                // edited object, and stays null if the update returned null.
                portID = (Long) updatedPortInfo.getFirstValue("MailPortDetails", "PORTID");
            }
            logger.log(Level.FINE, "The portID is {0}", portID);
        }
        return portID;
    }

    /**
     * Writes three keys whose prefix depends on isOldData. For example, true gives old_protocol,
     * old_port and old_tls_enabled, and false gives new_protocol, new_port and new_tls_enabled, so
     * old and new values can share one map. A null portId or a missing row leaves the map
     * unchanged, and any exception is logged and swallowed.
     */
    public void getProtocolDetails(Long portId, HashMap<String, Object> paramsMap, Boolean isOldData){
        try{
            if(portId != null){
                // The lookup filters the MailPortDetails data object on PORTID, so at most the row
                // for this id is read.
                DataObject mailPortDetails = MailUtilities.getInstance().getMailPortDetails().getDataObject("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portId, 0));
                if(!mailPortDetails.isEmpty()){
                    String prefix = isOldData ? "old" : "new";
                    Row mailPortRow = mailPortDetails.getRow("MailPortDetails");
                    paramsMap.put(prefix + "_protocol", (String) mailPortRow.getString("EMAILTYPE"));
                    paramsMap.put(prefix + "_port", (Long) mailPortRow.getLong("PORT"));
                    paramsMap.put(prefix + "_tls_enabled", (Boolean) mailPortRow.getBoolean("TLSENABLED"));
                }
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE, "Failed to get protocol details", ex);
        }
    }

    /**
     * To obtain the default port app based on protocol
     * @param protocol
     * @param authType 
     * @return
     * @throws Exception
     */
    public Long getPort(String protocol, MailAuthType authType, String mailOption) throws  Exception{
        logger.log(Level.FINE, "Getting port details for protocol : {0}", protocol);
        // Uses the same protocol and auth-type criteria as getTLS. It returns the PORT of the
        // first matching row, or null when no row matches.
        Criteria cri = getCriteiraForPortDetails(protocol, authType, mailOption);
        DataObject editPortDetDO = getMailPortDetails().getDataObject("MailPortDetails", cri);
        logger.log(Level.FINE, "The port details is {0}", editPortDetDO);

        Long port = null;
        if (!editPortDetDO.isEmpty()) {
            port = (Long) editPortDetDO.getFirstValue("MailPortDetails", "PORT");
        }
        logger.log(Level.FINE, "The port is {0}", port);
        return port;
    }

    /**
     * Returns the TLSENABLED flag of the first matching row, or null when nothing matches. A null
     * result is different from false, so callers must handle both.
     */
    public Boolean getTLS(String protocol, MailAuthType authType, String mailOption) throws  Exception{
        logger.log(Level.FINE, "Getting tls details for protocol : {0}", protocol);
        Criteria cri = getCriteiraForPortDetails(protocol, authType, mailOption);
        DataObject editTLSDetDO = getMailPortDetails().getDataObject("MailPortDetails", cri);
        logger.log(Level.FINE, "The tls details is {0}", editTLSDetDO);

        Boolean tls = null;
        if (!editTLSDetDO.isEmpty()) {
            tls = (Boolean) editTLSDetDO.getFirstValue("MailPortDetails", "TLSENABLED");
        }
        logger.log(Level.FINE, "The tls is {0}", tls);
        return tls;
    }

    /**
     *
     * @param protocol
     * @param authType
     * @param mailOption
     * @return
     * @throws Exception
     */
    protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, String mailOption) throws Exception {
        logger.log(Level.FINE, "Getting criteria for protocol : {0}", protocol);
        // EMAILTYPE is matched against the protocol string as given, and AUTHTYPEID against the id
        // that MailAuthType.getId returns for authType. The two conditions are joined with AND, so
        // a row must fit both.
        Criteria protocolCriteria = new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, 0);
        Criteria authTypeCriteria = new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"),
                MailAuthType.getId(authType),
                0);
        
        return protocolCriteria.and(authTypeCriteria);
    }

    /**
     * To obtain the details of port table
     * @param portID
     * @return
     * @throws Exception
     */
    public DataObject getPortDetails(Long portID) throws  Exception{
        logger.log(Level.FINE, "Getting port details for portID : {0}", portID);
        // The result can be an empty data object when no row has this PORTID; it is returned as
        // is, without a null or empty check.
        Criteria portCriteria=new Criteria(Column.getColumn("MailPortDetails","PORTID"), portID,0);
        DataObject portDetDO = getMailPortDetails().getDataObject("MailPortDetails",portCriteria);
        logger.log(Level.FINE, "The port details is {0}", portDetDO);
        return portDetDO;    
    }

}
