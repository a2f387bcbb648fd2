/*
 * Opens connections to incoming mail servers over JavaMail, Exchange Web Services or Microsoft
 * Graph, and manages the periodic mail-fetching schedule. The getIncomingConnectionMap overloads
 * work out a server type and an optional server id, load that server's configuration, and pass it
 * to a connect method. The connect method returns a FetcherConnectionMap holding a result code,
 * the client object, the Inbox folder and its pending count. Failures become numeric codes: EWS
 * codes come from the root-cause text and Graph codes from ClientException, and
 * getMailErrorMessage turns these codes into localized text. The schedule methods create, update,
 * start and stop one named schedule per helpdesk, and record history and system-log entries.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.requests.GraphServiceClient;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import org.json.JSONObject;

/**
 * Schedule names depend on the helpdesk id held in MDHThreadLocal, so the schedule methods act on
 * whichever helpdesk is set for the calling thread.
 */
public class MailUtilities {


    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

    /**
     * Builds an EWS session from the IncomingEWSServer row and binds to the Inbox to prove the
     * connection works. The result code is 1 on success, or -1 when impersonation has no primary
     * email. Otherwise it comes from the proxy or EWS error mapper. Exceptions raised while
     * connecting are caught and stored as a code rather than thrown. Only a successful bind goes
     * on to the error-folder check with the same service.
     */
    private FetcherConnectionMap connectIncomingEWSMail(DataObject incoming, MailAuthType authType){
        long conRes=0L;
        FetcherConnectionMap connMap = new FetcherConnectionMap("ews");
        
        Long proxyId = null;
        String ewsEmailAddress = null;
        // Impersonation is used only for OAuth credentials whose grant type is client_credentials.
        // A missing grant type defaults to authorization_code, so impersonation stays off.
        boolean useImpersonation = false;

        // Check if we should use Impersonation (Grant Type is Client Credentials)
        if(MailAuthType.OAUTH.equals(authType)) {
            // A failure while reading the OAuth client is only logged, and the connection carries
            // on without impersonation instead of aborting.
            try {
                Object credId = incoming.getFirstValue("IncomingEWSServer", "OAUTHCREDENTIALID");
                if(credId != null) {
                    JSONObject oauthJson = com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getInstance().getOauthClientJson(credId);
                    String grantType = oauthJson.optString("oauth_grant_type", "authorization_code");
                    useImpersonation = "client_credentials".equals(grantType);
                }
            } catch(Exception e) {
                logger.log(Level.WARNING, "Could not determine grant type for EWS impersonation", e);
            }
        }

        ExchangeService service = null;
        try{
            // A missing table is raised as NullPointerException so that the catch block below maps
            // it to an error code, the same way as every other failure.
            if(!incoming.containsTable("IncomingEWSServer")) {
                throw new NullPointerException("Mail server is not found");
            }
        	connMap.setCommonMailProperties(getCommonMailProperties());
        	connMap.setProtocol("ews");
            Row ewsRow = incoming.getRow("IncomingEWSServer");
            if(ewsRow==null){
                throw new NullPointerException("EWS Server Not configured! No row found!");
            }

            // Determine which email/username to use for EWS session
            ewsEmailAddress = useImpersonation ? ewsRow.getString("PRIMARYEMAIL") : ewsRow.getString("USERNAME");
            
            // With impersonation the session acts as the PRIMARYEMAIL mailbox, so an empty value
            // cannot go on. Returning -1 here happens before any service exists, so the
            // error-folder check is also skipped.
            if(useImpersonation && (ewsEmailAddress == null || ewsEmailAddress.isEmpty())) {
                logger.log(Level.WARNING, "EWS OAuth username must be a valid SMTP email address for impersonation");
                connMap.setConnectionResult(-1L);
                return connMap;
            }
            
            // Get appropriate EWS service instance
            service = useImpersonation ? CommonExchangeService.getInstance("incoming", authType, ewsEmailAddress) : CommonExchangeService.getInstance("incoming",authType);

            String ewsURL = (String)ewsRow.get("SERVERURL");
            String ewsUsername = (String)ewsRow.get("USERNAME");
            String ewsPassword = (String)ewsRow.get("USERPWD");
			// The proxy host, port and credentials come from HttpClientUtil's global details, not
			// from this row. proxyId only says whether a proxy is wanted, and it also picks which
			// error mapper the catch block uses.
			proxyId = (Long)ewsRow.get("PROXYID");
            logger.log(Level.INFO, "ewsurl:: {0}", ewsURL);
            service.setUrl(new URI(ewsURL));
			if(proxyId != null){
				HashMap<String, String> proxyDetails = HttpClientUtil.fetchProxyDetails();
                if(proxyDetails != null){
                    String proxyHost = proxyDetails.get("proxyHost");
				    String proxyPort = proxyDetails.get("proxyPort");
                    String proxyUsername = proxyDetails.get("proxyUsername");
                    String proxyPassword = proxyDetails.get("proxyPassword");
                    WebProxyCredentials webProxyCredentials = null;
                    // Proxy credentials are attached only when the configured proxy username is
                    // not the empty string.
                    if(!"".equals(proxyUsername)){
                        webProxyCredentials = new WebProxyCredentials(proxyUsername,proxyPassword,null);
                    }
                   // The proxy is set only when both host and port are non-empty. A non-numeric
                   // port makes Integer.parseInt throw, and the catch block then maps that through
                   // the proxy error mapper.
                   if(!"".equals(proxyHost) && !"".equals(proxyPort)){
                        int proxyPortInt = Integer.parseInt(proxyPort);
                        WebProxy webProxy = webProxyCredentials == null?new WebProxy(proxyHost,proxyPortInt):new WebProxy(proxyHost,proxyPortInt,webProxyCredentials);
                        service.setWebProxy(webProxy);
                        logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from EWS through the proxy server");
                   }
                }

			}
            
            // Set authentication headers for OAuth, otherwise basic credentials
            if(MailAuthType.oauthId().equals(ewsRow.getLong("AUTHTYPEID"))) {
                OauthMailUtil.getInstance().setHeader(service, ewsRow.getLong("OAUTHCREDENTIALID"), true, "ews");
                connMap.setAuthType(MailAuthType.OAUTH);
            }else{
                connMap.setAuthType(MailAuthType.BASIC);
                int domainIndex = ewsUsername.indexOf("\\");
            	WebCredentials credentials;
                if(domainIndex != -1) {
                    String domain = ewsUsername.substring(0, domainIndex);
                    ewsUsername = ewsUsername.substring(domainIndex + 1);
                    credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
                } else {
            		credentials = new WebCredentials(ewsUsername, ewsPassword);
                }
                service.setCredentials(credentials);
            }
            
            // When maildebug is on, every EWS trace flag is enabled and each trace message is
            // written to this class's logger at INFO.
            if((Boolean)connMap.getCommonMailProperties().get("maildebug")) {
                service.setTraceEnabled(true);
                service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
                service.setTraceListener(new ITraceListener() {
                    public void trace(String traceType, String traceMessage) 
                    {
                    	logger.log(Level.INFO, "Type:{0}, Message:{1}", new Object[]{traceType, traceMessage});
                    }
                });
            }
            // Bind to the Inbox folder
            microsoft.exchange.webservices.data.core.service.folder.Folder folder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, WellKnownFolderName.Inbox);
            
            // Folder.bind is the call that actually contacts the server. The pending count is the
            // Inbox's total item count, not only unread items.
            Long pendingCount = (long) folder.getTotalCount();
            conRes=1L;
            connMap.setConnectionResult(conRes);
            connMap.setExchangeServiceObject(service);
            connMap.setPendingCount(pendingCount);
            connMap.setDefaultFolder(folder);
        }catch(Exception ex){
           logger.log(Level.SEVERE, "Exception while connecting to EWS mail server", ex);

			// If a proxy was configured, failures are read as proxy problems. Otherwise they go
			// through the EWS substring mapping.
			if(proxyId != null){
				conRes=getErrorIdForProxyException(ex, "ews");
			}
			else{
				conRes=getEWSErrorIdForException(ex);
			}
            connMap.setConnectionResult(conRes);
        }
        if(conRes==1L){
            checkErrorFolderConnectivity(service,connMap);
        }
        return connMap;
    }

    /**
     * Checks the text of the root cause's toString against known fragments in order, and the first
     * match wins. For example, a root cause of "java.net.UnknownHostException: host" returns 303.
     * The 305 case also needs the top-level exception's message to contain "The request failed.
     * null". Anything unmatched returns 400.
     */
    public Integer getEWSErrorIdForException(Exception ex){
		String rootCause = getRootException(ex).toString();
		if(rootCause.contains("(401)Unauthorized")){
			return 301;
		}else if(rootCause.contains("(404)Not Found")){
			return 302;
		}else if(rootCause.contains("java.net.UnknownHostException")){
			return 303;
		}else if(rootCause.contains("java.net.NoRouteToHostException")){
			return 304;
		}else if(rootCause.contains("NullPointerException") && ex.getMessage().contains("The request failed. null")){
			return 305;
		}			
		else{
			return 400;
		}
    }

    /**
     * Sets mail.smtp.auth on the given props as a side effect and returns the authenticator
     * JavaMail should use. Basic auth gets an authenticator only when SMTP auth is required, and
     * returns null otherwise. OAuth always switches to XOAUTH2 and uses a fresh access token as
     * the password. Other auth types return null and leave props unchanged.
     */
    public SMTPAuthenticator getSMTPAuthenticator(SenderConnectionMap outgoingMap, Properties props) throws Exception{
        String username = outgoingMap.getUsername();
        if(MailAuthType.BASIC == outgoingMap.getAuthType()) {
            if(outgoingMap.isSMTPAuthRequired()) {
                props.put("mail.smtp.auth", "true");
                return new SMTPAuthenticator(username, outgoingMap.getPassword());
            } else {
                props.put("mail.smtp.auth", "false");
            }
        }
        else if(MailAuthType.OAUTH == outgoingMap.getAuthType()) {
            String smtpUsername = username;
            
            try {
                JSONObject oauthJson = com.calvodex.servicedesk.authentication.oauth.util.OauthUtil.getInstance().getOauthClientJson(outgoingMap.getOauthCredId());
                // getString throws when the key is missing, unlike the optString used on the EWS
                // path. That exception is caught below and the configured username is kept.
                String grantType = oauthJson.getString("oauth_grant_type");
                
                // A client_credentials token is not bound to a signed-in user, so the sender's
                // from-address is used as the SMTP login instead.
                if("client_credentials".equals(grantType)) {
                    smtpUsername = outgoingMap.getFromAddress();
                }
            } catch(Exception ex) {
                logger.log(Level.WARNING, "Could not determine grant type for outgoing JavaMail OAuth", ex);
            }

            if(smtpUsername != null){
                props.put("mail.smtp.auth", "true");
                props.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
                // The OAuth access token is used as the password, which XOAUTH2 sends to the
                // server in place of a real password.
                String password = OauthMailUtil.getInstance().getAccessTokenValue(outgoingMap.getOauthCredId(),false, "javamail");
                return new SMTPAuthenticator(smtpUsername, password);
            }
            else{
                throw new Exception("No SMTPAuthLoginInfo found for Oauth login");
            }
        }
        return null;
    }

	/**
	 * Uses whichever incoming server type is currently selected, and loads its enabled
	 * configuration.
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources) throws Exception{
		return getIncomingConnectionMap(closeResources, getSelectedIncomingServer());
	}

	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer) throws MailException {
        // A null server id makes the private overload load the enabled server of this type instead
        // of a specific one.
        return getIncomingConnectionMap(closeResources, mailServer, (Long) null);
    }

	/**
	 * Finds the server row for the given type and auth type. A NullPointerException from that
	 * lookup is reported as MailException code 405. Graph ignores the row. JavaMail rows are keyed
	 * by SERVERID, and EWS rows by ID.
	 */
	public FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer, String mailAuthType) throws MailException {
        Row serverRow;
        try{
            serverRow = getMailServerRow(true, mailServer, MailAuthType.fromValue(mailAuthType));
        } catch(NullPointerException npe) {
            throw new MailException("No mail server found for given mailserver ::"+mailServer + " and mailauthtype ::"+mailAuthType,npe,405);
        } catch (Exception ex){
            throw new MailException("Failed to get mailserver row",ex);
        }
        if("graph".equals(mailServer)) {
			return getIncomingConnectionMap(closeResources, mailServer,(Long) null);
		}
        return getIncomingConnectionMap(closeResources, mailServer, serverRow.getLong("javamail".equals(mailServer) ? "SERVERID" : "ID"));
    }

	/**
	 * Sends the call to the connect method for the server type. Every exception, including the
	 * MailException thrown for an unknown type, is caught and wrapped again in a "Failed to get
	 * fetcher connection map" MailException.
	 */
	private FetcherConnectionMap getIncomingConnectionMap(boolean closeResources, String mailServer, Long serverId) throws MailException{

        try{
            if("javamail".equals(mailServer)) {
                DataObject incoming = serverId == null ? getEnabledIncomingJavaMailServer() : getIncomingJavaMailServer(serverId);
                return connectIncomingJavaMail(closeResources,incoming);
            } else if("ews".equals(mailServer)) {
                DataObject incoming = serverId == null ? getEnabledIncomingEwsMailServer() : getIncomingEWSMailServer(serverId);
                if(incoming !=null && incoming.containsTable("IncomingEWSServer")) {
                    // The auth type comes from the AUTHTYPEID of the first IncomingEWSServer row
                    // in the loaded configuration.
                    MailAuthType authType = MailAuthType.fromId((Long) incoming.getFirstValue("IncomingEWSServer", "AUTHTYPEID"));
                    return connectIncomingEWSMail(incoming,authType);
                }
                throw new NullPointerException("Mail server is not found");
            } else if("graph".equals(mailServer)) {
                return connectIncomingGraphMail();
            }
            throw new MailException("No mail server found",null,405);
        }catch(Exception ex){
            throw new MailException("Failed to get fetcher connection map",ex);
        } 
    }


    

    /**
     * Connects through a Graph client for its "me" account and reads the Inbox by its well-known
     * name. The result is 1 when the folder is returned, and then the error-folder check runs. It
     * is -1 when the folder is null or a non-client exception occurs. A ClientException is mapped
     * by getGraphErrorCode. Failures never throw out of this method.
     */
    public FetcherConnectionMap connectIncomingGraphMail() {
		FetcherConnectionMap connMap = new FetcherConnectionMap("graph");
        try {
            connMap.setCommonMailProperties(MailUtilities.getInstance().getCommonMailProperties());
            connMap.setProtocol("graph");
			connMap.setAuthType(MailAuthType.OAUTH);
			GraphServiceClient< okhttp3.Request > graphServiceClient = GraphUtil.getInstance().getGraphServiceClient(true);
            connMap.setGraphClientObject(graphServiceClient);
			MailFolder inboxFolder = graphServiceClient.me().mailFolders("Inbox").buildRequest().get();
            if(inboxFolder != null) {
                connMap.setPendingCount(inboxFolder.totalItemCount.longValue());
                connMap.setDefaultFolder(inboxFolder);
                connMap.setConnectionResult(1L);
                checkErrorFolderConnectivity(graphServiceClient, connMap);
                return connMap;
            }
            connMap.setConnectionResult(-1L);
            return connMap;
        } catch (ClientException ce) {
            connMap.setConnectionResult((long) getGraphErrorCode(ce, true));
        } catch (Exception ex) {
            connMap.setConnectionResult(-1L);

        }
        return connMap;
    }


	/**
	 *
	 * @param exception
	 * @return most specific root cause
	 */
	public static Throwable getRootException(Throwable exception) {
		// Follows getCause until it returns null. For example, a wrapper around an IOException
		// around an UnknownHostException returns the UnknownHostException. An exception with no
		// cause returns itself.
		Throwable rootException = exception;
		while(rootException.getCause() != null) {
			rootException = rootException.getCause();
		}
		return rootException;
	}


  /**
   * Turns both the negative codes and the EWS, Graph and proxy codes into localized text for the
   * current user. Several codes share a key: -31 and 301, -32 and 303, -35 and 304, 302 and 305,
   * the set -36, 306 and 431, and the set -37, 307 and 430. Unlisted codes get the generic error
   * key. If the bundle or the user lookup fails, a fixed English message is returned.
   */
  public String getMailErrorMessage(int errorCode){
        try {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            switch(errorCode){
                case -40 : return bnd.getString("sdp.admin.testmail.incoming.40");
                case -35 : return bnd.getString("sdp.admin.testmail.incoming.35");
                case -33 : return bnd.getString("sdp.admin.testmail.incoming.33");
                case -32 : return bnd.getString("sdp.admin.testmail.incoming.32");
                case -31 : return bnd.getString("sdp.admin.testmail.incoming.31");
                case -10 : return bnd.getString("sdp.admin.testmail.incoming.10");
                case 301 : return bnd.getString("sdp.admin.testmail.incoming.31");
                case 302 : return bnd.getString("sdp.admin.testmail.incoming.302");
                case 303 : return bnd.getString("sdp.admin.testmail.incoming.32");
                case 304 : return bnd.getString("sdp.admin.testmail.incoming.35");
				case 305 : return bnd.getString("sdp.admin.testmail.incoming.302");
                case -36 :
                case 306 : return bnd.getString("admin.testmail.incoming.36");
                case -37 :
                case 307 : return bnd.getString("admin.testmail.incoming.37");
                case 400 : return bnd.getString("sdp.admin.testmail.incoming.30");
                case 401 : return bnd.getString("mail.graph.error.unauthorized");
                case 403 : return bnd.getString("mail.graph.error.forbidden");
                case 404 : return bnd.getString("mail.graph.error.noresource");
                case 405 : return bnd.getString("mail.graph.error.invalidmethod");
                case 410 : return bnd.getString("mail.graph.error.missing");
                case 413 : return bnd.getString("mail.graph.error.maxlimit");
                case 429 : return bnd.getString("mail.graph.error.throttled");
                case 430 : return bnd.getString("admin.testmail.incoming.37");
                case 431 : return bnd.getString("admin.testmail.incoming.36");
                default : return bnd.getString("sdp.admin.testmail.error");
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while getting mail error message", ex);
            return "Unknown Error occurred. Please refer to logs";
        }
    }


    /**
     * Returns false when the thread has no helpdesk, and also when the scheduler lookup throws, so
     * a failed lookup looks the same as a stopped schedule.
     */
    public boolean isMailFetchingScheduleRunning() {
        String scheduleName = getMailFetchingScheduleName();
        boolean isScheduleEnabled = false;
        try {
            if( scheduleName == null) {
                return false;
            }
            isScheduleEnabled = CalendarScheduler.isScheduleEnabled(scheduleName);
            return isScheduleEnabled;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception while checking mail fetching schedule status", ex);
        }

        return false;
    }

    /**
     * The schedule name is per helpdesk: helpdesk 7 gives "MailFetchingSchedule_7". It is null
     * when the current thread has no helpdesk set.
     */
    public String getMailFetchingScheduleName(){
        Long helpdeskid = MDHThreadLocal.getHelpdesk();
		if (helpdeskid != null) {
			return "MailFetchingSchedule_" + helpdeskid;
		}
		return null;
    }

    /**
     * Text made only of whitespace counts as empty: "  " returns true.
     */
    public static boolean isNullOrEmptyString(final String object)
    {
        return (object == null || object.trim().isEmpty());
    }

    /**
     * Records the id of a newly created schedule in the MailFetchingSchedule table.
     */
    public void putEntryInMailFetchingSchedule(Long scheduleid) throws Exception {
        DataObject mailFetchingScheduleDO = ResourcesUtil.getInstance().constructDataObject();
        Row r = new Row("MailFetchingSchedule");
        r.set("SCHEDULEID",scheduleid);
        mailFetchingScheduleDO.addRow(r);
        ResourcesUtil.getInstance().add(mailFetchingScheduleDO);
    }

    /**
     * Reads "fetchinterval" from the common mail properties. It stays null when the map is empty
     * or the key is absent.
     */
    public Long getMailFetchingScheduleInterval() throws Exception {
        Long fetchInterval=null;
        HashMap<String,Object> hashMap = getCommonMailProperties();
        if(!hashMap.isEmpty()) {
            fetchInterval =(Long) hashMap.get("fetchinterval");
        }
        return fetchInterval;
    }

    /**
     * Any schedule with the same name is deleted first, so at most one mail-fetching schedule
     * exists per helpdesk. Creating the schedule, linking its id and writing history run in one
     * transaction. The optional start runs afterwards, outside that transaction, after the "added"
     * system-log entry is written.
     */
    public void addMailFetchingSchedule(final boolean startSchedule)throws Exception{
        StringBuilder logStr=new StringBuilder();
        String username;
        try{
            username = ServiceDeskUtil.getInstance().getLoginName();
        }catch(Exception ex){
            username ="System";
        }

        CalendarScheduler.deleteSchedule(getMailFetchingScheduleName());

        final DataObject scheduleDO = ResourcesUtil.getInstance().constructDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", getMailFetchingScheduleName());
        scheduleDO.addRow(scheduleRow);

        Row periodicRow = new Row("Periodic");
        // The Periodic row takes its SCHEDULE_ID from the Schedule row added to the same
        // DataObject, which ties the interval to that schedule.
        periodicRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
        periodicRow.set("TIME_PERIOD", getMailFetchingScheduleInterval());
        scheduleDO.addRow(periodicRow);
        try {
            SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                @Override
                public void execute() throws Exception {
                    Scheduler sc = CalendarScheduler.getScheduler();
                    Long scheduleId = sc.createSchedule(scheduleDO);
                    putEntryInMailFetchingSchedule(scheduleId);
                    addHistoryForMailSchedule("edit", startSchedule, null, scheduleId);
                }
            });
        } catch (Exception exception) {
            // The exception is logged and then rethrown, so the caller sees the failure, and
            // neither the "added" log nor the start step runs.
            logger.log(Level.SEVERE, "Error while Scheduling Mail Fetching");
            throw exception;
        }
        logStr.append(username).append(" has added a new mail fetching schedule.");
        logger.log(Level.INFO,logStr.toString());
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings",logStr.toString(),null,2,1);

		if( startSchedule) {
            logStr = new StringBuilder();
            logStr.append(username);

            DataObject taskInputDO = ResourcesUtil.getInstance().constructDataObject();
            Row taskInputRow = new Row("Task_Input");
            taskInputDO.addRow(taskInputRow);

            Scheduler sc = CalendarScheduler.getScheduler();
            // Starts the task from MailFetchingTemplate under this helpdesk's schedule name, with
            // an empty Task_Input row as its input.
            sc.scheduleTask(getMailFetchingScheduleName(), "MailFetchingTemplate", taskInputDO, 2, 500, -1, "MailFetching");
            logStr.append(" has started mail fetching schedule");
            logger.log(Level.INFO,logStr.toString());
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings",logStr.toString(),null,2,1);
        }

    }

    /**
     * Needs a non-empty schedule DataObject that holds Periodic and Schedule rows, and throws when
     * it is null or empty. The stored interval is written back only when it differs from the
     * configured one. The task input is then enabled and a start history entry is recorded.
     */
    public void updateAndStartMailFetchingSchedule(DataObject scheduleDO) throws Exception {

       StringBuilder builder = new StringBuilder();
       String username;
       try{
            username = ServiceDeskUtil.getInstance().getLoginName();
        }catch(Exception ex){
            username="System";
        }
       if(scheduleDO != null && !scheduleDO.isEmpty()) {
            Row periodicRow = scheduleDO.getRow("Periodic");
            Long existingTimePeriod = (Long)periodicRow.get("TIME_PERIOD");
            Long currentTimePeriod = getMailFetchingScheduleInterval();
            // For example, a stored period of 5 and a configured period of 10 causes an update.
            // Equal values skip the database write.
            if(!existingTimePeriod.equals(currentTimePeriod)) {
                periodicRow.set("TIME_PERIOD", currentTimePeriod);
                scheduleDO.updateRow(periodicRow);
                ResourcesUtil.getInstance().update(scheduleDO);
                builder.append(" has updated the mail fetching interval.");
                logger.log(Level.INFO,builder.toString());
            }
            ServiceDeskUtil.enableTaskInputForSchedule(getMailFetchingScheduleName(), "MailFetchingTemplate", "MailFetching");
            addHistoryForMailSchedule("edit", true, null, scheduleDO.getRow("Schedule").getLong("SCHEDULE_ID"));
            builder.append(username).append(" has started the mail fetching schedule");
            com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().populateSystemLog(
                            "Admin",
                            "Email Settings",
                            builder.toString(),
                            null,
                            2,
                            2);
        }else {
            throw new Exception("Empty schedule dataobject is being passed");
        } 
    }

    /**
     * Stops fetching by disabling the schedule's task input instead of deleting the schedule, so
     * the update-and-start method can turn it back on later. The given cause goes into both the
     * history and the system log.
     */
    public void stopMailFetchingSchedule(String cause)throws Exception{
       StringBuilder builder = new StringBuilder();
       String username;
       try{
            username = ServiceDeskUtil.getInstance().getLoginName();
        }catch(Exception ex){
            username = "System";
        }
       builder.append(username);

        String scheduleName = MailUtilities.getInstance().getMailFetchingScheduleName();
        // Looks up the schedule id by this helpdesk's schedule name. When no row matches, the
        // history entry is recorded against id 1.
        Long scheduleId = (Long) DBUtilities.getInstance().getResultObject("Schedule", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule","SCHEDULE_NAME"), scheduleName, 0),"SCHEDULE_ID");
        CalendarScheduler.disableTaskInputForSchedule(scheduleName);
        addHistoryForMailSchedule("edit",false, cause, scheduleId == null ? 1L : scheduleId);
       builder.append(" has stopped the mail fetching schedule");
       logger.log(Level.INFO,builder.toString());
       com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().populateSystemLog(
            "Admin",
            "Email Settings",
            builder.toString(),
            cause,
            2,
            2);
    }
}
