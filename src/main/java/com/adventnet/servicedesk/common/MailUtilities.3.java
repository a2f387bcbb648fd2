/*
 * Works out which mail server type (javamail, ews or graph) is enabled for incoming and outgoing
 * mail, and reads the server rows, aliases and shared mail properties behind it. Most reads check
 * a cache first, then query and cache the result against the tables it depends on. getFromCache
 * and addToCache send ESM operations to a common cache under an "ESM_" prefix and everything else
 * to CacheUtil, while ESM status also chooses the null or not-null criteria used in queries.
 * checkIfSystemMailId combines the selected servers with their aliases to decide whether an
 * address belongs to the system. setCommonMailProperties writes form values back, then passes the
 * old row to debug scheduling and records the old and new objects in config history.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    /**
     * Tables taken together as one slice around a single OutgoingMailServer row, so a javamail
     * server comes back with its aliases, SMTP auth login and password rows.
     */
    private static final List<String> OUTGOINGTABLENAMES = Arrays.asList("OutgoingMailServer", "OutgoingMailAliases", "SMTPAuthLoginInfo", "PasswordInfo");

    /**
     * Returns false for a null or empty address; otherwise true when the address matches an
     * incoming alias or an address of the selected outgoing server type.
     */
    public boolean checkIfSystemMailId(String emailid) throws Exception {
        boolean systemId = false;
        if (emailid != null && !"".equals(emailid)) {
            String outgoingMailServer;
            try {
                // A failure in either selection lookup is logged and rethrown as a
                // ServiceDeskException carrying error code 18009.
                MailUtilities.getInstance().getSelectedIncomingServer();
                outgoingMailServer = MailUtilities.getInstance().getSelectedOutgoingServer();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while fetching current mailserver");
                ServiceDeskException sde = new ServiceDeskException("Exception while trying to fetch current mail server.", e);
                sde.setErrorCode(18009);
                throw sde;
            }
            Criteria crit = null;
            String incoming = MailUtilities.getInstance().getIncomingMailAliases();
            // The incoming aliases come back as one lowercased comma-joined string, so this is a
            // substring test on the lowercased address, whichever incoming server type is
            // selected.
            if (incoming != null && !incoming.isEmpty() && incoming.contains(emailid.toLowerCase())) {
                return true;
            }
            // Only the selected outgoing type is consulted, and an unmatched type or a null
            // selection leaves systemId false.
            if ("javamail".equalsIgnoreCase(outgoingMailServer)) {
                DataObject outgoing = getOutgoingMailAliases();
                if (outgoing != null && !outgoing.isEmpty()) {
                    // Looks up the address in FROMEMAILID of the cached OutgoingMailAliases rows
                    // that belong to the enabled javamail server.
                    crit = new Criteria(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"), emailid, 2, false);
                    Row row = outgoing.getRow("OutgoingMailAliases", crit);
                    if (row != null) {
                        return true;
                    }
                }
            } else if ("ews".equalsIgnoreCase(outgoingMailServer)) {
                crit = new Criteria(Column.getColumn("OutgoingEWSServer", "FROMEMAILID"), emailid, 2, false);
                DataObject ewsDO = MailUtilities.getInstance().getEnabledOutgoingEWSMailServer();
                Row outgoingRow = ewsDO.getRow("OutgoingEWSServer", crit);
                if (outgoingRow != null) {
                    return true;
                }
            } else if ("graph".equalsIgnoreCase(outgoingMailServer)) {
                Row outgoingGraphRow = getGraphServerRow(false);
                // For graph, the single server EMAILID is compared after lowercasing and trimming,
                // and equalsIgnoreCase also ignores case on the caller's address.
                if (outgoingGraphRow != null && emailid.equalsIgnoreCase(outgoingGraphRow.getString("EMAILID").toLowerCase().trim())) {
                    return true;
                }
            }
            return systemId;
        }
        return false;
    }

    /**
     * Cached under OUTGOING_EWS_SERVER and tied to OutgoingEWSServer, so the query runs only on a
     * cache miss; the result holds every row the ESM criteria allow, enabled or not.
     */
    public DataObject getOutgoingEWSMailServer() throws Exception {
        List<String> tableNames = Arrays.asList("OutgoingEWSServer");
        DataObject mailDO = (DataObject) getFromCache("OUTGOING_EWS_SERVER", tableNames);
        if (mailDO == null) {
            SelectQuery sql = getOutgoingEWSMailServerQuery();
            mailDO = DataAccessUtil.getInstance().get(sql);
            addToCache("OUTGOING_EWS_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }

    protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
        sql.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
        // ESM operations read rows that pass applyNullCriteria, and other operations rows that
        // pass applyNotNullCriteria, keeping the two sets of configuration apart.
        Criteria cri = isESMOperation() ? applyNullCriteria("OutgoingEWSServer") : applyNotNullCriteria("OutgoingEWSServer");
        sql.setCriteria(cri);
        return sql;
    }

    /**
     * Gives an empty result when no javamail outgoing server is enabled, because
     * getEnabledOutgoingJavaMailServer then returns a new WritableDataObject.
     */
    public DataObject getOutgoingMailAliases() throws Exception {
        return getEnabledOutgoingJavaMailServer().getDataObject("OutgoingMailAliases", null);
    }
    /**
     * Joins the aliases of the selected incoming server into one lowercased string, or returns
     * null when no type is selected or no enabled row exists.
     */
    public String getIncomingMailAliases() throws Exception {
        String selectedServer = getSelectedIncomingServer();
        String mailaliases = null;
        if ("javamail".equalsIgnoreCase(selectedServer)) {
            // Uses CacheUtil directly rather than getFromCache, so this entry never takes the ESM
            // prefix.
            DataObject dobj = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_ALIASES");
            if (dobj == null) {
                dobj = DataAccessUtil.getInstance().get(Arrays.asList("IncomingMailServer", "IncomingMailAliases"), getIsEnabledCriteria("IncomingMailServer"));
                CacheUtil.addToCache("INCOMING_MAIL_ALIASES", dobj, Arrays.asList("IncomingMailServer", "IncomingMailAliases"));
            }
            if (dobj != null && !dobj.isEmpty()) {
                Iterator rowIterator = dobj.getRows("IncomingMailAliases");
                StringBuilder sb = new StringBuilder();
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    sb.append(",").append(row.getString("EMAILID"));
                }
                mailaliases = sb.substring(1).toLowerCase();
            }
        } else if ("ews".equalsIgnoreCase(selectedServer)) { // NO I18N
            
            // EWS has a single address per server, so the first EMAILID of the enabled rows is
            // used rather than a list.
            DataObject dobj = getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", getIsEnabledCriteria("IncomingEWSServer"));
            if (dobj != null && !dobj.isEmpty()) {
                mailaliases = ((String) dobj.getFirstValue("IncomingEWSServer", "EMAILID")).toLowerCase();
            }
        }else if ("graph".equalsIgnoreCase(selectedServer)) {
            Row graphRow =getGraphServerRow(true);
            return graphRow==null?null:graphRow.getString("EMAILID").toLowerCase().trim(); //No i18n
        }
        return mailaliases;
    }

    /**
     * Builds one map from the CommonMailProperties row and caches it; the map keys differ from the
     * column names, e.g. MAILFETCHINTERVAL is stored as "fetchinterval", so callers must use these
     * keys.
     */
    public HashMap<String, Object> getCommonMailProperties() throws Exception {
        boolean esmOperation = isESMOperation();
        List<String> tableNames = Arrays.asList("CommonMailProperties");
        HashMap<String, Object> propsMap = (HashMap) getFromCache("COMMONMAILPROPERTIES", tableNames);
        if (propsMap == null) {
            propsMap = new HashMap<>();
            Criteria cri = esmOperation ? applyNullCriteria("CommonMailProperties") : applyNotNullCriteria("CommonMailProperties");
            DataObject propsDO = ResourcesUtil.getInstance().get("CommonMailProperties", cri);
            Row row = propsDO.getRow("CommonMailProperties", (Criteria) null);
            propsMap.put("fetchinterval", row.get("MAILFETCHINTERVAL")); // No I18N
            propsMap.put("mailbox", row.get("MAILBOX")); // No I18N
            propsMap.put("disablenewrequest", row.get("DISABLENEWREQUEST")); // No I18N
            propsMap.put("exceptionlist", row.get("EXCEPTIONLIST")); // No I18N
            propsMap.put("maildebug", row.get("MAILDEBUG")); // No I18N
            propsMap.put("MAIL_DEBUG_PERIOD_DAYS", row.get("MAIL_DEBUG_PERIOD_DAYS")); // No I18N
            propsMap.put("ERRORFOLDERENABLED", row.get("ERROR_FOLDER_ENABLED")); //No i18N
            propsMap.put("ERRORFOLDERNAME", row.get("ERROR_FOLDER_NAME")); //No i18N
            propsMap.put("ERRORFOLDERIDENTIFIER", row.get("ERROR_FOLDER_IDENTIFIER"));
            propsMap.put("ERRORMAILSTHRESHOLD", row.get("ERROR_MAILS_THRESHOLD")); //No i18N
            propsMap.put("ERRORMAILNOTIFICATIONENABLED", row.get("ERROR_MAIL_NOTIFICATION_ENABLED"));
            addToCache("COMMONMAILPROPERTIES", propsMap, tableNames);
        }
        return propsMap;
    }
    
    /**
     * ESM callers read "ESM_" + cacheName from the common cache, so an ESM entry and the
     * same-named non-ESM entry never overwrite each other.
     */
    public Object getFromCache(String cacheName, List<String> tableNames) {
        if (isESMOperation()) {
            return ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("ESM_" + cacheName, tableNames, false);
        }
        return CacheUtil.getFromCache(cacheName);
    }
    
    public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
        // The write side mirrors getFromCache, so a value cached here must be read back through
        // getFromCache to be found under the same prefixed name.
        if (isESMOperation()) {
            ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("ESM_" + cacheName, toBeCached, tableNames);
        } else {
            CacheUtil.addToCache(cacheName, toBeCached, tableNames);
        }
    }
    
    /**
     * Any cached non-null value counts as using the alternate host; the entry has no tables
     * attached.
     */
    public boolean sendingUsingAlternateHost() {
        String alternatehost = (String) getFromCache("ALTERNATE_MAIL_SERVER", null);
        return alternatehost != null;
    }
    
    public void setSendingUsingAlternateHost(String alternateHost) throws Exception {
        addToCache("ALTERNATE_MAIL_SERVER", alternateHost, null);
    }
    
    /**
     * Returns null for a null or empty key, a key absent from the map, or a failure while loading,
     * which is logged rather than thrown.
     */
    public Object getCommonMailProperty(String propertyKey) {
        if (!isNullOrEmptyString(propertyKey)) {
            try {
                return getCommonMailProperties().get(propertyKey);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting common mail property : {0}", propertyKey);
                logger.log(Level.SEVERE, "Exception trace - ", ex);
            }
        }
        return null;
    }
    
    /**
     * Tries javamail, then ews, then graph and keeps the first with an enabled row; the entry is
     * tied to all three tables.
     */
    public String getSelectedIncomingServer() throws Exception {
        String incomingServer = null;
        ArrayList tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        tableNames.add("IncomingEWSServer");
        tableNames.add("GraphMailServer"); //No i18n
        incomingServer = (String) CacheUtil.getFromCache("SELECTED_INCOMINGSERVER", tableNames, true);
        if (incomingServer == null) {
            if (!getEnabledIncomingJavaMailServer().isEmpty()) {
                incomingServer = "javamail";
            } else if (!getEnabledIncomingEwsMailServer().isEmpty()) {
                incomingServer = "ews";
            } else if (!getEnabledIncomingGraphMailServer().isEmpty()) {
                incomingServer = "graph"; //No i18n
            }
            // With nothing enabled, null is cached; getFromCache then returns null again, so every
            // later call repeats the three lookups.
            CacheUtil.addToCache("SELECTED_INCOMINGSERVER", incomingServer, tableNames);
        }
        return incomingServer;
    }

    /**
     * Rows whose ISENABLED column matches Boolean.TRUE.
     */
    private Criteria getIsEnabledCriteria(String tableName) {
        return new Criteria(Column.getColumn(tableName, "ISENABLED"), Boolean.TRUE, 0);
    }

    public DataObject getEnabledIncomingJavaMailServer() throws Exception {
        DataObject mailDO = getIncomingMailServerDetails();
        return mailDO.getDataObject("IncomingMailServer", getIsEnabledCriteria("IncomingMailServer"));
    }

    public DataObject getEnabledIncomingEwsMailServer() throws Exception {
        DataObject mailDO = getIncomingEWSServerDetails();
        return mailDO.getDataObject("IncomingEWSServer", getIsEnabledCriteria("IncomingEWSServer"));
    }

    public DataObject getEnabledIncomingGraphMailServer() throws Exception {
        DataObject mailDO = getIncomingGraphMailServer(false);
        return mailDO.getDataObject("GraphMailServer", getIsEnabledCriteria("GraphMailServer")); //No i18n
    }

    /**
     * Same preference order as the incoming selection, but cached through getFromCache, so ESM
     * operations keep their own selection.
     */
    public String getSelectedOutgoingServer() throws Exception {
        List<String> tableNames = Arrays.asList("OutgoingMailServer", "OutgoingEWSServer","GraphMailServer"); //No i18n
        String outgoingServer = (String) getFromCache("SELECTED_OUTGOINGSERVER", tableNames);
        if (outgoingServer == null) {
            // The enabled javamail lookup returns a new WritableDataObject when no row is enabled,
            // so testing for the OutgoingMailServer table separates a real server from that
            // placeholder.
            if (getEnabledOutgoingJavaMailServer().containsTable("OutgoingMailServer")) {
                outgoingServer = "javamail";
            } else if (!getEnabledOutgoingEWSMailServer().isEmpty()) {
                outgoingServer = "ews";
            } else if (!getEnabledOutgoingGraphMailServer().isEmpty()) {
                outgoingServer = "graph"; //No i18n
            }
            addToCache("SELECTED_OUTGOINGSERVER", outgoingServer, tableNames);
        }
        return outgoingServer;
    }

    /**
     * Takes the first enabled OutgoingMailServer row and returns it with its related rows from
     * OUTGOINGTABLENAMES.
     */
    public DataObject getEnabledOutgoingJavaMailServer() throws Exception {
        DataObject mailDO = getOutgoingJavaMailServer();
        Row mailRow = mailDO.getRow("OutgoingMailServer", getIsEnabledCriteria("OutgoingMailServer"));
        if (mailRow != null) {
            return mailDO.getDataObject(OUTGOINGTABLENAMES, mailRow);
        }
        return new WritableDataObject();
    }

    /**
     * A null id gives null, while an id with no matching row gives an empty WritableDataObject, so
     * callers can tell the two apart.
     */
    public DataObject getOutgoingJavaMailServer(Long serverId) throws Exception {
        if (serverId == null) {
            return null;
        }
        DataObject mailDO = getOutgoingJavaMailServer();
        Row mailRow = mailDO.getRow("OutgoingMailServer", new Criteria(Column.getColumn("OutgoingMailServer", "SERVERID"), serverId, 0));
        if (mailRow != null) {
            return mailDO.getDataObject(OUTGOINGTABLENAMES, mailRow);
        }
        return new WritableDataObject();
    }

    public DataObject getEnabledOutgoingEWSMailServer() throws Exception {
        DataObject mailDO = getOutgoingEWSMailServer();
        return mailDO.getDataObject("OutgoingEWSServer", getIsEnabledCriteria("OutgoingEWSServer"));
    }

    public DataObject getOutgoingEWSMailServer(Long serverId) throws Exception {
        if (serverId == null) {
            return null;
        }
        return getOutgoingEWSMailServer().getDataObject("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "ID"), serverId, 0));
    }

    public DataObject getEnabledOutgoingGraphMailServer() throws Exception {
        DataObject mailDO = getOutgoingGraphMailServer(); //No i18n
        return mailDO.getDataObject("GraphMailServer", getIsEnabledCriteria("GraphMailServer"));  //No i18n
    }

    public DataObject getOutgoingGraphMailServer(Long serverId) throws Exception {
        logger.log(Level.INFO,"Printing getOutgoingGraphMailServer");
        if (serverId == null) {
            return null;
        }
        return getOutgoingGraphMailServer().getDataObject("GraphMailServer", new Criteria(Column.getColumn("GraphMailServer", "ID"), serverId, 0)); //No i18n
    }

    /**
     * Unlike the other per-id lookups, this one queries IncomingMailServer and its aliases
     * directly each time, with no cache.
     */
    public DataObject getIncomingJavaMailServer(Long serverId) throws Exception {
        if (serverId == null) {
            return null;
        }
        List<String> tables = Arrays.asList("IncomingMailServer", "IncomingMailAliases");
        Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), serverId, 0);
        return DataAccessUtil.getInstance().get(tables, serverIdCriteria);
    }

    public DataObject getIncomingEWSMailServer(Long serverId) throws Exception {
        if (serverId == null) {
            return null;
        }
        return getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", new Criteria(Column.getColumn("IncomingEWSServer", "ID"), serverId, 0));
    }

    /**
     * The update runs only when a CommonMailProperties row exists; otherwise the call just logs
     * and returns.
     */
    public void setCommonMailProperties(EMailDefForm mailForm) throws Exception {
        Criteria cri = null;
        // In the ESM directory the properties row is read without a portal criteria.
        if (!MDHThreadLocal.isESMDirectory()) {
            cri = isESMOperation() ? applyNullCriteria("CommonMailProperties") : applyNotNullCriteria("CommonMailProperties");
        }
        DataObject dobj = DataAccessUtil.getInstance().get("CommonMailProperties", cri);
        if(!dobj.isEmpty()){
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("module", "common_mail_property");
        paramsMap.put("operation", "edit");
        // The copy is taken before any row is changed, so debug scheduling and history receive the
        // previous values.
        DataObject oldDO = (DataObject) dobj.clone();
        Boolean enableDebugStatus = Boolean.valueOf(mailForm.getEnableDebug());
        // When debug is being turned off, the stored period overwrites whatever the form sent, so
        // the saved period stays as it was.
        if(!enableDebugStatus){
            mailForm.setMailDebugPeriodDays(String.valueOf(oldDO.getRow("CommonMailProperties", (Criteria) null).getLong("MAIL_DEBUG_PERIOD_DAYS"))); // No I18N
        }
        // The period must parse as a long, or Long.valueOf throws before anything is saved.
        Long mailDebugPeriodDays = Long.valueOf(mailForm.getMailDebugPeriodDays());
        // The ESM directory updates only the debug flag and period; fetch interval, new-request
        // and error-folder settings stay as they are.
        if (MDHThreadLocal.isESMDirectory()) {
            Row propRow = dobj.getRow("CommonMailProperties", (Criteria) null);
            propRow.set("MAILDEBUG", enableDebugStatus); // No I18N
            propRow.set("MAIL_DEBUG_PERIOD_DAYS", mailDebugPeriodDays); // No I18N
            dobj.updateRow(propRow);
            ResourcesUtil.getInstance().update(dobj);
            handleEmailDebugScheduleChanges(oldDO.getRow("CommonMailProperties"), mailForm); // No I18N
            populateMailConfigHistory(oldDO, dobj, paramsMap);
        } else {
            // fetchInterval form component
            Long fetchInterval = Long.valueOf(mailForm.getFetchInterval());

        // disableNewReq form component
        Boolean disableNewRequest = Boolean.valueOf(mailForm.getDisableNewRequest());

        // Fetch interval and the error threshold are parsed even when the error folder will be
        // off, so both must be numeric in the form.
        String exceptionList = mailForm.getExceptionList();
        
            //Overwrite the value of error option to false, when selected server is pop3/pop3s.
            String mailType = mailForm.getIncomingMailOption();
            Boolean errorFolderOption = Boolean.TRUE;
            if ("javamail".equals(mailType)) {
                // With basic auth the protocol comes from the incoming email type, otherwise from
                // the OAuth protocol field.
                String protocol = "basic".equalsIgnoreCase(mailForm.getIncAuthType()) ? mailForm.getIncomingEmailType() : mailForm.getIncJavaOauthProto();
                // pop3 and pop3s, in any case, switch the error folder off; ews and graph keep it
                // on.
                if ("pop3".equalsIgnoreCase(protocol) || "pop3s".equalsIgnoreCase(protocol)) {
                logger.log(Level.INFO, "Setting errorFolderOption to false because the selected protocol is {0}", protocol);
                    errorFolderOption = Boolean.FALSE;
                }
            }
            String errorFolderName = mailForm.getErrorFolderName();
            Long errorFolderThreshold = Long.valueOf(mailForm.getErrorFolderThreshold());
            Boolean errorMailNotification = Boolean.valueOf(mailForm.getErrorNotification());
            logger.log(Level.FINE, "fetchInterval form component is {0} ", fetchInterval);
            logger.log(Level.FINE, "disableNewRequest form component is {0} ", disableNewRequest);
            logger.log(Level.FINE, "enableDebug form component is {0} ", enableDebugStatus);
            logger.log(Level.FINE, "exceptionList form component is {0} ", exceptionList);
            logger.log(Level.FINE, "errorFolderOption is {0} ", errorFolderOption);
            logger.log(Level.FINE, "errorFolderName is {0} ", errorFolderName);
            logger.log(Level.FINE, "stop mail fetching after {0} mails", errorFolderThreshold);
            logger.log(Level.FINE, "errorMail Notification {0} ", errorMailNotification);
            Row propRow = dobj.getRow("CommonMailProperties", (Criteria) null);

            propRow.set("MAILDEBUG", enableDebugStatus); // No I18N
            propRow.set("MAIL_DEBUG_PERIOD_DAYS", mailDebugPeriodDays); // No I18N
            
            propRow.set("MAILFETCHINTERVAL", fetchInterval); // No I18N
            propRow.set("DISABLENEWREQUEST", disableNewRequest); // No I18N
            propRow.set("EXCEPTIONLIST", exceptionList); // No I18N
            
            propRow.set("ERROR_FOLDER_ENABLED", errorFolderOption); //No i18n
            if (errorFolderOption) {
                // An enabled folder with no name is saved as disabled, and the stored folder name,
                // threshold and notification settings stay unchanged.
                if (isNullOrEmptyString(errorFolderName)) {
                    logger.log(Level.INFO, "Error folder name :: {0} is null or empty. Hence, the error folder option is not saved", errorFolderName);
                    propRow.set("ERROR_FOLDER_ENABLED", false);
                } else {
            propRow.set("ERROR_FOLDER_NAME", errorFolderName); //No i18n
                    //Setting threshold between 1 and 1000.
                    Long temp = Math.min(Math.max(1l, errorFolderThreshold), 1000l);
                    // The threshold is clamped to 1..1000: 0 becomes 1, 5000 becomes 1000 and 50
                    // stays 50, with a log line only when the value changed.
                    if (!temp.equals(errorFolderThreshold)) {
                        logger.log(Level.INFO, "errorFolderThreshold value ( {0} ) does not fall between 1 and {1}. So, setting the value as {1}", new Object[] { errorFolderThreshold, temp});
                    }
                    errorFolderThreshold = temp;
            propRow.set("ERROR_MAILS_THRESHOLD", errorFolderThreshold); //No i18n
            propRow.set("ERROR_MAIL_NOTIFICATION_ENABLED", errorMailNotification); //No i18n
                    // Each save with a folder name clears the stored folder identifier.
                    propRow.set("ERROR_FOLDER_IDENTIFIER", null); //No i18n
        }
            }
            // The row is written first, then debug scheduling gets the old row, then history
            // records the old and new objects.
            dobj.updateRow(propRow);
        ResourcesUtil.getInstance().update(dobj);
            handleEmailDebugScheduleChanges(oldDO.getRow("CommonMailProperties"), mailForm); // No I18N
        populateMailConfigHistory(oldDO, dobj, paramsMap);
    }
    }
        else{
        	// An empty result means no properties row matched the criteria, so nothing is written
        	// and no history entry is made.
        	logger.log(Level.INFO, "CommonMailProperties row is empty. Hence, not updating the commonMailProperties");
        }
    }
}
