/*
 * Provides helpers for the help desk's mail server setup, and the methods share no state apart
 * from the static logger. The EWS builder turns a SenderConnectionMap into a ready ExchangeService
 * by choosing impersonation, then applying the URL, the proxy, credentials and tracing, in that
 * order. Graph sender maps are built either from a GraphMailServer row in a DataObject or from
 * GraphUtil's settings map. Other methods read the active sender address, find a schedule's
 * helpdesk through a cached table, build and write JSON status responses, and turn Graph client
 * failures into numeric codes. The duplicate checks compare a mailbox configuration against
 * enabled, non-retired servers of other helpdesks and return the first conflicting helpdesk ID, or
 * -1.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.requests.GraphServiceClient;

import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletResponse;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONObject;

/**
 * Declares no instance fields, so any instance can be used and shared between callers.
 */
public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Builds the ExchangeService used for sending. The steps run in this order: pick the
     * impersonating or plain instance, set the endpoint URL, add the proxy, add authentication,
     * then add tracing. A malformed host URI or a non-numeric proxy port throws out of this
     * method.
     */
    private ExchangeService getOutgoingExchangeService(SenderConnectionMap connectionMap) throws Exception {

        // This stays false when the auth type is not OAuth, when there is no credential ID, or
        // when the lookup fails, so any of those cases falls back to the plain instance.
        boolean useImpersonation = false;
        if (MailAuthType.OAUTH == connectionMap.getAuthType() && connectionMap.getOauthCredId() != null) {
            try {
                JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(connectionMap.getOauthCredId());
                // A missing key counts as "authorization_code". Only the exact value
                // "client_credentials" turns on the overload that also takes the from address.
                String grantType = oauthJson.optString("oauth_grant_type", "authorization_code");
                useImpersonation = "client_credentials".equals(grantType);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not determine grant type for EWS impersonation", e);
            }
        }

        // In the impersonating case the from address is passed as a third argument. Both cases use
        // the "outgoing" instance for this auth type.
        ExchangeService service = useImpersonation
                ? CommonExchangeService.getInstance("outgoing", connectionMap.getAuthType(), connectionMap.getFromAddress())
                : CommonExchangeService.getInstance("outgoing", connectionMap.getAuthType());
        service.setUrl(new URI(connectionMap.getHost()));

        // A non-null proxy ID only acts as a switch here. The host, port and login come from the
        // shared fetchProxyDetails map, not from this ID.
        if (connectionMap.getProxyId() != null) { // NO I18N
            HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            if (proxyDetails != null) {
                String proxyHost = proxyDetails.get("proxyHost");
                String proxyPort = proxyDetails.get("proxyPort");
                String proxyUsername = proxyDetails.get("proxyUsername");
                String proxyPassword = proxyDetails.get("proxyPassword");

                WebProxyCredentials webProxyCredentials = null;
                // When the proxy username is an empty string, no credentials are attached and the
                // proxy is used without login.
                if (!"".equals(proxyUsername)) { // NO I18N
                    webProxyCredentials = new WebProxyCredentials(proxyUsername, proxyPassword, null);
                }

                // Both the host and the port must be non-empty, or no proxy is set even though a
                // proxy ID exists. For example, host "proxy.local" with port "8080" gives a
                // WebProxy on port 8080.
                if (!"".equals(proxyHost) && !"".equals(proxyPort)) { // NO I18N
                    int proxyPortInt = Integer.parseInt(proxyPort);

                    WebProxy webProxy = (webProxyCredentials == null) ? new WebProxy(proxyHost, proxyPortInt)
                            : new WebProxy(proxyHost, proxyPortInt, webProxyCredentials);
                    service.setWebProxy(webProxy);
                    logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be sent from EWS through the proxy server");
                }
            }
        }

        // OAuth connections get their authorization header from OauthMailUtil for "ews". Every
        // other auth type falls through to a username and password.
        if (MailAuthType.OAUTH == connectionMap.getAuthType()) {
            OauthMailUtil.getInstance().setHeader(service, connectionMap.getOauthCredId(), false, "ews");
        } else {
            String ewsUsername = connectionMap.getUsername();
            String ewsPassword = connectionMap.getPassword();
            // Only the first backslash splits the value. For example, "CORP\agent" gives the
            // domain "CORP" and the user "agent", and a name with no backslash is sent without a
            // domain.
            int domainIndex = ewsUsername.indexOf("\\"); // NO I18N
            WebCredentials credentials;
            if (domainIndex != -1) { // NO I18N
                String domain = ewsUsername.substring(0, domainIndex);
                ewsUsername = ewsUsername.substring(domainIndex + 1);
                credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
            } else {
                credentials = new WebCredentials(ewsUsername, ewsPassword);
            }
            service.setCredentials(credentials);
        }
        // With debug on, every TraceFlags value is enabled and each trace message is sent to this
        // class's logger at INFO.
        if (connectionMap.isDebugEnabled()) {
            service.setTraceEnabled(true);
            service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
            service.setTraceListener(new ITraceListener() {

                @Override
                public void trace(String traceType, String traceMessage) {
                    logger.log(Level.INFO, "Type:{0}, Message: {1}", new Object[] {traceType, traceMessage});
                }
            });
        }
        return service;
    }
    
    /**
     * Builds a Graph sender map from the GraphMailServer row of an outgoing DataObject, and the
     * auth type is always OAUTH. Every failure, including a missing table, is wrapped in a single
     * "Failed to get graph outgoingmap" exception that keeps the first error as its cause.
     */
    private SenderConnectionMap connectOutgoingGraphMail(DataObject outgoing) throws Exception {
        try {
            if (!outgoing.containsTable("GraphMailServer")) { // NO I18N
                throw new Exception("Failed to get ews outgoingmap");
            }

            SenderConnectionMap senderMap = new SenderConnectionMap("graph"); // NO I18N
            senderMap.setOutgoingDO(outgoing);
            // Only one GraphMailServer row is read. Its endpoint, address, proxy ID and OAuth
            // credential ID fill the map.
            Row outgoingGraphRow = outgoing.getRow("GraphMailServer"); // NO I18N
            // The HTTP client and the Graph client both come from GraphUtil with false passed as
            // the argument.
            senderMap.setHttpClient(GraphUtil.getInstance().getOkHttpClient(false));
            senderMap.setGraphServiceClient(GraphUtil.getInstance().getGraphServiceClient(false));
            senderMap.setHost((String) outgoingGraphRow.getString("GRAPHENDPOINT")); // NO I18N
            senderMap.setFromAddress((String) outgoingGraphRow.getString("EMAILID")); // NO I18N
            senderMap.setProxyId((Long) outgoingGraphRow.getLong("PROXYID")); // NO I18N
            senderMap.setOauthCredId((Long) outgoingGraphRow.getLong("OAUTHCREDENTIALID")); // NO I18N
            senderMap.setAuthType(MailAuthType.OAUTH);
            return senderMap;
        } catch (Exception ex) {
            throw new Exception("Failed to get graph outgoingmap", ex);
        }
    }
    
    /**
     * Unlike the DataObject path, this builds a new OkHttpClient and a new GraphServiceClient on
     * every call. The settings come from GraphUtil.getGraphMap(false).
     */
    public SenderConnectionMap connectOutgoingGraphMailDebugDisabled() throws Exception {
        logger.log(Level.INFO, "Inside connectOutgoingGraphMailDebugDisabled");
        try {
            HashMap<String, Object> graphMap = GraphUtil.getGraphMap(false);
            OkHttpClient graphHttpClient = GraphUtil.initializeGraphHttpClient(graphMap, true);
            GraphServiceClient<Request> graphServiceClient = GraphServiceClient.builder().httpClient(graphHttpClient)
                    .logger(GraphUtil.GRAPH_API_LOGGER).buildClient();
            // If GRAPHENDPOINT is missing, toString throws a NullPointerException, and the catch
            // below wraps it.
            graphServiceClient.setServiceRoot(graphMap.get("GRAPHENDPOINT").toString());
            SenderConnectionMap senderMap = new SenderConnectionMap("graph"); // NO I18N
            senderMap.setHttpClient(graphHttpClient);
            senderMap.setGraphServiceClient(graphServiceClient);
            senderMap.setHost((String) graphMap.get("GRAPHENDPOINT")); // NO I18N
            senderMap.setFromAddress((String) graphMap.get("GRAPHEMAILID")); // NO I18N
            // These casts expect the map to hold Long values. Any other type throws a
            // ClassCastException, which the catch wraps.
            senderMap.setProxyId((Long) graphMap.get("GRAPHPROXYID")); // NO I18N
            senderMap.setOauthCredId((Long) graphMap.get("GRAPHOAUTHCREDID")); // NO I18N
            senderMap.setAuthType(MailAuthType.OAUTH);
            return senderMap;
        } catch (Exception ex) {
            throw new Exception("Failed to get Graph OutgoingMap with debugging turned off", ex);
        }
    }

    /**
     * Picks the sender address from the table that matches the selected server type, compared
     * without regard to case. JavaMail reads the aliases table and EWS reads FROMEMAILID, while
     * Graph reads the EMAILID column. Any other type, or none, returns null.
     */
    public String getFromAddress() throws Exception {
        String mailserver = getSelectedOutgoingServer();
        if ("javamail".equalsIgnoreCase(mailserver)) { // NO I18N
            return (String) getEnabledOutgoingJavaMailServer().getValue("OutgoingMailAliases", "FROMEMAILID", (Criteria) null);
        } else if ("ews".equalsIgnoreCase(mailserver)) { // NO I18N
            return (String) getEnabledOutgoingEWSMailServer().getValue("OutgoingEWSServer", "FROMEMAILID", (Criteria) null);
        } else if("graph".equalsIgnoreCase(mailserver)) {
            return (String) getEnabledOutgoingGraphMailServer().getValue("GraphMailServer", "EMAILID", (Criteria) null);
        }
        return null;
    }
    /**
     * Finds the helpdesk that owns a mail fetching schedule, or returns null when there is none.
     * The whole MailFetchingSchedule table is cached once under one key and then filtered in
     * memory for each call.
     */
    public Long getHelpdeskIdForScheduleId(Long scheduleId) throws Exception{ 

        // This table list is handed to the cache with the data, naming the table the cached object
        // was read from.
        ArrayList<String> tableList = new ArrayList<String>();
        tableList.add("MailFetchingSchedule"); // NO I18N
        
        DataObject mailScheduleDO = (DataObject) CacheUtil.getFromCache("MAIL_FETCHING_SCHEDULE");
        
        // On a cache miss, the full table is read with no criteria and stored, so later calls skip
        // the database.
        if(mailScheduleDO==null)
        {
            mailScheduleDO= DataAccessUtil.getInstance().get("MailFetchingSchedule", (Criteria) null);
            CacheUtil.addToCache("MAIL_FETCHING_SCHEDULE",mailScheduleDO,tableList);
        }

        // Only the local variable is pointed at the rows whose SCHEDULEID matches, and the cache
        // entry is not replaced here.
        mailScheduleDO = mailScheduleDO.getDataObject("MailFetchingSchedule",
                new Criteria(Column.getColumn("MailFetchingSchedule", "SCHEDULEID"), scheduleId,
                        0));

        if (mailScheduleDO.isEmpty()) {
            logger.log(Level.INFO, "Helpdesk id is not found for given {0} scheduleid", scheduleId);
            return null;
        }
        
        // If several rows share the schedule ID, the first row's HELPDESKID is returned.
        return (mailScheduleDO.getFirstRow("MailFetchingSchedule").getLong("HELPDESKID"));
    }

    /**
     * Each write* helper sets the "status" and "message" keys, overwriting any earlier values, and
     * does nothing when the object is null.
     */
    public static void writeSuccess(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "success");
            resultObj.put("message", message);
        }
    }

    public static void writeFailure(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "failure");
            resultObj.put("message", message);
        }
    }
    
    public static void writeInfo(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "info");
            resultObj.put("message", message);
        }
    }
    
    public static void writeWarning(JSONObject resultObj, String message) {
        if (resultObj != null) {
            resultObj.put("status", "warning");
            resultObj.put("message", message);
        }
    }

    /**
     * Passes a null exception, so the result never has an "exception" key.
     */
    public static JSONObject constructResponseMessage(String status, String messageStr) {
        return constructResponseMessage(status, messageStr, null);
    }

    public static JSONObject constructResponseMessage(String status, String messageStr, String exception) {
        JSONObject ret = new JSONObject();
        // A null status makes the String switch throw a NullPointerException. An unknown status
        // such as "error" is stored word for word by the default branch, so it gets the same
        // two-key shape.
        switch (status) {
            case "success":
                writeSuccess(ret, messageStr);
                break;
            case "failure":
                writeFailure(ret, messageStr);
                break;
            case "info":
                writeInfo(ret, messageStr);
                break;
            case "warning":
                writeWarning(ret, messageStr);
                break;
            default:
                ret.put("status", status);
                ret.put("message", messageStr);
                break;
        }
        // The "exception" key is added only when text is given.
        if(exception !=null) {
            ret.put("exception",exception);
        }
        return ret;
    }

    /**
     * A JSONObject is sent as JSON with an attachment header named mail.json. Anything else,
     * including null, is printed as plain text, and null prints as "null". Write errors are logged
     * and never thrown.
     */
    public static void writeResponse(HttpServletResponse response, Object result) {
        if (result instanceof JSONObject) {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=mail.json");
        } else {
            response.setContentType("text/plain");
        }
        // The encoding is set before getWriter is called, because the servlet writer takes its
        // encoding when it is obtained.
        response.setCharacterEncoding("UTF-8");
        try (PrintWriter out = response.getWriter()) {
            out.println(result);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to write response", ex);
        }
    }

    /**
     * Returns the HTTP status for a GraphServiceException, or -1 when there is no error. For other
     * client errors it reads the cause's message in lower case, and only when a Graph proxy is set
     * up for this direction does it return 430 or 431. For example, "Failed to connect to host"
     * gives 430 with a proxy and -1 without one.
     */
    public int getGraphErrorCode(ClientException ce, boolean isIncoming) {
        if (ce == null) {
            return -1;
        }
        if (ce instanceof GraphServiceException gse) {
            return gse.getResponseCode();
        }
        Throwable th = ce.getCause();
        String cause = th.getMessage();
        if (cause != null) {
            cause = cause.toLowerCase();
            boolean isProxyConfigured = false;
            // If reading the Graph settings fails, the failure is logged and the method behaves as
            // if no proxy were set up.
            try {
                isProxyConfigured = GraphUtil.getGraphMap(isIncoming).get("GRAPHPROXYID") != null;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to get proxy details", ex);
            }
            if (isProxyConfigured) {
                if (cause.contains("failed to connect to")) {
                    return 430;
                } else if (cause.contains("failed to authenticate with proxy") || cause.contains("too many tunnel connections attempted")) {
                    return 431;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the helpdesk ID of an enabled Graph server in a non-retired helpdesk that shares one
     * of these addresses and uses the same OAuth client ID. It returns -1 when there is no such
     * server.
     */
    private Long isUniqueGraph(String clientId, String email, boolean isIncoming) throws Exception {
        logger.log(Level.FINE, "Inside isUniqueGraph::{0}::{1}::{2}", new Object[]{clientId, email, isIncoming});
        Long portalID = Long.valueOf(-1);
        
        // The current addresses are split on commas as getAliasesAsString returns them, and each
        // piece is matched by exact string equality.
        ArrayList<String> currentGraphMails = new ArrayList<String>(Arrays.asList(getAliasesAsString(email).split(",")));
        Criteria portalCriteria;
        
        // In the incoming case only enabled rows with ISINCOMING false are looked at. In the
        // outgoing case the criteria join as ((helpdesk condition OR null criteria OR incoming
        // rows) AND enabled), and the null criteria are left out for ESM operations.
        if (isIncoming) { // NO I18N
            portalCriteria = new Criteria(new Column("GraphMailServer", "ISINCOMING"), false, 0); // NO I18N
            portalCriteria = portalCriteria.and(new Criteria(new Column("GraphMailServer", "ISENABLED"), true, 0)); // NO I18N
        } else { // NO I18N
            portalCriteria = new Criteria(new Column("GraphMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1); // NO I18N
            if (!isESMOperation()) {
                portalCriteria = portalCriteria.or(applyNullCriteria(("GraphMailServer"))); // NO I18N
            }
            portalCriteria = portalCriteria.or(new Criteria(new Column("GraphMailServer", "ISINCOMING"), true, 0)); // NO I18N
            portalCriteria = portalCriteria.and(new Criteria(new Column("GraphMailServer", "ISENABLED"), true, 0)); // NO I18N
        }
        DataObject graphMailServerDetails = MDHSettings.getInstance().getAllHelpdeskData("GraphMailServer", portalCriteria);

        if (!graphMailServerDetails.isEmpty()) {
            Iterator rowItr = graphMailServerDetails.getRows("GraphMailServer"); // NO I18N
            while (rowItr.hasNext()) {
                Row graphRow = (Row) rowItr.next();
                // The stored EMAILID is lowercased and then split on commas before it is compared.
                List<String> otherGraphMails = Arrays.asList(graphRow.getString("EMAILID").toLowerCase().split(","));
                boolean duplicate = otherGraphMails.stream().anyMatch(currentGraphMails::contains);

                // A shared address alone is not enough: the helpdesk must not be retired and the
                // OAuth client ID must match, otherwise the row is skipped.
                if (duplicate && !MDHSettings.getInstance().isRetiredHelpdesk(graphRow.getLong("HELPDESKID"))) {
                    Row oAuthRow = OauthUtil.getInstance().getOauthCredentialRow(graphRow.getLong("OAUTHCREDENTIALID"));
                    if (oAuthRow.getString("CLIENTID").equals(clientId)) {
                        portalID = graphRow.getLong("HELPDESKID");
                        logger.log(Level.SEVERE, "Duplicate Email Address is found in helpDesk ID : {0}", portalID);
                        // Stops at the first match, so at most one helpdesk ID is reported.
                        break;
                    } else {
                        logger.log(Level.FINE, "clientId doesn't matches");
                    }
                }
            }
        }
        // Logs true when no conflict was found, meaning the ID is still -1.
        logger.log(Level.INFO, "isUniqueGraph::{0}", Boolean.valueOf(portalID == null || portalID == -1));
        return portalID;
    }
    /**
     * Checks the proposed incoming server against enabled, non-retired servers of other helpdesks,
     * in this order: EWS, then JavaMail with its aliases, then Graph. It returns the first
     * conflicting helpdesk ID, or whatever checkEmailIdsInOtherGraph returns, where -1 means no
     * conflict.
     */
    private Long checkDuplicationForIncomingMailServer(String servername, String username, String mailids) throws DataAccessException {

        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID")); // NO I18N
        Criteria criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"),
                MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true,
        0));
        sq.setCriteria(criteria);
        // Servers of retired helpdesks are filtered out of the query here.
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        // Splits the username into user and domain parts, which checkForDuplicateUsername then
        // matches against each stored username.
        HashMap<String, String> userDomainMap = getUserAndDomain(username);
        ArrayList<String> emailIds = new ArrayList<String>();
        mailids = mailids.toLowerCase();
        StringTokenizer emails = new StringTokenizer(mailids, ", \n");
        while (emails.hasMoreTokens()) {
            emailIds.add(emails.nextToken());
        }
        emailIds.add(username);
        logger.log(Level.INFO,
                "Checking Duplication for Incoming JavaMailServer with Incoming EwsMailServer of other portals");
        // For handling Exchange Mailserver check against other portals
        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingEWSServer"); // NO I18N
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String ewsURL = (String) row.get("SERVERURL"); // NO I18N
                String ewsUsername = (String) row.get("USERNAME"); // NO I18N
                String ewsEmailIds = row.getString("EMAILID").toLowerCase(); //NO I18N
                String hostname = ""; // NO I18N
                // If the stored URL cannot be parsed or has no host, the host check cannot match,
                // but the address check below still runs.
                try {
                    hostname = (new URI(ewsURL)).getHost();
                } catch (URISyntaxException e) {
                    logger.log(Level.INFO, "Exception while handling the EWS URL: {0}", e); // No I18N
                }
                // Here the host is compared without regard to case, and a conflict needs both the
                // host and the username to match.
                if (servername.equalsIgnoreCase(hostname) &&
                         checkForDuplicateUsername(userDomainMap, ewsUsername)) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming EwsMailServer"); // NO I18N
                    return (row.getLong("HELPDESKID")); // NO I18N
                }
                // Stored EWS addresses are split on commas only, after being lowercased.
                List<String> ewsEmails = Arrays.asList(ewsEmailIds.split(",")); // NO I18N
                boolean containsDuplicate = emailIds.stream().anyMatch(ewsEmails::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EwsMailServer"); // NO I18N
                    return (row.getLong("HELPDESKID")); // NO I18N
                }
            }   
        }
        //For handling normal JavaMailServer check against other portals
        sq = new SelectQueryImpl(Table.getTable("IncomingMailServer")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID")); // NO I18N
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID")); // NO I18N
        // The join on SERVERID brings each JavaMail server's alias rows into the same DataObject,
        // so the alias filter below needs no second query.
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[] { "SERVERID" }, // NO I18N
                new String[] { "SERVERID" }, 2); // NO I18N
        sq.addJoin(join);
        criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(),
                1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true,
                0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if (!dobj.isEmpty()) {
            Iterator itr = dobj.getRows("IncomingMailServer"); // NO I18N
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String hostname = row.getString("HOSTNAME"); // NO I18N
                // Unlike the EWS check, this host comparison is case-sensitive.
                if (servername.equals(hostname) &&
                         checkForDuplicateUsername(userDomainMap, row.getString("USERNAME")) ) { // NO I18N
                    logger.log(Level.INFO, "DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming MailServer"); // NO I18N
                    return (row.getLong("HELPDESKID")); // NO I18N
                }
            }

            // Filters the joined alias rows in memory against the full candidate list, which
            // includes the username.
            Criteria c1 = new Criteria(Column.getColumn("IncomingMailAliases", "EMAILID"), emailIds.toArray(), // NO I18N
                    8);
            DataObject dobj1 = dobj.getDataObject("IncomingMailAliases", c1); // NO I18N
            if (!dobj1.isEmpty()) {
                // Follows the first matching alias back to its server row through SERVERID to read
                // the owning HELPDESKID.
                Row dupllicateRow = dobj1.getFirstRow("IncomingMailAliases"); // NO I18N
                criteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), dupllicateRow.getLong("SERVERID"),
                0);
                DataObject duplicateMailserver = dobj.getDataObject("IncomingMailServer",criteria); // NO I18N
                Long portalID = (Long) duplicateMailserver.getFirstValue("IncomingMailServer","HELPDESKID"); // NO I18N
                logger.log(Level.INFO, "DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer with portal ID : {0}", portalID);
                return portalID;
            }
        }

        // Reached only when neither EWS nor JavaMail has a conflict, and the Graph result is
        // returned unchanged.
        Long responseCode = checkEmailIdsInOtherGraph(emailIds);
        if (responseCode != -1L) {
            logger.log(Level.INFO, "Duplicate mail address found in other portal Graph table with portal ID : {0}. So returning false", responseCode);
        } else {
            logger.log(Level.INFO, "No Duplicated configurations for Incoming JavaMailServer with other portals");
        }
        return responseCode;
    }
}
