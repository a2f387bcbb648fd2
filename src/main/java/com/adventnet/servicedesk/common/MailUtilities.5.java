package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    public void addHistoryForMailSchedule(String operation, boolean isStart, String stopReason, Long scheduleId) {
        HashMap<String, Object> paramsMap = new HashMap();
        paramsMap.put("operation", operation);
        paramsMap.put("module", "mail_schedule");
        paramsMap.put("entityId", scheduleId);
        paramsMap.put("is_start", isStart);
        paramsMap.put("stop_reason", stopReason);
        populateMailConfigHistory(null, null, paramsMap);
    }

    public DataObject getMailFetchingScheduleDO() throws Exception {
        ArrayList<String> tableList = new ArrayList();
        tableList.add("Schedule");
        tableList.add("Scheduled_Task");
        tableList.add("Periodic");
        tableList.add("Task_Input");
        Criteria c = new Criteria(new Column("Schedule", "SCHEDULE_NAME"), getMailFetchingScheduleName(), 0);
        return DataAccessUtil.getInstance().get(tableList, c);
    }

    public static List<String> getOauthPropNames(String prefix) {
        List<String> protoKeys = new ArrayList();
        switch (prefix) {
            case "incJavaOauth":
                protoKeys.addAll(Arrays.asList("Host", "Username", "Email", "Proto", "Port", "Tls", "ProxyEnabled", "PrimaryEmail"));
                break;
            case "incEwsOauth":
                protoKeys.addAll(Arrays.asList("ConnectUrl", "Username", "Email", "ProxyEnabled", "PrimaryEmail"));
                break;
            case "outJavaOauth":
                protoKeys.addAll(Arrays.asList("Host", "AltHost", "SenderName", "Email", "Username", "Proto", "Port", "Tls", "ProxyEnabled"));
                break;
            case "outEwsOauth":
                protoKeys.addAll(Arrays.asList("ConnectUrl", "Username", "SenderName", "Email", "ProxyEnabled"));
                break;
            default:
                break;
        }
        protoKeys.addAll(Arrays.asList("ClientId", "ClientSecret", "AuthUrl", "TokenUrl", "Scope", "GrantType"));
        return protoKeys;
    }

    public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix) {
        Properties props = new Properties();
        for (String suffix : getOauthPropNames(prefix)) {
            String propName = prefix + suffix;
            if (request.getParameter(propName) != null) {
                props.setProperty(propName, request.getParameter(propName));
            }
        }
        if ("true".equalsIgnoreCase(request.getParameter("changeClientSecret"))) {
            props.setProperty("changeClientSecret", "true");
        }
        return props;
    }

    public static Row getRowByAuthType(DataObject dataObject, String tableName, String colName, MailAuthType authType) throws Exception {
        if (dataObject.containsTable(tableName)) {
            Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, colName), MailAuthType.getId(authType), 0);
            return dataObject.getRow(tableName, authTypeCriteria);
        }
        return null;
    }

    public static void setSuccessAlert(HttpServletRequest request, String successMessage) throws Exception {
        setAlert(request, "success", successMessage);
    }

    /**
     * Sets a failure alert with the message mapped to the error code, or else the
     * default message with the error text and the contact support note.
     * @param request the request
     * @param errorCode Error code
     * @param errorMessages Properties object containing error messages for different error codes
     * @param defaultMessage Default error message
     */
    public void setFailureAlert(HttpServletRequest request, int errorCode, Properties errorMessages, String defaultMessage) throws Exception {
        String myCode = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
        String errorMsg = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
        for (String code : errorMessages.stringPropertyNames()) {
            if (myCode.equals(code)) {
                setFailureAlert(request, errorMessages.getProperty(code));
                logger.log(Level.SEVERE, "{0} : {1}", new Object[]{errorMessages.getProperty(code), errorMsg});
                return;
            }
        }
        defaultMessage = defaultMessage + " : " + errorMsg;
        setFailureAlert(request, defaultMessage, true);
    }

    /**
     * See {@link #setFailureAlert(HttpServletRequest, String, boolean)}; contact support is not appended.
     */
    public static void setFailureAlert(HttpServletRequest request, String failureMessage) throws Exception {
        setFailureAlert(request, failureMessage, false);
    }

    /**
     * Sets a failure alert on the request.
     * @param message Subject of the message
     * @param contactSupport Whether to append the contact support message or not
     */
    public static void setFailureAlert(HttpServletRequest request, String message, boolean contactSupport) throws Exception {
        if (contactSupport) {
            message += "<br><br>" + new SDResourceBundle(request).getString("sdp.error");
        }
        setAlert(request, "failure", message);
    }

    public static void setInfoAlert(HttpServletRequest request, String message) throws Exception {
        setAlert(request, "info", message);
    }

    public static void setWarningAlert(HttpServletRequest request, String warnMessage) throws Exception {
        setAlert(request, "warning", warnMessage);
    }

    public static void setAlert(HttpServletRequest request, String type, String message) throws Exception {
        setAlert(request, new JSONObject().put("type", type).put("message", message));
    }

    public static void setAlert(HttpServletRequest request, JSONObject jsonObject) throws Exception {
        String message = jsonObject.getString("message");
        message = XSSEncoder.getInstance().encodeJS(message.replace("\n","<br>"));
        jsonObject.put("message",message);
        request.setAttribute("AlertMessage", jsonObject);
    }

    public Integer getErrorIdForProxyException(Exception ex, String mailServerType) {
        if ("ews".equals(mailServerType)) {
            String rootCause = getRootException(ex).toString();
            if (rootCause.contains("(407)Proxy Authentication Required")) {
                return 306;
            } else if (rootCause.contains("java.net.ConnectException")) {
                return 307;
            }
            return getEWSErrorIdForException(ex);
        } else if (ex.getCause() != null && ex.getCause().toString().contains("Proxy Authentication Required")) {
            return -36;
        } else if (ex.toString().contains("Using web proxy")) {
            return -37;
        }
        return -35;
    }

    public String getInstanceIdHeaderValue() {
        String licenseid = null;
        try {
            licenseid = String.valueOf(((HashMap) CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
        } catch (NullPointerException npe) {
            logger.log(Level.INFO, "Going to add PRODUCTLICENSE_INFO cache");
            LicenseExpire.getInstance().getLicenseInfo();
            licenseid = String.valueOf(((HashMap) CacheUtil.getFromCache("PRODUCTLICENSE_INFO")).get("LICENSEID"));
        }
        if ("".equals(licenseid)) {
            if (Wield.getInstance().getUserType().equals("F")) {//No I18N
                licenseid = "free";//No I18N
            } else {
                licenseid = "trial";//No I18N
            }
        }
        if (isNullOrEmptyString(licenseid)) {
            return "null";//No I18N
        }
        return licenseid;
    }

    public JSONObject getOutgoingEmailAddress() throws Exception {
        JSONObject resultJSON = new JSONObject();
        DataObject mailDO;
        String mailserver = getSelectedOutgoingServer();
        if ("ews".equals(mailserver)) {
            mailDO = getEnabledOutgoingEWSMailServer();
            if (mailDO != null && !mailDO.isEmpty()) {
                JSONObject innerJSON = new JSONObject();
                String senderName = (String) mailDO.getFirstValue("OutgoingEWSServer", "SENDERNAME");
                innerJSON.put("name", senderName == null ? JSONObject.NULL : senderName);//No I18N
                innerJSON.put("email", (Object) mailDO.getFirstValue("OutgoingEWSServer", "FROMEMAILID"));//No I18N
                resultJSON.put("outgoing_address", innerJSON);//No I18N
                return resultJSON;
            }
        } else if ("javamail".equals(mailserver)) {
            mailDO = getEnabledOutgoingJavaMailServer();
            if (mailDO.containsTable("OutgoingMailAliases")) {
                DataObject aliasesDO = mailDO.getDataObject("OutgoingMailAliases", null);
                if (aliasesDO != null && !aliasesDO.isEmpty()) {
                    JSONObject innerJSON = new JSONObject();
                    String senderName = (String) aliasesDO.getFirstValue("OutgoingMailAliases", "SENDERNAME");
                    innerJSON.put("name", senderName == null ? JSONObject.NULL : senderName);//No I18N
                    innerJSON.put("email", (Object) aliasesDO.getFirstValue("OutgoingMailAliases", "FROMEMAILID"));//No I18N
                    resultJSON.put("outgoing_address", innerJSON);//No I18N
                    return resultJSON;
                }
            }
        } else if ("graph".equals(mailserver)) {
            mailDO = getEnabledOutgoingGraphMailServer();
            if (!mailDO.isEmpty()) {
                JSONObject innerJSON = new JSONObject();
                innerJSON.put("email", (Object) mailDO.getFirstValue("GraphMailServer", "EMAILID"));//No I18N
                resultJSON.put("outgoing_address", innerJSON);//No I18N
                return resultJSON;
            }
        }
        return resultJSON;
    }

    /**
     * @param dataObject DO holding the rows of the mail server table
     * @param tableName Table to get rows from
     * @param authTypeColName Column name of FK to auth type
     * @param authType Auth type of row to be retrieved
     * @return Row with authtype
     * @throws Exception NullPointerException if row not found
     */
    private static Row getRowForAuthType(DataObject dataObject, String tableName, String authTypeColName, MailAuthType authType) throws Exception {
        Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, authTypeColName), MailAuthType.getId(authType), 0);
        Row row = dataObject.getDataObject(tableName, authTypeCriteria).getRow(tableName);
        if (row == null) {
            throw new NullPointerException("No row found in " + tableName + " for authType: " + authType.getValue());
        }
        return row;
    }

    /**
     * Returns the mail server row for the given direction, mail type and auth type,
     * or null for an unknown mail type.
     */
    public static Row getMailServerRow(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
        Row row = null;
        if (isIncoming) {
            if ("javamail".equalsIgnoreCase(mailType)) {
                row = getRowForAuthType(MailUtilities.getInstance().getIncomingMailServerDetails(), "IncomingMailServer", "AUTHTYPEID",authType);
            } else if ("ews".equalsIgnoreCase(mailType)) {
                row = getRowForAuthType(MailUtilities.getInstance().getIncomingEWSServerDetails(), "IncomingEWSServer", "AUTHTYPEID",authType);
            } else if ("graph".equalsIgnoreCase(mailType)) {//No I18n
                row = getGraphServerRow(true);
            }
        } else {
            if ("javamail".equalsIgnoreCase(mailType)) {
                row = getRowForAuthType(MailUtilities.getInstance().getOutgoingJavaMailServer(), "OutgoingMailServer", "AUTHTYPEID",authType);
            } else if ("ews".equalsIgnoreCase(mailType)) {
                row = getRowForAuthType(MailUtilities.getInstance().getOutgoingEWSMailServer(), "OutgoingEWSServer", "AUTHTYPEID",authType);
            } else if ("graph".equalsIgnoreCase(mailType)) {//No I18n
                row = getGraphServerRow(false);
            }
        }
        return row;
    }

    /**
     *
     * @param clone Whether to clone the fetched data for safe manipulation.
     */
    public static DataObject getIncomingGraphMailServer(boolean clone) throws Exception {
        DataObject graphDetails = (DataObject) CacheUtil.getFromCache("INCOMING_GRAPH_SERVER");//No I18n
        if (graphDetails == null) {
            graphDetails = DataAccessUtil.getInstance().get("GraphMailServer", new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), true, 0));//No I18n
            CacheUtil.addToCache("INCOMING_GRAPH_SERVER", graphDetails, Collections.singletonList("GraphMailServer"));//No I18n
        }
        return clone ? (DataObject) graphDetails.clone() : graphDetails;
    }

    public static DataObject getOutgoingGraphMailServer() throws Exception {
        List<String> tableNames = Arrays.asList("GraphMailServer");//NO I18N
        DataObject graphDetails = (DataObject) getInstance().getFromCache("OUTGOING_GRAPH_SERVER", tableNames);
        if (graphDetails == null) {
            SelectQuery sql = getInstance().getOutgoingGraphMailServerQuery();
            graphDetails = DataAccessUtil.getInstance().get(sql);
            getInstance().addToCache("OUTGOING_GRAPH_SERVER", graphDetails, tableNames);
        }
        return graphDetails;
    }

    protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sql.addSelectColumn(Column.getColumn("GraphMailServer", "*"));
        Criteria cri = new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), false, 0);//NO I18N
        cri = cri.and(isESMOperation() ? getInstance().applyNullCriteria("GraphMailServer") : getInstance().applyNotNullCriteria("GraphMailServer"));
        sql.setCriteria(cri);
        return sql;
    }

    public static Row getGraphServerRow(boolean isIncoming) throws Exception {
        DataObject graphDetails = isIncoming ? getIncomingGraphMailServer(false) : getOutgoingGraphMailServer();
        if (graphDetails.isEmpty()) {
            throw new NullPointerException("No " + ((isIncoming) ? "incoming" : "outgoing") + " graph server details found");
        }
        return graphDetails.getRow("GraphMailServer");
    }

    public static boolean isProxyEnabled(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
        Row mailServerRow = getMailServerRow(isIncoming, mailType, authType);
        String columnName = null;
        if (isIncoming) {
            if ("javamail".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("ews".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("graph".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            }
        } else {
            if ("javamail".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("ews".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            } else if ("graph".equalsIgnoreCase(mailType)) {
                columnName = "PROXYID";
            }
        }
        return columnName != null && mailServerRow.get(columnName) != null;
    }

    public static Proxy getProxy(boolean isIncoming, String mailType, MailAuthType authType) throws Exception {
        if (!isProxyEnabled(isIncoming, mailType, authType)) {
            logger.log(Level.INFO, "Proxy not enabled for {0}. isIncoming: {1}", new Object[]{mailType, isIncoming});
            return null;
        }
        HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
        if (!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty()) {
            logger.log(Level.INFO, "Setting username and password for proxy");
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(proxyMap.get("proxyUsername"), proxyMap.get("proxyPassword").toCharArray());
                }
            });
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
    }

    public boolean isSystemErrorNotificationConfigured() {
        logger.log(Level.INFO, "Inside isSystemErrorNotificationConfigured");
        try {
            return "on".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError", "SystemErrorNotification"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking system error notification configuration so going to return false", ex);
            return false;
        }
    }

    public DataObject getMailConfigCache() throws Exception {
        List<String> tableNames = new ArrayList(Collections.singletonList("MAILCONFIG"));
        DataObject mailConfigDO = (DataObject) getFromCache("MAIL_CONFIG_DO", tableNames);
        if (mailConfigDO == null) {
            mailConfigDO = DataAccessUtil.getInstance().get("MAILCONFIG", (Criteria)null);
            mailConfigDO = mailConfigDO.getDataObject("MAILCONFIG", isESMOperation() ? applyNullCriteria("MAILCONFIG") : applyNotNullCriteria("MAILCONFIG"));
            addToCache("MAIL_CONFIG_DO", mailConfigDO, tableNames);//NO I18N
        }
        return mailConfigDO;
    }

    public String getMailConfigValue(String category, String parameter) {
        try {
            return getMailConfigRow(category, parameter).getString("PARAMVALUE");
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting mail config value", ex);
            return null;
        }
    }

    public String getApplicationSpecificMailConfigValue(String category, String parameter) {
        try {
            SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
            DataObject mailConfigDO = (DataObject) (cacheRepository.getFromCommonCache("APP_SPECIFIC_MAIL_CONFIG", Arrays.asList("MAILCONFIG"), false));//NO I18N
            if (mailConfigDO == null) {
                SelectQuery sq = new SelectQueryImpl(Table.getTable("MAILCONFIG"));//NO I18N
                sq.addSelectColumn(Column.getColumn("MAILCONFIG", "MAILCONFIGID"));//NO I18N
                sq.addSelectColumn(Column.getColumn("MAILCONFIG", "CATEGORY"));//NO I18N
                sq.addSelectColumn(Column.getColumn("MAILCONFIG", "PARAMETER"));//NO I18N
                sq.addSelectColumn(Column.getColumn("MAILCONFIG", "PARAMVALUE"));//NO I18N
                Criteria nullCri = applyNullCriteria("MAILCONFIG");//NO I18N
                sq.setCriteria(nullCri);
                mailConfigDO = DataAccessUtil.getInstance().get(sq);
                cacheRepository.addToCommonCache("APP_SPECIFIC_MAIL_CONFIG", mailConfigDO, Arrays.asList("MAILCONFIG"));//NO I18N
            }
            Criteria c = null;
            if (!isNullOrEmptyString(category)) {
                c = new Criteria(new Column("MAILCONFIG", "CATEGORY"), category, 0, false);//NO I18N
            }
            if (!isNullOrEmptyString(parameter)) {
                Criteria p = new Criteria(new Column("MAILCONFIG", "PARAMETER"), parameter, 0, false);//NO I18N
                c = (c == null) ? p : c.and(p);
            }
            if (mailConfigDO.isEmpty()) {
                return null;
            }
            return mailConfigDO.getRow("MAILCONFIG", c).getString("PARAMVALUE");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Failure in getting application specific mailconfig value", ex);
        }
        return null;
    }

    public Row getMailConfigRow(String category, String parameter) throws Exception {
        Criteria c = null;
        if (!isNullOrEmptyString(category)) {
            c = new Criteria(new Column("MAILCONFIG", "CATEGORY"), category, 0, false);//NO I18N
        }
        if (!isNullOrEmptyString(parameter)) {
            Criteria p = new Criteria(new Column("MAILCONFIG", "PARAMETER"), parameter, 0, false);//NO I18N
            c = (c == null) ? p : c.and(p);
        }
        return getMailConfigCache().getRow("MAILCONFIG", c);
    }

    public String sanitizeContent(String content) {
        try {
            content = content.replaceAll("\u0003", "");

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sanitizing content", ex);
        }
        return content;
    }

    public void logSendingError(OutgoingMail mail, Exception ex) {
        try {
            StringBuilder maildetails = new StringBuilder("An error occurred while sending mail.");//NO I18N
            maildetails.append("Mail Details : \n\nTo address : ").append(mail.toAddress).append("\nCc address : ").append(mail.ccAddress).append("\nSubject : ").append(mail.title);//NO I18N
            if (mail.module != null) {
                maildetails.append("\nModule : ").append(mail.module);//NO I18N
            }
            maildetails.append("\nSystemNotification : ").append(mail.systemNotification);//NO I18N
            String exceptionMessage = "";
            exceptionMessage += ex.getMessage() + "\n\n";
            Throwable cause = ex.getCause();
            if (cause != null) {
                exceptionMessage += "Exception trace : "+"\n\n" + getRootCauseAsString((Exception) cause);
            }
            boolean isCommonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification") != null;
            try {
                if (isESMOperation() && !isCommonNotification) {
                    MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                }
                ServiceDeskUtil.getInstance().populateSystemLog("MAIL_SENDING", null, maildetails.toString(), exceptionMessage, 1, 4);
            } finally {
                if (!isCommonNotification) {
                    MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while logging mail sending error", e);
        }
    }

    public String getRootCauseAsString(Exception me) {
        StringWriter sw = new StringWriter();
        try {
            if (me != null && (ServiceDeskUtil.getInstance().isAssetBuild() || !Class.forName("com.calvodex.servicedesk.mailutils.FetcherException").isInstance(me) || me.getCause() != null)) {//NO I18N
                me.printStackTrace(new PrintWriter(sw));
            } else {
                sw.append("");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting root cause as string", ex);
        }
        return sw.toString();
    }

}
