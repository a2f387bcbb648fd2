/*
 * Checks whether the configured incoming mailbox can be reached and turns the outcome into a
 * localized success or failure message. connectIncomingJavaMail reads the IncomingMailServer row
 * and its MailPortDetails row. It builds JavaMail properties for SSL, STARTTLS, XOAUTH2, a custom
 * trust store and a proxy, then connects a store and opens the mailbox folder. It records a
 * numeric result code, with 1 meaning success, in a FetcherConnectionMap.
 * checkIncomingConnectivity reads that code, plus the optional error-folder code, and produces a
 * JSON object with a type and a message.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.pop3.POP3SSLStore;
import org.eclipse.angus.mail.pop3.POP3Store;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import okhttp3.Request;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.mail.sender.SenderConnectionMap;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.microsoft.graph.core.ClientException;
import java.net.URI;
import java.util.EnumSet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import com.adventnet.servicedesk.task.LicenseExpire;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHSettings;
import com.microsoft.graph.http.GraphServiceException;
import java.net.URISyntaxException;
import javax.servlet.http.HttpServletResponse;
import okhttp3.OkHttpClient;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.servicedesk.mail.sender.MailSender;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.ssl.util.common.HandshakeRequest;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import java.net.MalformedURLException;
import java.net.URL;
import org.json.JSONArray;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Matcher;
import org.apache.commons.lang3.RegExUtils;

public class MailUtilities {
    /**
     * Shared instance, created lazily by getInstance and reused by every later call.
     */
    private static MailUtilities mailutilities = null;
    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());
    private static final List<String> OUTGOINGTABLENAMES = Arrays.asList("OutgoingMailServer","OutgoingMailAliases","SMTPAuthLoginInfo","PasswordInfo");
    /**
     * Transport identifiers passed to FetcherConnectionMap, to the OAuth token lookup, to the
     * trust store module name and to proxy error mapping, so each of these knows which mail path
     * is in use.
     */
    public static final String JAVA_MAIL = "javamail";
    public static final String EWS_MAIL = "ews";
    public static final String GRAPH_MAIL = "graph";
    /**
     * Returns the cached instance, building it on first use; under an MSP license it first tries a
     * registered replacement class.
     */
    public static MailUtilities getInstance()
    {
        if(mailutilities==null)
        {
            // With an MSP license the instance comes from the util-class registry under
            // "MAIL_UTIL" and is cast to this type; if that throws, the error is only logged and
            // the plain class is used below.
            if (ServiceDeskUtil.isMSPLicense()) {
                try
                {
                    ServiceDeskUtil.getInstance();
                    mailutilities = (MailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", null);
                }
                catch (Exception ex)
                {
                    logger.log(Level.SEVERE,"Exception while getting instance of MailUtilities for MSP.",ex);
                }
            }
            // Covers both the non-MSP case and an MSP lookup that failed or returned null, so the
            // method never returns null.
            if (mailutilities == null)
            {
                mailutilities = new MailUtilities();
            }
        }
        return mailutilities;
    }public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailOption) throws Exception {
		SDResourceBundle bnd=new SDResourceBundle(request);
		JSONObject connectivityJson = new JSONObject();
		FetcherConnectionMap connectionMap=getIncomingConnectionMap(true,mailOption);
		long conRes= connectionMap.getConnectionResult();
		String pendingMailCount;
		String message;
		// Only result code 1 counts as success; any other code gets a failure message and "-" as
		// the pending count.
		if(conRes == 1) {
			pendingMailCount = String.valueOf(connectionMap.getPendingCount());
			request.setAttribute("tryConnection", "Connection Successful.");
	        message = bnd.getString("sdp.admin.email.saveandcheck.success");
		}
		else {
			// Map the connection result code to a user-facing message
			switch((int)conRes) {
	        // -10 is the code connectIncomingJavaMail returns when the server settings cannot be
	        // read, before any connection is tried.
	        case -10:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.settings");
				break;
			// -30 is a generic store connection failure and -20 shares its message; 400 is grouped
			// with them.
			case -20:
	        case -30:
	        case 400:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
	            break;
			case -40:
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.cannotreadmailbox");
				break;
	        // -31 comes from an AuthenticationFailedException during store connect; 301 maps to
	        // the same authentication message.
	        case -31:
	        case 301:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
	            break;
	        case -36:
	        case 306:
	            message = bnd.getString("email.proxy.failure.authentication");
	            break;
	        case -37:
	        case 307:
	            message = bnd.getString("email.proxy.failure.configuration");
	            break;
	        // -32 (unknown host) and -35 (connect refused without a proxy) both report an
	        // unreachable host, as does 303.
	        case -32:
	        case 303:
	        case -35:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
				break;
			// -33 is returned when the connect error text contains "PKIX", that is, a certificate
			// path problem.
			case -33:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.popsmailbox");
	            break;
	        case 304:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity");
	            break;
	        case 305:
	        case 302:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
	            break;
			// The 4xx values each wrap a specific mail.graph.error text inside the generic
			// "admin.email.saveandcheck.failure" template, for example 429 yields the failure
			// template filled with the throttled text.
			case 401  :
	            message = bnd.getString("admin.email.saveandcheck.failure", new String[]{bnd.getString("mail.graph.error.unauthorized")});
	            break;

	        case 403:
	            message = bnd.getString("admin.email.saveandcheck.failure", new String[]{bnd.getString("mail.graph.error.forbidden")});
	            break;

	        case 404:
	            message = bnd.getString("admin.email.saveandcheck.failure", new String[]{bnd.getString("mail.graph.error.noresource")});
	            break;

	        case 405:
	            message = bnd.getString("admin.email.saveandcheck.failure",new String[]{bnd.getString("mail.graph.error.invalidmethod")});
	            break;

	        case 413:
	            message = bnd.getString("admin.email.saveandcheck.failure",new String[]{bnd.getString("mail.graph.error.maxlimit")});
	            break;

	        case 429:
	            message = bnd.getString("admin.email.saveandcheck.failure",new String[]{bnd.getString("mail.graph.error.throttled")});
	            break;

	        case 410:
	            message = bnd.getString("admin.email.saveandcheck.failure",new String[]{bnd.getString("mail.graph.error.missing")});
	            break;
				case 430:
					message = bnd.getString("admin.email.saveandcheck.failure",new String[]{bnd.getString("admin.testmail.incoming.37")});
					break;
				case 431:
					message = bnd.getString("admin.email.saveandcheck.failure",new String[]{bnd.getString("admin.testmail.incoming.36")});
					break;
	        // Any code not listed, for example an unmapped negative value, gets the
	        // unknown-failure text followed by a blank line and the general error text.
	        default:
	            message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown") + "\n\n" + bnd.getString("sdp.error");
				break;
			}
			pendingMailCount="-";
		}
		request.setAttribute("pendingMailCount", pendingMailCount);
		// The ERRORFOLDERENABLED flag from the common mail properties decides whether the
		// error-folder outcome is added to the message at all.
		Boolean errorFolderOption = (Boolean)connectionMap.getCommonMailProperties().get("ERRORFOLDERENABLED");
		boolean isSuccess = conRes == 1;
		if(errorFolderOption){
			Long errRes = connectionMap.getErrorConnectionResult();
			// A null error result means no error-folder check was recorded, so the main message is
			// left unchanged.
			if(errRes != null){
				String errorMessage;
				// On error-folder success the count is exposed and the success text is used;
				// otherwise the code's text is wrapped in the folder-connectivity template.
				if(errRes == 1){
					String errorMailsCount = String.valueOf(connectionMap.getErrorMailsCount());
					request.setAttribute("errorMailsCount", errorMailsCount);
					errorMessage = getErrorFolderExceptionMessage(errRes.intValue());
				}else{
					errorMessage = bnd.getString("mail.error.folder.connectivity",new String[]{getErrorFolderExceptionMessage(errRes.intValue())});
				}
				// Overall success needs both checks to pass: for example main code 1 with
				// error-folder code 52 reports "failure" even though the mailbox itself connected.
				isSuccess = isSuccess && errRes ==1;
				message = message + "\n" + errorMessage;
			}
		}
		connectivityJson.put("type", isSuccess ? "success" : "failure");
		connectivityJson.put("message",message);
		return connectivityJson;
	}
	
    /**
     * Maps an error-folder result code to a message in the current user's bundle. Null, 54 and any
     * unlisted code all give the 54 text. If building the bundle or a lookup throws, the fixed
     * English fallback below is returned instead.
     */
    public String getErrorFolderExceptionMessage(Integer errorCode){
        try {
            SDResourceBundle bnd=new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            if(errorCode == null){
            	return bnd.getString("mail.error.folder.failure.54");
			}
            switch (errorCode) {
                case 1:
                    return bnd.getString("mail.error.folder.success.1");
                case 50:
                    return bnd.getString("mail.error.folder.failure.50");
                case 51:
                    return bnd.getString("mail.error.folder.failure.51");
                case 52:
                    return bnd.getString("mail.error.folder.failure.52");
                case 53:
                    return bnd.getString("mail.error.folder.failure.53");
                case 54:
                    return bnd.getString("mail.error.folder.failure.54");
                default:
                    return bnd.getString("mail.error.folder.failure.54");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting error folder exception message.",ex);
        }
        return "Unknown error occurred. Please refer logs";
    }        
  

 /**
  * Opens a JavaMail store for the incoming server and records the outcome in a new
  * FetcherConnectionMap. Every path returns a map with a result code: -10 for settings errors, -3x
  * for connect errors, -40 for folder errors and 1 for success. When closeResource is false the
  * caller receives an open store and folder and becomes responsible for closing them.
  */
 private FetcherConnectionMap connectIncomingJavaMail(boolean closeResource, DataObject incoming)
    {
        Folder folder = null; Object storeObj = null;
        int port;
        FetcherConnectionMap connMap = new FetcherConnectionMap(MailUtilities.JAVA_MAIL);
        long conRes = 0L;
        String host = null,username=null,password=null,mailbox=null,protocol=null,tls="false";
        Long proxyId=null;
        java.util.Properties props=null;
        HashMap<String,Object> commonMap;
        MailAuthType authType;
        try
        {
            // Throwing here sends control to the catch below, so a missing server row ends in code
            // -10 like any other settings error.
            if (!(incoming.containsTable("IncomingMailServer")))
            {
                throw new NullPointerException("Mail server is empty");
            }
             commonMap = getCommonMailProperties();
            connMap.setCommonMailProperties(commonMap);
            Row incomingRow=incoming.getRow("IncomingMailServer");
            Long authTypeId=incomingRow.getLong("AUTHTYPEID");
            // The auth type decides where the password comes from: the stored USERPWD for BASIC,
            // or an OAuth access token for OAUTH.
            authType = MailAuthType.fromId(authTypeId);
            connMap.setAuthType(authType);
            host=incomingRow.getString("HOSTNAME");
            username=incomingRow.getString("USERNAME");
            // The folder name comes from the common mail properties, not from the server row.
            mailbox=(String) commonMap.get("mailbox");
            Long portid =incomingRow.getLong("PORTID");
            proxyId = incomingRow.getLong("PROXYID");
            // Selects the MailPortDetails row whose PORTID matches the server's; that row supplies
            // the protocol name, port number and TLS flag used for every later step.
            Criteria ct = new Criteria(Column.getColumn("MailPortDetails","PORTID"),portid,0);
            DataObject portDO=getMailPortDetails();
            Row mailPortDetails=portDO.getRow("MailPortDetails",ct);
            protocol=mailPortDetails.getString("EMAILTYPE");
            port=mailPortDetails.getLong("PORT").intValue();
            tls=mailPortDetails.getBoolean("TLSENABLED").toString();
            if (authType.equals(MailAuthType.BASIC))
            {
                password =incomingRow.getString("USERPWD");
            }
            else if (authType.equals(MailAuthType.OAUTH))
            {
                // For OAuth the access token stands in as the password; the IMAPS branch below
                // switches the mechanism to XOAUTH2 so the token is sent correctly.
                password = OauthMailUtil.getInstance()
                    .getAccessTokenValue(incomingRow.getLong("OAUTHCREDENTIALID"), true, MailUtilities.JAVA_MAIL);
                // A failed grant-type lookup is only logged, and the login stays the row's
                // USERNAME.
                try {
                    Object credId = incomingRow.getLong("OAUTHCREDENTIALID");
                    if (credId != null) {
                        JSONObject oauthJson = OauthUtil.getInstance().getOauthClientJson(credId);
                        String grantType = oauthJson.optString("oauth_grant_type", "authorization_code");
                        // App-only OAuth has no signed-in user, so the mailbox address is used as the login
                        if ("client_credentials".equals(grantType)) {
                            username = incomingRow.getString("PRIMARYEMAIL");
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not determine grant type for JavaMail OAuth", e);
                }
            }
        }
        catch (Exception etn)
        {
            logger.log(Level.SEVERE, "Error in getting mail fetching information.", etn);
            conRes = -10L;
            connMap.setConnectionResult(conRes);
            return connMap;
        }
        logger.log(Level.INFO,"port: {0}, protocol: {1}, tlsenabled: {2}",new Object[]{port,protocol,tls});
        logger.log(Level.FINE,"host : {0}",host);
         props = new java.util.Properties();
         String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        // For the SSL protocols the JDK SSL socket factory is set with fallback disabled, so the
        // connection never drops back to a plain socket; the port is set on both the factory and
        // the protocol.
        if (protocol.equalsIgnoreCase("pop3s"))
        {
            props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
            props.setProperty("mail.pop3.socketFactory.fallback", "false");
            props.setProperty("mail.pop3.socketFactory.port", (new Integer(port)).toString());
            props.setProperty("mail.pop3.port", (new Integer(port)).toString());
        }
        else if (protocol.equalsIgnoreCase("imaps"))
        {
            props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
            props.setProperty("mail.imap.socketFactory.fallback", "false");
            props.setProperty("mail.imap.socketFactory.port", (new Integer(port)).toString());
            props.setProperty("mail.imap.port", (new Integer(port)).toString());

            // STARTTLS is set explicitly both ways from the port row's TLSENABLED value rather
            // than left at the library default.
            if (tls.equalsIgnoreCase("true"))
            {
            	props.setProperty("mail.imap.starttls.enable", "true");
            }
            else
            {
            	props.setProperty("mail.imap.starttls.enable", "false");
            }

            if (authType.equals(MailAuthType.OAUTH)) {
                props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
            }
        }
        // The stores read their settings under their own protocol name (mail.imap., mail.pop3s., ...).
        if (protocol.equalsIgnoreCase("imap") || protocol.equalsIgnoreCase("pop3")) {
            props.setProperty("mail." + protocol.toLowerCase() + ".starttls.enable", tls);
        }
        if (authType.equals(MailAuthType.OAUTH)) {
            props.setProperty("mail." + protocol.toLowerCase() + ".auth.mechanisms", "XOAUTH2");
        }
        try
        {
           // If a custom trust store is configured for this module, its socket factory object
           // replaces the default one. put is used because the value is an object, not a string.
           // Any failure is logged and the connection continues with the settings above.
           String customTrustStoreModule = getCustomTrustStoreModuleName("incoming", MailUtilities.JAVA_MAIL, authType);
           if(MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)){
                 // The SSL stores connect through their socket factory; pop3 and imap take it for STARTTLS.
                 String defaultSocketFactoryProp = protocol.equalsIgnoreCase("pop3s") ? "mail.pop3s.socketFactory" : protocol.equalsIgnoreCase("imaps") ? "mail.imaps.socketFactory" : "mail." + protocol.toLowerCase() + ".ssl.socketFactory";
                 props.put(defaultSocketFactoryProp, MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
           }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Adding socketFactory for CustomTrustStore Failed for "+MailUtilities.JAVA_MAIL+".", e);
        }
        // A proxy is used only when the server row names one. Keys are built from the lower-cased
        // protocol, for example "mail.imaps.proxy.host". An empty host or port skips the proxy,
        // and credentials are added only when a proxy username is present.
        if (proxyId != null)
        {
           HashMap<String,String> proxyDetails = HttpClientUtil.fetchProxyDetails();
            if(proxyDetails != null){
               String proxyHostProp = "mail."+protocol.toLowerCase()+".proxy.host";
               String proxyPortProp = "mail."+protocol.toLowerCase()+".proxy.port";
               String proxyUserProp = "mail."+protocol.toLowerCase()+".proxy.user";
               String proxyPassProp  = "mail."+protocol.toLowerCase()+".proxy.password";
               String proxyHost = proxyDetails.get("proxyHost");
               String proxyPort = proxyDetails.get("proxyPort");
               String proxyUsername = proxyDetails.get("proxyUsername");
               String proxyPassword = proxyDetails.get("proxyPassword");
               if(!"".equals(proxyHost) && !"".equals(proxyPort)){
                   props.setProperty(proxyHostProp, proxyHost);
                   props.setProperty(proxyPortProp, proxyPort);
                   if(!"".equals(proxyUsername)){
                      props.setProperty(proxyUserProp, proxyUsername);
                      props.setProperty(proxyPassProp, proxyPassword);
                   }
                   logger.log(Level.INFO, "PROXY_CONFIGURED : Mail will be fetched from JAVAMAIL through the proxy server");
               }
            }
        }
        // Extra properties are added after the built-in ones; if this fails, the connection goes
        // ahead without them.
        try {
            checkAndAddMailProperties(protocol, props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting additional mail properties.  Hence not setting any additional mail properties.",e);
        }
        // getInstance, rather than the shared default session, gives each check its own session
        // built from these properties; no authenticator is needed because credentials are passed
        // to connect.
        Session session = Session.getInstance(props, null);
        try
        {
            Boolean isDebuggerEnabled = (Boolean) commonMap.get("maildebug");
            session.setDebug(isDebuggerEnabled);
            // The URLName carries the same host, port and credentials as the connect call; the
            // file part is left empty.
            URLName url = new URLName(protocol, host, port, "", username, password);
            // The store class follows the protocol: the SSL store classes for pop3s and imaps, and
            // the plain classes for pop3 and imap.
            if (protocol.equalsIgnoreCase("pop3s"))
            {
                storeObj = new POP3SSLStore(session, url);
            }
            else
            {
                if (protocol.equalsIgnoreCase("imaps"))
                {
                    storeObj = new IMAPSSLStore(session, url);
                }
                else if (protocol.equalsIgnoreCase("pop3"))
                {
                    storeObj = new POP3Store(session, url);
                }
                else if(protocol.equalsIgnoreCase("imap"))
                {
                    storeObj = new IMAPStore(session, url);
                }
            }
            logger.log(Level.INFO, "Obtained mail store from session.");
            ((Store)storeObj).connect(host, port, username, password);
            connMap.setStoreObject((Store) storeObj);
        }
        catch (AuthenticationFailedException afe)
        {
            logger.log(Level.SEVERE, "Check if the username and password are correct", afe);
            this.closeResources(folder, (Store) storeObj);
            conRes = -31L;
            connMap.setConnectionResult(conRes);
            return connMap;
        }
        catch (MessagingException mexcep)
        {
            this.closeResources(folder, (Store) storeObj);
            logger.log(Level.SEVERE, "Exception when connecting to store.", mexcep);
            conRes = -30L;
            // The PKIX check runs first and returns at once with -33. Otherwise the cause decides
            // the code: UnknownHostException gives -32 and ConnectException gives -35. With a
            // proxy configured, a ConnectException is instead mapped by
            // getErrorIdForProxyException.
            if (mexcep.toString().contains("PKIX")) {conRes=-33;connMap.setConnectionResult(conRes);return connMap;}
            if (mexcep.getCause() instanceof UnknownHostException) { conRes = -32L; }
            if(mexcep.getCause() instanceof ConnectException)
            {
                conRes = -35L;
                if(proxyId != null){
                    conRes = getErrorIdForProxyException(mexcep,MailUtilities.JAVA_MAIL).intValue();
                }
            }
            connMap.setConnectionResult(conRes);
            return connMap;
        }
        try
        {
            // Mode 2 is Folder.READ_WRITE; the pending count is the folder's total message count.
            folder = ((Store) storeObj).getFolder(mailbox);
            folder.open(2);
            Long pendingCount = (long) folder.getMessageCount();
            conRes = 1L;
            connMap.setDefaultFolder(folder);
            connMap.setPendingCount(pendingCount);
        }
        catch (MessagingException folderExcep)
        {
            logger.log(Level.SEVERE, "Exception when trying to open folder and get pending mail count.", folderExcep);
            // A folder failure keeps the store connected, so the error-folder check below still
            // runs on it.
            conRes = -40L;
        }
        // The error folder is checked through the same store whatever the main folder's outcome,
        // and its result is stored separately in the map.
        checkErrorFolderConnectivity(storeObj,connMap);
        connMap.setConnectionResult(conRes);
        connMap.setSessionObject(session);
        connMap.setIsImapConnection(storeObj instanceof IMAPStore);
        // This overwrites the folder set above; after a folder failure it stores null.
        connMap.setDefaultFolder(folder);
        // With closeResource true the map still holds the folder and store, but both are closed
        // before return, so it only serves as a result report.
        if (closeResource)
        {
            this.closeResources(folder, (Store) storeObj);
        }
        return connMap;
    }

/*
 * Checks that a configured error folder can be reached over a JavaMail Store, an EWS
 * ExchangeService or a Graph client. It records the result code, the folder and its mail count on
 * a FetcherConnectionMap, and saves a folder's identifier, once found by name, back into
 * CommonMailProperties. Other methods read and write the SMTP authentication flag in GlobalConfig,
 * copy extra mail properties into a Properties object, close JavaMail folders and stores, and load
 * incoming, outgoing and port settings. Loaded DataObjects and JSON are kept in a cache keyed by
 * name and registered with the tables they came from. Several lookups narrow rows with a null or
 * not-null criteria chosen by isESMOperation.
 */

    /**
     * Works out a result code for the error folder and stores it on connMap with
     * setErrorConnectionResult; nothing is set when either argument is null or the error folder is
     * disabled. The object's runtime type picks the protocol. With no stored identifier the folder
     * is searched by name ignoring case, and exactly one match is needed: none gives 51, several
     * give 52, and a single match's identifier is saved through updateFolderIdentifier.
     */
    private void checkErrorFolderConnectivity(Object object, FetcherConnectionMap connMap) {
        if (object != null && connMap != null) {
            HashMap<String, Object> commonMap;
            try {
                commonMap = connMap.getCommonMailProperties();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Failed to get commonMailProperties and so failed to check error folder connectivity", ex);
                // If the properties cannot be read, the code becomes 54, the same value used for
                // any later failure, and no folder check is done.
                connMap.setErrorConnectionResult(54L);
                return;
            }
            if ((Boolean) commonMap.get("ERRORFOLDERENABLED")) {
                // Zero means no outcome yet; each branch moves it to 1 on success or to one of 50
                // to 54, and the open-and-count steps run only while it is still zero.
                long errRes = 0L;
                try {
                    String folderName = (String) commonMap.get("ERRORFOLDERNAME");
                    String folderId = (String) commonMap.get("ERRORFOLDERIDENTIFIER");
                    if (!isNullOrEmptyString(folderName)) {
                        //If folder name is empty then no need to check for other values.
                        if (object instanceof Store) {
                            Store store = (Store) object;
                            if (isNullOrEmptyString(folderId)) {
                                ArrayList<Folder> errorFolders = new ArrayList<>();
                                // The "*" pattern in JavaMail lists folders at every depth, so
                                // nested folders are compared too, not just top-level ones.
                                for (Folder f : store.getDefaultFolder().list("*")) {
                                    if (folderName.equalsIgnoreCase(f.getName())) {
                                        errorFolders.add(f);
                                    }
                                }
                                if (errorFolders.isEmpty()) {
                                    errRes = 51L;
                                } else {
                                    if (errorFolders.size() > 1) {
                                        errRes = 52L;
                                    } else {
                                        // For JavaMail the full name serves as the identifier that
                                        // getFolder accepts below; errRes stays 0 so the next
                                        // block fetches and counts it.
                                        folderId = errorFolders.get(0).getFullName();
                                        updateFolderIdentifier(folderId);
                                    }
                                }
                            }
                            if (errRes == 0L) {//If errRes is 0 then one error folder present for sure.
                                try {
                                    // Reached both with an identifier stored earlier and with one
                                    // just found; the folder is not opened here, only counted, and
                                    // closeResources later closes it only if it is open.
                                    Folder errorFolder = store.getFolder(folderId);
                                    Long errorMailsCount = (long) errorFolder.getMessageCount();
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(errorFolder);
                                    connMap.setErrorMailsCount(errorMailsCount);
                                } catch (MessagingException me) {
                                    logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count. Folder ID : {0}", folderId);
                                    logger.log(Level.SEVERE, "Exception trace - ", me);
                                    // A failure to get or count the known folder maps to 53,
                                    // keeping 54 for failures elsewhere in the check.
                                    errRes = 53L;
                                }
                            }
                        } else if (object instanceof ExchangeService) {
                            ExchangeService service = (ExchangeService) object;
                            if (isNullOrEmptyString(folderId)) {
                                ArrayList<microsoft.exchange.webservices.data.core.service.folder.Folder> errorFolders = new ArrayList<>();
                                // The view returns at most ten folders with only id and display
                                // name, searched over the whole tree from Root. The server filter
                                // already matches the name, and the loop rechecks it ignoring
                                // case. With more than ten matches only the first ten come back,
                                // which still counts as several.
                                FolderView fv = new FolderView(10);
                                PropertySet ps = new PropertySet(BasePropertySet.IdOnly);
                                ps.add(FolderSchema.DisplayName);
                                fv.setPropertySet(ps);
                                fv.setTraversal(FolderTraversal.Deep);
                                SearchFilter sf = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, folderName);
                                FindFoldersResults ffr = service.findFolders(WellKnownFolderName.Root, sf, fv);
                                for (microsoft.exchange.webservices.data.core.service.folder.Folder f : ffr.getFolders()) {
                                    if (folderName.equalsIgnoreCase(f.getDisplayName())) {
                                        errorFolders.add(f);
                                    }
                                }
                                if (errorFolders.isEmpty()) {
                                    errRes = 51L;
                                } else {
                                    if (errorFolders.size() > 1) {
                                        errRes = 52L;
                                    } else {
                                        // The EWS unique id becomes the stored identifier and is
                                        // bound to a Folder in the block below.
                                        folderId = errorFolders.get(0).getId().getUniqueId();
                                        updateFolderIdentifier(folderId);
                                    }
                                }
                            }
                            if (errRes == 0L) {
                                try {
                                    //If errRes is 0 then one error folder present for sure.
                                    microsoft.exchange.webservices.data.core.service.folder.Folder errorFolder = microsoft.exchange.webservices.data.core.service.folder.Folder.bind(service, new FolderId(folderId));
                                    Long errorMailsCount = (long) errorFolder.getTotalCount();
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(errorFolder);
                                    connMap.setErrorMailsCount(errorMailsCount);
                                } catch (Exception me) {
                                    logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                    errRes = 53L;
                                }
                            }
                        } else if (object instanceof GraphServiceClient) {
                            @SuppressWarnings("unchecked")
                            GraphServiceClient<Request> graphServiceClient = (GraphServiceClient<Request>) object;
                            // errorFolders collects name matches; innerChildFoldersList is a queue
                            // of ids of folders whose own children have not yet been fetched,
                            // filled by searchFolderForName.
                            List<MailFolder> errorFolders = new ArrayList<>();
                            List<String> innerChildFoldersList = new LinkedList<>();
                            if (isNullOrEmptyString(folderId)) {
                                // Top-level folders come 25 to a page with their direct children
                                // expanded, so each page covers two levels without extra calls.
                                MailFolderCollectionPage mailFoldersPage = graphServiceClient.me().mailFolders().buildRequest(new Option[0]).top(25).expand("childFolders").get();
                                if (mailFoldersPage != null) {
                                    List<MailFolder> mailFoldersList = mailFoldersPage.getCurrentPage();
                                    // Pages are walked until getNextPage is null or a page request
                                    // returns null. A null first page leaves errorFolders empty
                                    // and gives 51 once the queue is also empty.
                                    while (mailFoldersList != null) {
                                        for (MailFolder mailFolder : mailFoldersList) {
                                            searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, false);
                                        }
                                        if (mailFoldersPage.getNextPage() != null) {
                                            MailFolderCollectionRequestBuilder nextPageBuilder = mailFoldersPage.getNextPage();
                                            MailFolderCollectionRequest nextPageRequest = nextPageBuilder.buildRequest(new Option[0]);
                                            mailFoldersPage = nextPageRequest.get();
                                            if (mailFoldersPage != null) {
                                                mailFoldersList = mailFoldersPage.getCurrentPage();
                                            } else {
                                                mailFoldersList = null;
                                            }
                                        } else {
                                            mailFoldersList = null;
                                        }
                                    }
                                }
                                // Breadth-first descent. For Inbox > Projects > Errors, Inbox
                                // arrives on a page with Projects expanded; Projects has children,
                                // so its id is queued. Fetching Projects expands Errors, which
                                // matches. ignoreCurrentFolder is true because the queued folder
                                // was already compared as a child, so it is not counted twice.
                                while (innerChildFoldersList.size() > 0) {
                                    MailFolder mailFolder = graphServiceClient.me().mailFolders(innerChildFoldersList.remove(0)).buildRequest(new Option[0]).expand("childFolders").get();
                                    searchFolderForName(mailFolder, folderName, errorFolders, innerChildFoldersList, true);
                                }
                                if (errorFolders.isEmpty()) {
                                    errRes = 51L;
                                } else if (errorFolders.size() > 1) {
                                    errRes = 52L;
                                } else {
                                    // Unlike the other protocols, the single Graph match already
                                    // carries totalItemCount, so it is used directly and errRes
                                    // becomes 1. That skips the fetch-by-id block below.
                                    MailFolder errorFolder = errorFolders.get(0);
                                    updateFolderIdentifier(errorFolder.id);
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(errorFolder);
                                    connMap.setErrorMailsCount(errorFolder.totalItemCount.longValue());
                                }
                            }
                            if (errRes == 0L) {//If errRes is 0 then one error folder present for sure.
                                try {
                                    // Used only when an identifier was already stored: the folder
                                    // is fetched by id and its totalItemCount read.
                                    MailFolder mailFolder = graphServiceClient.me().mailFolders(folderId).buildRequest(new Option[0]).get();
                                    long errorMailsCount = mailFolder.totalItemCount.longValue();
                                    errRes = 1L;//everything is fine.
                                    connMap.setErrorFolder(mailFolder);
                                    connMap.setErrorMailsCount(errorMailsCount);
                                } catch (Exception me) {
                                    logger.log(Level.SEVERE, "Exception when trying to open error folder and get error mail count.", me);
                                    errRes = 53L;
                                }
                            }
                        }
                    } else {
                        // A missing folder name gives 50 without any server call.
                        errRes = 50L;
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to check error folder connectivity.", ex);
                    // Any other failure, including errors while searching for the folder, gives
                    // 54.
                    errRes = 54L;
                }
                // Reached for every outcome once the folder is enabled. This includes 0 when a
                // folder name is set but the object is none of the three client types.
                connMap.setErrorConnectionResult(errRes);
            }
        }
    }

    /**
     * Adds mailFolder, unless ignoreCurrentFolder is set, and each of its expanded children to
     * errorFolders when the display name equals folderName ignoring case. It also queues the ids
     * of children whose childFolderCount is above zero. Only the current page of childFolders is
     * read, and a null folder adds nothing.
     */
    private void searchFolderForName(MailFolder mailFolder, String folderName, List<MailFolder> errorFolders, List<String> innerChildFoldersList, boolean ignoreCurrentFolder) {
        if (mailFolder != null) {
            if (!ignoreCurrentFolder && folderName.equalsIgnoreCase(mailFolder.displayName)) {
                errorFolders.add(mailFolder);
            }
            // childFolders is filled only when the request expanded it; without it there is
            // nothing further to scan.
            List<MailFolder> childFolders = mailFolder.childFolders == null ? null : mailFolder.childFolders.getCurrentPage();
            if (childFolders == null) {
                return;
            }
            for (MailFolder childFolder : childFolders) {
                if (folderName.equalsIgnoreCase(childFolder.displayName)) {
                    errorFolders.add(childFolder);
                }
                // Folders with children of their own are fetched and searched later.
                if (childFolder.childFolderCount.intValue() > 0) {
                    innerChildFoldersList.add(childFolder.id);
                }
            }
        }
    }

    /**
     * Writes the found identifier into the first CommonMailProperties row so later checks can skip
     * the name search. An empty id or an empty table changes nothing. Failures are only logged, so
     * the connectivity result is not affected.
     */
    private void updateFolderIdentifier(String folderId) {
        try {
            if (!isNullOrEmptyString(folderId)) {
                DataObject commonDO = DataAccessUtil.getInstance().get("CommonMailProperties", (Criteria) null);
                if (!commonDO.isEmpty()) {
                    Row r = commonDO.getFirstRow("CommonMailProperties");
                    r.set("ERROR_FOLDER_IDENTIFIER", folderId);
                    commonDO.updateRow(r);
                    ResourcesUtil.getInstance().update(commonDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update error folder identifier.", ex);
        }
    }

    /**
     * Copies each row from getAdditionalMailProperties for the protocol into props, PROPNAME as
     * key and PROPVALUE as value. Rows missing either value are skipped, a later row with the same
     * name overwrites an earlier one, and a null iterator adds nothing.
     */
    public void checkAndAddMailProperties(String protocol, Properties props) throws Exception {
        Iterator iter = getAdditionalMailProperties(protocol);
        if (iter != null) {
            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                String propName = (String) tempRow.get("PROPNAME");
                String propValue = (String) tempRow.get("PROPVALUE");
                if (propName != null && propValue != null) {
                    logger.log(Level.INFO, "Property to be added : {0}, value : {1}", new String[]{propName, propValue});
                    props.setProperty(propName, propValue);
                }
            }
        }
    }

    /**
     * Closes the folder before its store. folder.close(true) expunges messages marked deleted.
     * Null, closed or disconnected arguments are skipped. Errors are logged, not thrown; an error
     * closing the folder also skips closing the store.
     */
    public void closeResources(Folder folder, Store store) {
        try {
            logger.log(Level.INFO, "Before closing folder in closeResources");
            if (folder != null && folder.isOpen()) {
                logger.log(Level.INFO, "folder is open so closing...");
                folder.close(true);
            }
            logger.log(Level.INFO, "before closing store");
            if (store != null && store.isConnected()) {
                logger.log(Level.INFO, "store is connected so closing...");
                store.close();
            }
        } catch (Exception xcep) {
            logger.log(Level.SEVERE, "Exception when closing folder/store", xcep);
        }
    }

    /**
     * Runs only for a javamail connection, where the stored folders are JavaMail Folder objects
     * that the casts accept. The error folder is closed alone first, then the default folder
     * together with the store, so the store is always closed last.
     */
    public void closeResources(FetcherConnectionMap connMap) {
        if (connMap != null && "javamail".equals(connMap.getMailServer())) {
            closeResources((Folder) connMap.getErrorFolder(), null);
            closeResources((Folder) connMap.getDefaultFolder(), connMap.getStoreObject());
        }
    }

    /**
     * Checks the flag with no helpdesk filter.
     */
    public boolean isSMTPAuthRequired(Long accountId) throws Exception {
        return isSMTPAuthRequired(accountId, null);
    }

    /**
     * Reads the REQUIRE_AUTHENTICATION value from the cached global config, narrowed by the
     * isESMOperation criteria. With an MSP license and a nonzero account id the parameter is
     * account-specific: account 5 looks up REQUIRE_AUTHENTICATIONFOR_ACC_5. A given helpdeskID
     * adds a HELPDESKID match. No matching row yields false, as does any value other than "true"
     * ignoring case.
     */
    public boolean isSMTPAuthRequired(Long accountId, Long helpdeskID) throws Exception {
        String data = "false";
        DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        globalDO = globalDO.getDataObject("GlobalConfig", (!isESMOperation()) ? applyNotNullCriteria("GlobalConfig") : applyNullCriteria("GlobalConfig"));
        String gconParameter = "REQUIRE_AUTHENTICATION";
        if (ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)) {
            gconParameter += "FOR_ACC_" + accountId;
        }
        Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", 0);
        Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter, 0);
        ct1 = ct1.and(ct2);
        if (helpdeskID != null) {
            ct1 = ct1.and(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskID, 0);
        }
        Object obj = globalDO.getValue("GlobalConfig", "PARAMVALUE", ct1);
        if (obj != null) {
            data = obj.toString();
        }
        logger.log(Level.INFO, " Is SMTP Authentication Required : {0}", data);

        return Boolean.parseBoolean(data);
    }

    /**
     * Sets the flag with no account, so the plain REQUIRE_AUTHENTICATION parameter is used.
     */
    public void setSMTPAuthentication(boolean isRequired) throws Exception {
        setSMTPAuthentication(isRequired, null);
    }

    /**
     * Upserts the GlobalConfig row under the same parameter name isSMTPAuthRequired builds. It
     * queries by category, parameter and the isESMOperation criteria, then adds a row when none
     * matches and otherwise updates the first match. A new row gets only CATEGORY, PARAMETER and
     * PARAMVALUE. Failures are logged and rethrown.
     */
    public void setSMTPAuthentication(boolean isRequired, Long accountId) throws Exception {
        try {
            String gconCategory = "SMTPOutgoingMail";
            String gconParameter = "REQUIRE_AUTHENTICATION";
            if (ServiceDeskUtil.isMSPLicense() && accountId != null && !accountId.equals(0L)) {
                gconParameter += "FOR_ACC_" + accountId;
            }
            // Stored as the text true or false, which Boolean.parseBoolean in isSMTPAuthRequired
            // reads back.
            String data = "" + isRequired;
            String table = "GlobalConfig";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table, "*"));
            Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), gconCategory, 0);
            Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter, 0);
            ct1 = ct1.and(ct2);
            ct1 = ct1.and(isESMOperation() ? applyNullCriteria("GlobalConfig") : applyNotNullCriteria("GlobalConfig"));
            sq.setCriteria(ct1);
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if (dObject.isEmpty()) {
                Row row = new Row(table);
                row.set("CATEGORY", gconCategory);
                row.set("PARAMETER", gconParameter);
                row.set("PARAMVALUE", data);
                dObject.addRow(row);
                ResourcesUtil.getInstance().add(dObject);
            } else {
                Row row = dObject.getFirstRow(table);
                row.set("PARAMVALUE", data);
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while setting SMTPAuthentication", e);
            throw e;
        }
    }

    /**
     * Loads all IncomingMailServer rows once and keeps them under INCOMING_MAIL_SERVER through
     * CacheUtil, tied to that table; later calls return the cached object while it is present. No
     * ESM criteria is applied.
     */
    public DataObject getIncomingMailServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
            CacheUtil.addToCache("INCOMING_MAIL_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }

    /**
     * Same cache-or-load pattern as the incoming mail server, for the IncomingEWSServer table
     * under INCOMING_EWS_SERVER.
     */
    public DataObject getIncomingEWSServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("IncomingEWSServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_EWS_SERVER");
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
            CacheUtil.addToCache("INCOMING_EWS_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }

    /**
     * Loads MailPortDetails, keeps only rows matching the isESMOperation criteria, and caches the
     * filtered copy. A cache hit returns it without filtering again.
     */
    public DataObject getMailPortDetails() throws Exception {
        List<String> tableNames = Arrays.asList("MailPortDetails");
        DataObject portDO = (DataObject) getFromCache("MAIL_PORT_DETAILS", tableNames);
        if (portDO == null) {
            portDO = DataAccessUtil.getInstance().get("MailPortDetails", (Criteria) null);
            portDO = portDO.getDataObject("MailPortDetails", !isESMOperation() ? applyNotNullCriteria("MailPortDetails") : applyNullCriteria("MailPortDetails"));
            addToCache("MAIL_PORT_DETAILS", portDO, tableNames);
        }
        return portDO;
    }

    /**
     * Builds {"basic": {type: {port, tls}}, "oauth": {...}} from the port rows, keyed by
     * EMAILTYPE, and caches it. Under an MSP license the rows are filtered by account and the key
     * carries it. Account 0 becomes null, giving the key MAIL_PORT_DETAILS_JSON_null, while a null
     * account keeps the plain key; both filter on a null ACCOUNTID. Without MSP all rows are used
     * under the plain key.
     */
    public JSONObject getMailPortDetailsJson(Long accountId) {
        List<String> tableNames = Arrays.asList("MailPortDetails");
        String cacheKey = "MAIL_PORT_DETAILS_JSON";
        if (ServiceDeskUtil.isMSPLicense() && accountId != null) {
            if (accountId.equals(0L)) {
                accountId = null;
            }
            cacheKey += "_" + accountId;
        }
        JSONObject mailPortDetailsJson = (JSONObject) getFromCache(cacheKey, tableNames);
        if (mailPortDetailsJson == null) {
            mailPortDetailsJson = new JSONObject();
            try {
                DataObject mailPortDetailsDO = getMailPortDetails();
                if (mailPortDetailsDO != null && !mailPortDetailsDO.isEmpty()) {
                    JSONObject basicJson = new JSONObject();
                    JSONObject oauthJson = new JSONObject();
                    Criteria cri = null;
                    if (ServiceDeskUtil.isMSPLicense()) {
                        cri = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, 0);
                    }
                    Iterator mailPortDetailsRows = mailPortDetailsDO.getRows("MailPortDetails", cri);
                    while (mailPortDetailsRows.hasNext()) {
                        Row mailPortDetailRow = (Row) mailPortDetailsRows.next();
                        JSONObject protocolDetail = new JSONObject();
                        protocolDetail.put("port", mailPortDetailRow.getLong("PORT"));
                        protocolDetail.put("tls", mailPortDetailRow.getBoolean("TLSENABLED"));
                        // Rows whose AUTHTYPEID maps to BASIC go under basic and every other type
                        // under oauth. A repeated EMAILTYPE within one group keeps the last row
                        // read.
                        if (MailAuthType.BASIC == MailAuthType.fromId(mailPortDetailRow.getLong("AUTHTYPEID"))) {
                            basicJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        } else {
                            oauthJson.put(mailPortDetailRow.getString("EMAILTYPE"), protocolDetail);
                        }
                    }
                    mailPortDetailsJson.put("basic", basicJson);
                    mailPortDetailsJson.put("oauth", oauthJson);
                }
                // Cached even when there are no rows, so an empty object is returned while the
                // entry lasts; an exception skips caching and returns whatever was built so far.
                addToCache(cacheKey, mailPortDetailsJson, tableNames);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting mail port details as JSON.", ex);
            }
        }
        return mailPortDetailsJson;
    }

    /**
     * Returns the outgoing server data from the cache, or runs the joined query once and caches
     * its result against all four tables it reads.
     */
    public DataObject getOutgoingJavaMailServer() throws Exception {
        DataObject mailDO = (DataObject) getFromCache("OUTGOING_MAIL_SERVER", OUTGOINGTABLENAMES);
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get(getOutgoingJavaMailServerQuery());
            addToCache("OUTGOING_MAIL_SERVER", mailDO, OUTGOINGTABLENAMES);
        }
        return mailDO;
    }

    /**
     * Starts at OutgoingMailServer, joins aliases and SMTP login info on SERVERID, and joins
     * PasswordInfo to the login info on PASSWORDID. It selects all server, login and password
     * columns but only three alias columns. The isESMOperation check picks the criteria on
     * OutgoingMailServer. Being protected, it can be overridden to change the query
     * getOutgoingJavaMailServer runs.
     */
    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"));
        sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SENDERNAME"));
        sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
        sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
        Join join1 = new Join("OutgoingMailServer", "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 1);
        sq.addJoin(join1);
        Join join2 = new Join("OutgoingMailServer", "SMTPAuthLoginInfo", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 1);
        sq.addJoin(join2);
        Join join3 = new Join("SMTPAuthLoginInfo", "PasswordInfo", new String[]{"PASSWORDID"}, new String[]{"PASSWORDID"}, 1);
        sq.addJoin(join3);
        Criteria portalOrEsmCriteria = !isESMOperation() ? applyNotNullCriteria("OutgoingMailServer") : applyNullCriteria("OutgoingMailServer");
        sq.setCriteria(portalOrEsmCriteria);

        return sq;
    }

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
            // The incoming aliases come back as one lowercased comma-joined string; the lowercased
            // address must equal one of its entries, whichever incoming server type is selected.
            if (incoming != null && !incoming.isEmpty() && Arrays.asList(incoming.split("\\s*,\\s*")).contains(emailid.toLowerCase().trim())) {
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
     * null when no type is selected or no enabled row or alias exists.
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
                mailaliases = sb.length() == 0 ? null : sb.substring(1).toLowerCase();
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
/**
 * Schedule names depend on the helpdesk id held in MDHThreadLocal, so the schedule methods act on
 * whichever helpdesk is set for the calling thread.
 */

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
            Authenticator.setDefault(HttpClientUtil.getProxyAuthenticator(proxyMap));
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

/*
 * Builds an audit-history entry for a change to mail settings by comparing an old and a new
 * snapshot of the configuration and collecting per-field differences. The caller passes both
 * snapshots and a parameter map that carries the module, the operation and side values that are
 * not in the snapshots, such as old port details, new passwords and authentication flags. Each
 * module branch reads the rows it needs, consumes its side values from the map, sets the
 * "entityId" the entry is keyed on, and appends differences to a shared list. The list and the
 * trimmed map are then handed to AdminAuditHistoryUtil, unless an edit produced no differences.
 */
/**
 * Holds only the mail-configuration history builder and its logger; the helpers it calls
 * (addToFieldDiffs, getMailPortDetails, addGraphDiffFields and others) are members of the same
 * class.
 */
	/**
	 * Convenience overload for callers with no prior differences; a fresh list is created inside
	 * the four-argument version.
	 */
	public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap) {
		populateMailConfigHistory(oldDO, newDO, paramsMap, null);
	}
	
	/**
	 * Side values are removed from paramsMap as they are read, so the map that reaches the audit
	 * call holds only what was not consumed, plus the keys added here ("entityId", "currentValue",
	 * "entity"). Callers should not expect the map to keep its inputs after this call.
	 */
	public void populateMailConfigHistory(DataObject oldDO, DataObject newDO, HashMap<String, Object> paramsMap, List<FieldDiff> fieldDiffs){
		try {
			String module = (String) paramsMap.get("module");
			String operation = (String) paramsMap.get("operation");
			// These four keys are removed for every module, even ones that never read them, so
			// they never reach the audit call.
			String oldMailOption = (String) paramsMap.remove("old_mail_option");
			String newMailOption = (String) paramsMap.remove("new_mail_option");
			MailAuthType oldAuthType =(MailAuthType) paramsMap.remove("old_auth_type");
			MailAuthType newAuthType =(MailAuthType) paramsMap.remove("new_auth_type");
			
			// Without a module there is no way to pick a branch, so nothing is recorded at all.
			if(module != null){
				// Caller-supplied differences are kept, and this module's differences are appended
				// after them.
				if(fieldDiffs==null){
					fieldDiffs=new ArrayList<FieldDiff>();
				}
				// Failures while reading rows or casting side values are logged here, and control
				// still reaches the audit step with whatever differences were gathered before the
				// failure.
				try{
					String newPassword = null;
					switch (module) {
						case "incoming_javamail":
							// The new auth type's id doubles as the entity id and as the
							// AUTHTYPEID used to find the server rows below; the toString calls in
							// this branch need new_auth_type to be present in the map.
							Long entityId = MailAuthType.getId(newAuthType);
							paramsMap.put("entityId",entityId);
							// A switch between connection options (old option non-null and
							// different from the new one) is recorded through
							// populateHistoryForConnectionProtocolChange plus a
							// connection_protocol marker and the new auth type. When the option is
							// unchanged, only the auth-type change is recorded.
							if (oldMailOption != null && !oldMailOption.equals(newMailOption)) {
								populateHistoryForConnectionProtocolChange(oldMailOption, true, MailAuthType.getId(oldAuthType),true,false); 
								addToFieldDiffs(fieldDiffs,"connection_protocol",null,true);
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
							}
							else if(oldMailOption!=null)
							{
								addToFieldDiffs(fieldDiffs,"auth_type",oldAuthType.toString(),newAuthType.toString());
							}
							// An add has no earlier server row to compare with, so only the new
							// auth type is recorded, exposed as "currentValue", and the row
							// comparison below is skipped.
							if ("add".equals(operation)) {
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
                                                                paramsMap.put("currentValue", newAuthType.toString());
								break;
							}
							Criteria serverIdCriteria = new Criteria(Column.getColumn("IncomingMailServer", "AUTHTYPEID"), entityId, 0);
							Row newIncomingRow = newDO.getRow("IncomingMailServer", serverIdCriteria);
							// The server id comes from the new row and is reused to find aliases
							// in both snapshots, so the server id is expected to be the same
							// before and after the change.
							Long serverId = newIncomingRow.getLong("SERVERID");
							Row oldIncomingRow = oldDO.getRow("IncomingMailServer", serverIdCriteria);
							addToFieldDiffs(fieldDiffs,"hostname",oldIncomingRow.getString("HOSTNAME"),newIncomingRow.getString("HOSTNAME"));
							addToFieldDiffs(fieldDiffs,"username",oldIncomingRow.getString("USERNAME"),newIncomingRow.getString("USERNAME"));
							// The new password is removed from the map whether or not it is used,
							// and is recorded only when non-empty, always with a null old value.
							if(!isNullOrEmptyString(newPassword=(String) paramsMap.remove("new_password"))){
								addPasswordToFieldDiffs(fieldDiffs,"password",null,newPassword);
							}
							
							DataObject oldAliasesDO = oldDO.getDataObject("IncomingMailAliases", new Criteria(new Column("IncomingMailAliases", "SERVERID"),serverId, 0));
							// The new aliases are read from the data store rather than from newDO,
							// so the value reflects whatever is stored at the moment this runs.
							DataObject newAliasesDO = DataAccessUtil.getInstance().get("IncomingMailAliases", new Criteria(new Column("IncomingMailAliases", "SERVERID"),serverId, 0));
							
							addToFieldDiffs(fieldDiffs,"email_addresses",getEmailAddresses(oldAliasesDO.getRows("IncomingMailAliases")),getEmailAddresses(newAliasesDO.getRows("IncomingMailAliases")));
							
							// Only the new port row is looked up; the old protocol, TLS flag and
							// port must come from the caller through the "old_*" keys.
							Row newPortRow = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"),newIncomingRow.getLong("PORTID"), 0));
							
							addToFieldDiffs(fieldDiffs,"protocol",paramsMap.remove("old_protocol"),newPortRow.getString("EMAILTYPE"));
							addToFieldDiffs(fieldDiffs,"tls_enabled",paramsMap.remove("old_tls_enabled"),newPortRow.getBoolean("TLSENABLED"));
							addToFieldDiffs(fieldDiffs,"port",paramsMap.remove("old_port"),newPortRow.getLong("PORT"));
							
							// Only whether a proxy is set is compared (true or false), so moving
							// from one proxy to another yields the same value on both sides.
							addToFieldDiffs(fieldDiffs,"proxy",oldIncomingRow.getLong("PROXYID") != null,newIncomingRow.getLong("PROXYID") != null);
							addToFieldDiffs(fieldDiffs,"primary_email",oldIncomingRow.getString("PRIMARYEMAIL"),newIncomingRow.getString("PRIMARYEMAIL"));
							// OAuth-specific differences are added only when the new auth type is
							// OAUTH, read from the remaining map entries.
							if (MailAuthType.OAUTH.equals(newAuthType)) {
								populateOauthFieldDiffs(fieldDiffs,paramsMap);
							}
							break;
						// Same flow as the Java mail branch, but the rows come from
						// IncomingEWSServer, and the addresses sit in the server row's EMAILID
						// column instead of an alias table.
						case "incoming_ewsmail":
							entityId = MailAuthType.getId(newAuthType);
							paramsMap.put("entityId",entityId);
							if(oldMailOption!=null&&!oldMailOption.equals(newMailOption)){
								populateHistoryForConnectionProtocolChange(oldMailOption, true,MailAuthType.getId(oldAuthType),true,false); 
								addToFieldDiffs(fieldDiffs,"connection_protocol",null,true);
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
							}
							else if(oldMailOption!=null)
							{
							    addToFieldDiffs(fieldDiffs,"auth_type",oldAuthType.toString(),newAuthType.toString());
							}
							if ("add".equals(operation)) {
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
								paramsMap.put("currentValue", newAuthType.toString());
								break;
							}
							serverIdCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "AUTHTYPEID"), entityId, 0);
							newIncomingRow = newDO.getRow("IncomingEWSServer", serverIdCriteria);
							oldIncomingRow = oldDO.getRow("IncomingEWSServer", serverIdCriteria);
							addToFieldDiffs(fieldDiffs,"connect_url",oldIncomingRow.getString("SERVERURL"),newIncomingRow.getString("SERVERURL"));
							
							// Both the old and new address strings go through sortEmailAddresses
							// before comparison.
							addToFieldDiffs(fieldDiffs,"email_addresses",sortEmailAddresses(oldIncomingRow.getString("EMAILID")),sortEmailAddresses(newIncomingRow.getString("EMAILID")));
							
							addToFieldDiffs(fieldDiffs,"username",oldIncomingRow.getString("USERNAME"),newIncomingRow.getString("USERNAME"));
							if(!isNullOrEmptyString(newPassword=(String) paramsMap.remove("new_password"))){
								addPasswordToFieldDiffs(fieldDiffs,"password",null,newPassword);				
							}
							addToFieldDiffs(fieldDiffs,"proxy",oldIncomingRow.getLong("PROXYID") != null,newIncomingRow.getLong("PROXYID") != null);
							addToFieldDiffs(fieldDiffs,"primary_email",oldIncomingRow.getString("PRIMARYEMAIL"),newIncomingRow.getString("PRIMARYEMAIL"));
							if (MailAuthType.OAUTH.equals(newAuthType)) {
								populateOauthFieldDiffs(fieldDiffs,paramsMap);
							}
							break;
						// Graph mail records only the connection_protocol marker on an option
						// switch, with no auth-type entry.
						case "incoming_graphmail":
							if(oldMailOption!=null&&!oldMailOption.equals(newMailOption)){
							    populateHistoryForConnectionProtocolChange(oldMailOption, true,MailAuthType.getId(oldAuthType),true,false); 
                                                            addToFieldDiffs(fieldDiffs,"connection_protocol",null,true);
							}
							// The entity id is taken from the new GraphMailServer row before the
							// add check, so it is set for both add and edit.
							paramsMap.put("entityId", (Long)newDO.getValue("GraphMailServer", "ID", (Criteria) null));
							if ("add".equals(operation)) {
								// Setting the list to null on add sends a null list to the audit
								// call; the size check below is skipped because the operation is
								// "add", not "edit".
								fieldDiffs=null;
								break;
							}
							addGraphDiffFields(true, fieldDiffs, oldDO, newDO, paramsMap);
							break;
						// With both snapshots present this is a settings edit; without them it can
						// only be a move-mails action signalled through the map.
						case "common_mail_property":
							if(oldDO!=null&&newDO!=null)
							{
								Row oldCommonRow = oldDO.getRow("CommonMailProperties", (Criteria) null);
								Row newCommonRow = newDO.getRow("CommonMailProperties", (Criteria) null);
								// The entity id comes from the old row's PROPID, so an entry is
								// keyed on the existing properties row.
								paramsMap.put("entityId",oldCommonRow.getLong("PROPID"));
								addToFieldDiffs(fieldDiffs,"fetch_interval",oldCommonRow.getLong("MAILFETCHINTERVAL"),newCommonRow.getLong("MAILFETCHINTERVAL"));
								addToFieldDiffs(fieldDiffs,"mail_debug",oldCommonRow.getBoolean("MAILDEBUG"),newCommonRow.getBoolean("MAILDEBUG"));
								addToFieldDiffs(fieldDiffs,"mail_debug_period_days",oldCommonRow.getLong("MAIL_DEBUG_PERIOD_DAYS"),newCommonRow.getLong("MAIL_DEBUG_PERIOD_DAYS"));
								addToFieldDiffs(fieldDiffs,"disable_new_request",oldCommonRow.getBoolean("DISABLENEWREQUEST"),newCommonRow.getBoolean("DISABLENEWREQUEST"));
								addToFieldDiffs(fieldDiffs,"exception_list",oldCommonRow.getString("EXCEPTIONLIST"),newCommonRow.getString("EXCEPTIONLIST"));

								addToFieldDiffs(fieldDiffs,"error_folder",oldCommonRow.getBoolean("ERROR_FOLDER_ENABLED"),newCommonRow.getBoolean("ERROR_FOLDER_ENABLED"));
								addToFieldDiffs(fieldDiffs,"error_folder_name",oldCommonRow.getString("ERROR_FOLDER_NAME"),newCommonRow.getString("ERROR_FOLDER_NAME"));
								addToFieldDiffs(fieldDiffs,"error_mails_threshold",oldCommonRow.getLong("ERROR_MAILS_THRESHOLD"),newCommonRow.getLong("ERROR_MAILS_THRESHOLD"));
								addToFieldDiffs(fieldDiffs,"error_mail_notification",oldCommonRow.getBoolean("ERROR_MAIL_NOTIFICATION_ENABLED"),newCommonRow.getBoolean("ERROR_MAIL_NOTIFICATION_ENABLED"));
							}
							else{
								// "action" is removed even when it is not "movemails"; in that
								// case no differences are recorded.
								if("movemails".equals(paramsMap.remove("action"))){
									paramsMap.put("entityId",1L);
									// The result must be stored as an Integer; any other type
									// fails the cast and is caught by the inner handler.
									int movemails_result =(int)paramsMap.remove("movemails_result");
									addToFieldDiffs(fieldDiffs,"move_mails",null,true);
									addToFieldDiffs(fieldDiffs,"move_mails_result",null,movemails_result);
								}
							}
							break;
						// Unlike the incoming branches, an unchanged option records auth_type only
						// when the old and new auth types actually differ.
						case "outgoing_javamail":
							entityId = MailAuthType.getId(newAuthType);
							paramsMap.put("entityId",entityId);
							if(oldMailOption!=null&&!oldMailOption.equals(newMailOption)){
								populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType),true,false);
								addToFieldDiffs(fieldDiffs,"connection_protocol",null,true);
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
								
							}
							else if(oldMailOption!=null&&!oldAuthType.equals(newAuthType)){
							   	addToFieldDiffs(fieldDiffs,"auth_type",oldAuthType.toString(),newAuthType.toString());
							}
							if ("add".equals(operation)) {
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
								paramsMap.put("currentValue", newAuthType.toString());
								break;
							}
							serverIdCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "AUTHTYPEID"), entityId, 0);
							Row newOutgoingRow = newDO.getRow("OutgoingMailServer", serverIdCriteria);
							// As in the incoming branch, the new row's server id is reused to find
							// the alias and login rows in the old snapshot.
							serverId = newOutgoingRow.getLong("SERVERID");
							Row oldRow = oldDO.getRow("OutgoingMailServer", serverIdCriteria);
							
							addToFieldDiffs(fieldDiffs,"hostname",oldRow.getString("HOSTNAME"),newOutgoingRow.getString("HOSTNAME"));
							addToFieldDiffs(fieldDiffs,"alternate_hostname",oldRow.getString("ALTERNATEHOSTNAME"),newOutgoingRow.getString("ALTERNATEHOSTNAME"));
							
							// Sender name and reply-to address live in the OutgoingMailAliases row
							// for the server, not in the server row itself.
							Row newAliasRow = newDO.getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0));
							Row oldAliasRow = oldDO.getRow("OutgoingMailAliases", new Criteria(Column.getColumn("OutgoingMailAliases", "SERVERID"), serverId, 0));
							
							addToFieldDiffs(fieldDiffs,"sender_name",oldAliasRow.getString("SENDERNAME"),newAliasRow.getString("SENDERNAME"));
							addToFieldDiffs(fieldDiffs,"reply_to",oldAliasRow.getString("FROMEMAILID"),newAliasRow.getString("FROMEMAILID"));
							newPortRow = getMailPortDetails().getRow("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "PORTID"),newOutgoingRow.getLong("PORTID"), 0));
							addToFieldDiffs(fieldDiffs,"protocol",paramsMap.remove("old_protocol"),newPortRow.getString("EMAILTYPE"));
							addToFieldDiffs(fieldDiffs,"tls_enabled",paramsMap.remove("old_tls_enabled"),newPortRow.getBoolean("TLSENABLED"));
							addToFieldDiffs(fieldDiffs,"port",paramsMap.remove("old_port"),newPortRow.getLong("PORT"));
							
							// Both flags are unboxed to boolean, so each key must be present; a
							// missing one throws, and the inner handler logs it after the earlier
							// differences were already added.
							Boolean oldRequiresAuthentication=(boolean) paramsMap.remove("old_authentication_required");
							Boolean newRequiresAuthentication=(boolean) paramsMap.remove("new_authentication_required");
							
							addToFieldDiffs(fieldDiffs,"requires_authentication",oldRequiresAuthentication,newRequiresAuthentication);
							String oldUsername = null;
							String oldPassword = null;
							// The old login name is read only if authentication was required
							// before and a login row exists, leaving it null otherwise.
							if(oldRequiresAuthentication){
								Row smtpAuthLoginRow = oldDO.getRow("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
								if(smtpAuthLoginRow != null){
									oldUsername=smtpAuthLoginRow.getString("LOGINNAME");
									Row passwordRow = oldDO.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), smtpAuthLoginRow.getLong("PASSWORDID"), 0));
									if(passwordRow != null){
										oldPassword=passwordRow.getString("DOMAINPASSWORD");
									}
								}
							}
							String newUsername = null;
							if(newRequiresAuthentication){
								Row newSmtpAuthLoginRow = newDO.getRow("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, 0));
								if(newSmtpAuthLoginRow!=null){
									newUsername=newSmtpAuthLoginRow.getString("LOGINNAME");
								}
							}
							// Username and password differences are recorded only when
							// authentication is now required; turning authentication off records
							// just the requires_authentication change.
							if(newRequiresAuthentication){
								addToFieldDiffs(fieldDiffs,"username",oldUsername,newUsername);
								if(!isNullOrEmptyString(newPassword=(String) paramsMap.remove("new_password"))){
									addPasswordToFieldDiffs(fieldDiffs,"password",null,newPassword);
								}
							}
							addToFieldDiffs(fieldDiffs,"proxy",oldRow.getLong("PROXYID") != null,newOutgoingRow.getLong("PROXYID") != null);
							if (MailAuthType.OAUTH.equals(newAuthType)) {
								populateOauthFieldDiffs(fieldDiffs,paramsMap);
							}
							break;
						// Outgoing EWS keeps sender name and reply-to address on the
						// OutgoingEWSServer row, so no alias lookup is needed.
						case "outgoing_ewsmail":
							entityId = MailAuthType.getId(newAuthType);
							paramsMap.put("entityId",entityId);
							if(oldMailOption!=null&&!oldMailOption.equals(newMailOption)){
								populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType),true,false);
								addToFieldDiffs(fieldDiffs,"connection_protocol",null,true);
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
							}
							else if(oldMailOption!=null)
							{
							    addToFieldDiffs(fieldDiffs,"auth_type",oldAuthType.toString(),newAuthType.toString());
							}
							if ("add".equals(operation)) {
								addToFieldDiffs(fieldDiffs,"auth_type",null,newAuthType.toString());
							        paramsMap.put("currentValue", newAuthType.toString());
								break;
							}
							serverIdCriteria = new Criteria(Column.getColumn("OutgoingEWSServer", "AUTHTYPEID"), entityId, 0);
							newOutgoingRow = newDO.getRow("OutgoingEWSServer", serverIdCriteria);
							oldRow = oldDO.getRow("OutgoingEWSServer", serverIdCriteria);
							 
							addToFieldDiffs(fieldDiffs,"connect_url",oldRow.getString("SERVERURL"),newOutgoingRow.getString("SERVERURL"));
							addToFieldDiffs(fieldDiffs,"username",oldRow.getString("USERNAME"),newOutgoingRow.getString("USERNAME"));
							if(!isNullOrEmptyString(newPassword=(String) paramsMap.remove("new_password"))){
								addPasswordToFieldDiffs(fieldDiffs,"password",null,newPassword);					
							}
							addToFieldDiffs(fieldDiffs,"sender_name",oldRow.getString("SENDERNAME"),newOutgoingRow.getString("SENDERNAME"));
							addToFieldDiffs(fieldDiffs,"reply_to",oldRow.getString("FROMEMAILID"),newOutgoingRow.getString("FROMEMAILID"));
							addToFieldDiffs(fieldDiffs,"proxy",oldRow.getLong("PROXYID") != null,newOutgoingRow.getLong("PROXYID") != null);
							if (MailAuthType.OAUTH.equals(newAuthType)) {
								populateOauthFieldDiffs(fieldDiffs,paramsMap);
							}
							break;
						case "outgoing_graphmail":
							if(oldMailOption!=null&&!oldMailOption.equals(newMailOption)){
								populateHistoryForConnectionProtocolChange(oldMailOption, false, MailAuthType.getId(oldAuthType),true,false);
								addToFieldDiffs(fieldDiffs,"connection_protocol",null,true);
							}
							paramsMap.put("entityId", (Long)newDO.getValue("GraphMailServer", "ID", (Criteria) null));
							if ("add".equals(operation)) {
								fieldDiffs=null;
								break;
							}
							// The false flag marks the outgoing side, matching the false passed to
							// the protocol-change call above.
							addGraphDiffFields(false, fieldDiffs, oldDO, newDO, paramsMap);
							break;
						// Parser settings arrive only through the map, and the entry is keyed on a
						// fixed entity id of 1.
						case "email_parser":
							paramsMap.put("entityId", 1L);
							// Boolean.valueOf is true only for "true" in any letter case; null or
							// any other text gives false, so a missing flag reads as disabled.
							Boolean emailParserEnabled=Boolean.valueOf((String)paramsMap.remove("email_parser_enabled"));
							String oldParserSubject=(String)paramsMap.remove("old_parser_subject");
							String parserSubject=(String)paramsMap.remove("parser_subject");
							String oldParserDelimiter=(String)paramsMap.remove("old_parser_delimiter");
							String parserDelimiter=(String)paramsMap.remove("parser_delimiter");
							addToFieldDiffs(fieldDiffs,"email_parser",Boolean.valueOf((String)paramsMap.remove("old_email_parser_enabled")),emailParserEnabled);
							addToFieldDiffs(fieldDiffs,"email_parser_subject",oldParserSubject,parserSubject);
							addToFieldDiffs(fieldDiffs,"email_parser_delimiter",oldParserDelimiter,parserDelimiter);						
							break;
						// No differences are added, so an "edit" of this module returns at the
						// empty-list check below, and only other operations reach the audit call.
						case "delimiter":
							paramsMap.put("entityId", 1L);
							paramsMap.put("entity", Entity.getByName(module));
							logger.log(Level.INFO,"delimiter history populate");
							break;
						// No entity id is set for this module. The schedule change is recorded as
						// the opposite state to the new one; for example, starting gives false to
						// true.
						case "mail_schedule":
							boolean isStart = (boolean) paramsMap.remove("is_start");
							String stopReason = (String) paramsMap.remove("stop_reason");
							addToFieldDiffs(fieldDiffs,"mail_schedule",!isStart,isStart);
							if(!isNullOrEmptyString(stopReason)) {
								// The stop reason is mapped by its leading text to a code: default
								// 1, "The current helpdesk " gives 4, configuration changes give
								// 2, an error gives 3. For example, "Fetching stopped due to an
								// error: timeout" yields 3.
								int reason = 1; //default
								if(stopReason.startsWith("The current helpdesk ")) {
									reason = 4;
								}
								else if(stopReason.startsWith("Fetching stopped due to configuration changes")) {
									reason = 2;
								}
								else if(stopReason.startsWith("Fetching stopped due to an error")) {
									reason = 3;
								}
								addToFieldDiffs(fieldDiffs,"reason",null,reason);
							}
							break;
						// An unknown module adds no differences, so an edit returns early, while
						// other operations are audited with an empty list.
						default:
							break;
					}
				}catch(Exception ex){
					// Logged as severe but not rethrown, so a partial difference list can still be
					// stored.
					logger.log(Level.SEVERE,"Failed to populate history for mail config",ex);
				}
				
				// An edit that changed nothing leaves no entry. The list can be null only on the
				// graph add path, where the operation check fails first and size() is never
				// called.
				if("edit".equals(operation) && fieldDiffs.size()==0){
					return; 
				}
				// The audit call receives the collected differences and the trimmed parameter map
				// carrying the entity id set by the branch.
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs,null, paramsMap);
			}
			else
			{
				logger.log(Level.INFO, "Module passed for history is null. History isn't added");
			}
		} catch (Exception ex) {
			// Catches failures outside the branch logic, such as a wrong type under the module,
			// operation, option or auth-type keys, or errors from the audit call itself, and logs
			// them at info level.
			logger.log(Level.INFO, "Failed to store history", ex);
		}
	}

/*
 * Builds outgoing mail connections and records audit differences for mail server settings. The
 * diff helpers compare old and new values, skip unchanged ones and collect FieldDiff entries that
 * go to the admin audit history. getOutgoingConnectionMap picks a javamail, ews or graph server
 * row and fills a SenderConnectionMap from it; the javamail path then derives SMTP properties from
 * that map and builds a jakarta.mail Session. authorizeInlineMedia moves inline images the current
 * or system user may copy from the caller's map into the returned map.
 */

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
                    // is not a String. STARTTLS takes it from the ssl key; the plain connection
                    // before it keeps the default factory.
                    props.put("mail.smtp.ssl.socketFactory", MailPKIXPathUtil.getInstance().getSocketFactoryForModule(customTrustStoreModule));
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
/**
 * Declares no instance fields, so any instance can be used and shared between callers.
 */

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


    /**
     * Returns the HELPDESKID of the first clash, or -1. A JavaMail server clashes when its host
     * equals the EWS URL's host and its login matches, or when any of its aliases is one of the
     * candidate addresses. An EWS server clashes on an exact URL plus login match, or on a shared
     * address. Graph servers are checked last, by address only.
     */
    private Long checkDuplicationForIncomingEWSMailServer(String ewsURL, String username, String emaildID) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HOSTNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        // The join brings in alias rows so that each server's addresses can be read later from the
        // same DataObject without a second query.
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);
        // Per the log lines, comparator 1 on HELPDESKID against the current helpdesk limits the
        // rows to other portals, and comparator 0 keeps only ISENABLED rows.
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        // This must come after setCriteria, because addRetiredPortalCriteria ANDs its condition
        // onto the criteria already set.
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        // The login is split once here and reused for every row compared below.
        HashMap<String, String> userDomainMap = getUserAndDomain(username);
        ArrayList<String> currentEwsMailIds = new ArrayList<String>(Arrays.asList(getAliasesAsString(emaildID).split(",")));
        // The login name itself joins the candidate addresses, so a stored alias equal to the EWS
        // username also counts as a clash.
        currentEwsMailIds.add(username);
        //When the two config is of different type, then duplication has to be checked based on hostname and username.
        logger.log(Level.INFO,"Checking Duplication for Incoming EwsMailServer with Incoming JavaMailServer of other portals");
        if (!dobj.isEmpty()) {
            String hostname = "";
            try {
                // If the URL cannot be parsed, hostname stays empty. The host test then matches
                // only rows whose HOSTNAME is also empty, and checking goes on with aliases.
                hostname = new URI(ewsURL).getHost();
            } catch (URISyntaxException e) {
                logger.log(Level.INFO, "Exception while handling the EWS URL", e);
            }
            Iterator itr = dobj.getRows("IncomingMailServer");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String jUsername = (String) row.get("USERNAME");
                String jHostname = (String) row.get("HOSTNAME");
                // Both conditions are needed. The same login on a different host, or a different
                // login on the same host, is not a clash here.
                if (hostname.equalsIgnoreCase(jHostname) && checkForDuplicateUsername(userDomainMap,jUsername)) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Hostname and username is already configured in another portal for Incoming JavaMailServer");
                    return (Long)row.getLong("HELPDESKID");
                }
                // Picks out of the joined result only the alias rows of this server, matched by
                // SERVERID.
                DataObject aliasesDO = dobj.getDataObject("IncomingMailAliases",new Criteria(new Column("IncomingMailAliases", "SERVERID"), (Object)row.getLong("SERVERID"), 0));
                for (Iterator<Row> aliasesIterator = aliasesDO.getRows("IncomingMailAliases"); aliasesIterator.hasNext(); ) {
                    Row aliasesRow = aliasesIterator.next();
                    // Stored aliases are lowercased and trimmed before lookup. The candidate list
                    // is compared as it was built, so matching depends on its case.
                    if (currentEwsMailIds.contains(aliasesRow.getString("EMAILID").toLowerCase().trim())) {
                        logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming JavaMailServer");
                        return (Long)row.getLong("HELPDESKID");
                    }
                }
            }
        }
        // The second query reuses the criteria pattern, with helpdesk and ISENABLED, on the EWS
        // table, which has no alias table joined.
        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "SERVERURL"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "USERNAME"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dobj = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if (!dobj.isEmpty()) {
            for (Iterator itr = dobj.getRows("IncomingEWSServer"); itr.hasNext(); ) {
                Row row = (Row) itr.next();
                String serverurl = row.getString("SERVERURL");
                String loginname = row.getString("USERNAME");
                String ewsMailId = row.getString("EMAILID").toLowerCase().trim();
                // Unlike the JavaMail branch, the full URL is compared case-sensitively, not just
                // its host.
                if (ewsURL.equals(serverurl) && checkForDuplicateUsername(userDomainMap,loginname)) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Server URL and username is already configured in another portal for Incoming EWSMailServer");
                    return (Long)row.getLong("HELPDESKID");
                }
                List<String> ewsMailIds = Arrays.asList(ewsMailId.split(","));
                boolean containsDuplicate = currentEwsMailIds.stream().anyMatch(ewsMailIds::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID is already configured in another portal for Incoming EWSMailServer");
                    return (Long)row.getLong("HELPDESKID");
                }
            }
        }
        // The Graph check uses the same -1 convention, so its result can be returned as it is.
        Long responsecode = checkEmailIdsInOtherGraph(currentEwsMailIds);
        if(responsecode!=-1L)
        {
            logger.log(Level.INFO,"Duplicate mail address found in other portal Graph table. So returning false");
        }
        else
        {
            logger.log(Level.INFO,"No Duplicated configurations for Incoming EwsMailServer with other portals");
        }

        return responsecode;
    }

    /**
     * Address-only variant of the EWS check. Logins and hosts are ignored, and the candidate
     * addresses come from getAliasesAsString(currentGraphMail) split on commas. Returns the first
     * clashing HELPDESKID or -1.
     */
    private Long checkDuplicationForIncomingGraph(String currentGraphMail) throws DataAccessException
    {
        ArrayList<String> currentGraphMails = new ArrayList<>(Arrays.asList(getAliasesAsString(currentGraphMail).split(",")));
        SelectQuery sq = new SelectQueryImpl(Table.getTable("IncomingMailServer"));
        // IncomingMailsServer
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailServer", "HELPDESKID"));

        // IncomingMailAliases
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "SERVERID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingMailAliases", "EMAILID"));
        Join join = new Join("IncomingMailServer", "IncomingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, 2);
        sq.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("IncomingMailServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingMailServer");
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty()){
            // Walks alias rows, not server rows, because the clash is found on an alias and the
            // owning server is looked up afterwards.
            Iterator aliasesRows = dataObject.getRows("IncomingMailAliases");
            while(aliasesRows.hasNext())
            {
                // The list holds one lowercased, trimmed alias per loop pass.
                List<String> aliasesMailIds = new ArrayList<>();
                Row aliasRow = (Row) aliasesRows.next();
                aliasesMailIds.add(aliasRow.getString("EMAILID").toLowerCase().trim());
                boolean containsDuplicate = aliasesMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    // Maps the matching alias back to its server row by SERVERID, so the owning
                    // portal's HELPDESKID can be read with getFirstValue.
                    criteria = new Criteria(Column.getColumn("IncomingMailServer", "SERVERID"), (Object)aliasRow.getLong("SERVERID"), 0);
                    DataObject duplicateMailserver =  dataObject.getDataObject("IncomingMailServer", criteria);
                    Long portalID = (Long) duplicateMailserver.getFirstValue("IncomingMailServer", "HELPDESKID");
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID ({0}) is already configured in another portal for JavaMailServer with portal ID : {1}",new Object[]{aliasRow.getString("EMAILID"), portalID});
                    return portalID;
                }
            }
        }
        logger.log(Level.INFO,"No duplicate configurations in other portals' javamail");
        // IncomingEWSServer
        sq = new SelectQueryImpl(Table.getTable("IncomingEWSServer"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "ID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("IncomingEWSServer", "HELPDESKID"));
        // Only the EMAILID list is needed here, so URL and login columns are not selected.
        criteria = new Criteria(Column.getColumn("IncomingEWSServer", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 1);
        criteria = criteria.and(new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0));
        sq.setCriteria(criteria);
        addRetiredPortalCriteria(sq, "IncomingEWSServer");
        dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty())
        {
            Iterator aliasesRows = dataObject.getRows("IncomingEWSServer");
            while(aliasesRows.hasNext())
            {
                Row aliasRow = (Row) aliasesRows.next();
                // Unlike the JavaMail aliases, the whole EMAILID string is lowercased and trimmed
                // before it is split on commas.
                List<String> ewsMailIds = Arrays.asList(aliasRow.getString("EMAILID").toLowerCase().trim().split(","));
                boolean containsDuplicate = ewsMailIds.stream().anyMatch(currentGraphMails::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO,"Duplicate configuration found in other portals ewsmail configuration");
                    return (Long)aliasRow.getLong("HELPDESKID");
                }
            }
        }
        logger.log(Level.INFO,"No duplicate configurations in other portals' ews");
        //GraphMailServer
        Long responseCode = checkEmailIdsInOtherGraph(currentGraphMails);
        if(responseCode!=-1L) {
            logger.log(Level.INFO,"Duplicate mail address found in other portal Graph table");
            return responseCode;
        }
        logger.log(Level.INFO,"No Duplicated configurations for Incoming GraphMailServer with other portals");
        return -1L;

    }

    /**
     * Adds to sq the joins tableName.HELPDESKID to HelpDeskDetails.ID and HelpDeskDetails.STATUSID
     * to HelpDeskStatusDefinition.ID. It then ANDs a condition on INTERNAL_NAME against
     * {"Retired"} using comparator 9.
     */
    private void addRetiredPortalCriteria(SelectQuery sq, String tableName) {
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
        sq.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
        sq.addJoin(new Join(tableName, "HelpDeskDetails", new String[]{"HELPDESKID"}, new String[]{"ID"}, 2));
        sq.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 2));
        // Precondition: sq already has criteria. Every caller here calls setCriteria first, and
        // calling and on a null criteria would fail.
        Criteria criteria = sq.getCriteria();
        criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"Retired"}, 9));
        sq.setCriteria(criteria);
    }

    /**
     * Scans enabled GraphMailServer rows of other helpdesks with ISINCOMING true and returns the
     * first HELPDESKID whose comma-separated EMAILID shares an entry with emailIds, or -1.
     */
    private Long checkEmailIdsInOtherGraph(List<String> emailIds) throws DataAccessException{
        SelectQuery sq =new SelectQueryImpl(Table.getTable("GraphMailServer"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "ID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "EMAILID"));
        sq.addSelectColumn(Column.getColumn("GraphMailServer", "HELPDESKID"));
        Criteria incomingCriteria = new Criteria(Column.getColumn("GraphMailServer","ISINCOMING"), (Object)true, 0);
        incomingCriteria =incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer","HELPDESKID"), (Object)MDHThreadLocal.getHelpdesk(), 1));
        incomingCriteria =incomingCriteria.and(new Criteria(Column.getColumn("GraphMailServer","ISENABLED"), (Object)true, 0));
        sq.setCriteria(incomingCriteria);
        addRetiredPortalCriteria(sq, "GraphMailServer");
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(sq);
        if(!dataObject.isEmpty())
        {
            Iterator graphRows = dataObject.getRows("GraphMailServer");
            while(graphRows.hasNext())
            {
                Row graphRow = (Row) graphRows.next();
                // These entries are split as stored, without lowercasing or trimming, so they must
                // equal the caller's strings exactly.
                List<String> otherGraphMailIds = Arrays.asList(graphRow.getString("EMAILID").split(","));
                boolean containsDuplicate = otherGraphMailIds.stream().anyMatch(emailIds::contains);
                if (containsDuplicate) {
                    logger.log(Level.INFO,"DUPLICATE_ERROR : Email-ID is already configured in another portal for GraphMailServer");
                    return (Long)graphRow.getLong("HELPDESKID");
                }
            }
        }
        return -1L;

    }
    private HashMap<String, String> getUserAndDomain(String username){
        HashMap<String, String> userNameAndDomain = new HashMap<>();
        try
        {
            int startIndex = 0;
            int endIndex = username.length();
            // Both separators are located up front. A backslash moves the start past the domain
            // prefix, and an @ cuts the end before the suffix.
            int backslash = username.indexOf("\\");
            int atrate = username.indexOf('@');
            if(backslash != -1){
                startIndex = backslash+1;
            }
            if(atrate!=-1){
                endIndex = atrate;
            }
            if(backslash != -1){
                userNameAndDomain.put("domain", username.substring(0,backslash));
            }
            else if(atrate != -1){
                userNameAndDomain.put("domain", username.substring(atrate+1));
            }
            // If the @ comes before the backslash, the start index passes the end index and
            // substring throws. In "a@b\c" the domain is already stored, so the map returns with a
            // domain but no username.
            userNameAndDomain.put("username", username.substring(startIndex,endIndex));
        }
        catch(Exception ex){
            // A failure is only logged. The map can come back empty, as with a null login that
            // fails on length, or partly filled.
            logger.log(Level.SEVERE,"Exception while splitting username and domain",ex);
        }
        return userNameAndDomain;
    }
    /**
     * Decides whether two logins name the same account, ignoring case. An empty or username-less
     * current map never matches.
     */
    private boolean checkForDuplicateUsername(HashMap<String, String> userAndDomain, String otherUserName){
        if(!userAndDomain.isEmpty()){
            String currentDomain = userAndDomain.get("domain");
            String currentTrimmedUserName = userAndDomain.get("username");
            // The other login is split the same way, so a null or malformed value gives null
            // parts. Since equalsIgnoreCase(null) is false, those never match.
            HashMap<String, String> split = getUserAndDomain(otherUserName);
            String otherDomain = split.get("domain");
            String otherTrimName = split.get("username");
            if(currentTrimmedUserName != null) {
                // If either side has no domain, only the user parts are compared. "jdoe" matches
                // "CORP\JDoe".
                if (currentDomain == null || otherDomain == null) {
                    return currentTrimmedUserName.equalsIgnoreCase(otherTrimName);
                } else {
                    return (currentDomain.equalsIgnoreCase(otherDomain)) && (currentTrimmedUserName.equalsIgnoreCase(otherTrimName));
                }
            }
        }
        return false;
    }

/*
 * Validates incoming and outgoing mail server forms, keeps a per-thread ESM flag, and reads or
 * updates mail properties, outgoing server validity and mail port details. The flag is set by
 * setEsmMailOperation and read by isESMOperation. It decides whether lookups and updates use rows
 * with a null HELPDESKID (ESM scope) or a non-null one (portal scope), so all work between a set
 * and its reset runs in ESM scope. checkOutgoingConnectivity sends a sample mail and stores the
 * outcome in IS_VALID_CONFIGURATION, which isOutgoingMailConfigured later reads back. Port lookups
 * filter a MailPortDetails data object by EMAILTYPE and AUTHTYPEID.
 */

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

/*
 * Copies the default helpdesk's outgoing mail configuration into the ESM directory, whose rows are
 * the ones stored with a null HELPDESKID. migrateDefaultOutgoingSettings is the entry point. It
 * reads the default helpdesk's JavaMail SMTP servers, EWS servers and outgoing Graph server
 * through MDHSettings, builds new rows with HELPDESKID set to null, and adds them together with
 * audit entries and trust store copies. The helpers getPort and getOAuthCredentialId write their
 * dependent rows first, so the new server rows can point at the ids they return. It then aligns
 * CommonMailProperties and a few MailProperties, and once past the MDH check it clears the mail
 * caches.
 */
/**
 * Keeps no state apart from the static logger, and every database read and write goes through
 * MDHSettings, so the methods depend only on their arguments and on the stored data.
 */

    /**
     * Copies one MailProperties entry from the IT portal row to the ESM row, using two separate
     * rules. PROPVALUE is copied only when it differs from defaultPropValue, compared ignoring
     * case. ENABLED is copied only when it is false. For example, a portal value of "30000"
     * against a default of "60000" updates the ESM value to "30000", while a portal value of
     * "60000" with ENABLED true issues no update at all. Any failure is logged here and not
     * thrown, so the caller's later properties are still processed.
     */
    private void updateMailProperties(DataObject mailPropertiesDO,Criteria portalCriteria,Criteria esmCriteria,String propName,String defaultPropValue)
    {
    	try{
    		Criteria propCriteria= new Criteria(Column.getColumn("MailProperties", "PROPNAME"), propName, QueryConstants.EQUAL, false);
    		Row portalRow=mailPropertiesDO.getRow("MailProperties",propCriteria.and(portalCriteria));
    		// The flag stays false unless a column was set, which keeps an UpdateQuery with no
    		// update columns from being run.
    		Boolean updateFlag=false;
    		UpdateQuery uq=new UpdateQueryImpl("MailProperties");
    		uq.setCriteria(propCriteria.and(esmCriteria));
    		String ITPortalValue=(String)portalRow.getString("PROPVALUE");
    		Boolean ITPortalEnabled=(Boolean)portalRow.getBoolean("ENABLED");
    		if(!(defaultPropValue.equalsIgnoreCase(ITPortalValue))){
    			uq.setUpdateColumn("PROPVALUE", ITPortalValue);
    			updateFlag=true;
    		}
    		if(!(ITPortalEnabled)){
    		uq.setUpdateColumn("ENABLED", ITPortalEnabled);
    		updateFlag=true;
    		}
    		if(updateFlag){
    			MDHSettings.getInstance().updateAllHelpdeskData(uq);
    		}
    	}
    	catch(Exception ex){
    		logger.log(Level.SEVERE,"Failed to update mail properties",ex);
    	}
    
    }
    
    /**
     * Runs the migration in a fixed order: JavaMail, then EWS, then Graph, then
     * CommonMailProperties, then MailProperties. The first exception skips every later step. That
     * exception is written to the system log and the server log but is not rethrown.
     */
    public void migrateDefaultOutgoingSettings() {
    	
    	logger.log(Level.FINE, "Inside migrateDefaultOutgoingSettings()");
    	// This return happens before the try block, so a non-MDH setup leaves the caches
    	// untouched.
    	if (!MDHSettings.getInstance().isMDHSetup())
    	{
    	    logger.log(Level.INFO,"Only one portal is available. So, copying IT helpdesk settings into ESM directory is aborted");
    	    return;
    	}
    	
    	try
    	{
    	    Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
    	    logger.log(Level.INFO,"default helpdeskid :: {0}",defaultHelpdeskId);
    	    
    	    //add Javamail
    	    SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
    	    // The left joins keep a server row even when it has no alias, SMTP login or password
    	    // row, so a server without SMTP authentication is still copied.
    	    sq.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
            sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SERVERID"));
            sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "FROMEMAILID"));
            sq.addSelectColumn(Column.getColumn("OutgoingMailAliases", "SENDERNAME"));
            sq.addSelectColumn(Column.getColumn("SMTPAuthLoginInfo", "*"));
            sq.addSelectColumn(Column.getColumn("PasswordInfo", "*"));
            Join join1 = new Join("OutgoingMailServer","OutgoingMailAliases", new String[]{"SERVERID"}, new String[] {"SERVERID"},Join.LEFT_JOIN);
            sq.addJoin(join1);
            Join join2 = new Join("OutgoingMailServer","SMTPAuthLoginInfo", new String[]{"SERVERID"}, new String[] {"SERVERID"},Join.LEFT_JOIN);
            sq.addJoin(join2);
            Join join3 = new Join("SMTPAuthLoginInfo","PasswordInfo", new String[]{"PASSWORDID"}, new String[] {"PASSWORDID"},Join.LEFT_JOIN);
            sq.addJoin(join3);
            sq.setCriteria(new Criteria(new Column("OutgoingMailServer", "HELPDESKID"), defaultHelpdeskId, QueryConstants.EQUAL));
            
            DataObject javamailPortalDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
            
            Criteria cri = GlobalConfigUtil.getInstance().getGlobalConfigCriteria("REQUIRE_AUTHENTICATION","SMTPOutgoingMail");
            cri = cri.and(new Criteria(new Column("GlobalConfig", "HELPDESKID"), defaultHelpdeskId, QueryConstants.EQUAL));
            // Falls back to "false" when the default helpdesk has no REQUIRE_AUTHENTICATION row.
            // The value is written to the ESM directory only inside the JavaMail block below, so
            // no GlobalConfig row is added when there are no JavaMail servers.
            String isSmtpAuthRequired = "false";
            DataObject globalConfigPortalDO = MDHSettings.getInstance().getAllHelpdeskData("GlobalConfig", cri);
            if(globalConfigPortalDO.containsTable("GlobalConfig")){
                isSmtpAuthRequired = (String)globalConfigPortalDO.getValue("GlobalConfig", "PARAMVALUE", (Criteria)null);
            }
            
            if (javamailPortalDO.containsTable("OutgoingMailServer"))
            {
                DataObject esmJavaDO = new WritableDataObject();
                Iterator javamailPortalRowsItr = javamailPortalDO.getRows("OutgoingMailServer",(Criteria)null);
                while(javamailPortalRowsItr.hasNext())
                {
                    Row portalRow = (Row) javamailPortalRowsItr.next();
                
                    //OutgoingMailServer
                    Row javaEsmRow = new Row("OutgoingMailServer");
                    javaEsmRow.set("HOSTNAME", portalRow.getString("HOSTNAME"));
                    javaEsmRow.set("ALTERNATEHOSTNAME", portalRow.getString("ALTERNATEHOSTNAME"));
                    // getPort also writes the port and TLS values into the matching ESM port row,
                    // and returns that row's PORTID, not the portal's.
                    javaEsmRow.set("PORTID", getPort(portalRow.getLong("PORTID")));
                    javaEsmRow.set("AUTHTYPEID", portalRow.getLong("AUTHTYPEID"));
                    // A null credential id stays null. Otherwise a copy of the credential is saved
                    // first, and its new id is stored here.
                    javaEsmRow.set("OAUTHCREDENTIALID", getOAuthCredentialId(portalRow.getLong("OAUTHCREDENTIALID")));
                    javaEsmRow.set("ISENABLED", portalRow.getBoolean("ISENABLED"));
                    javaEsmRow.set("PROXYID", portalRow.getLong("PROXYID"));
                    javaEsmRow.set("IS_VALID_CONFIGURATION", portalRow.getBoolean("IS_VALID_CONFIGURATION"));
                    javaEsmRow.set("HELPDESKID", null);
                    
                    //OutgoingMailAliases
                    Row aliasesEsmRow = getAliasesRow(javamailPortalDO, portalRow.getLong("SERVERID"));
                    // Gives the alias row the new server row's SERVERID, so both rows refer to the
                    // same server once they are added together in esmJavaDO.
                    aliasesEsmRow.set("SERVERID", javaEsmRow.get("SERVERID"));
                    
                    //SMTPAuthLoginInfo and PasswordInfo
                    Row smtpAuthEsmRow = getAuthRow(javamailPortalDO, portalRow.getLong("SERVERID"));
                    // A server without SMTP login details yields no auth row, and then only the
                    // server and alias rows are added.
                    if(smtpAuthEsmRow!=null)
                    {
                        smtpAuthEsmRow.set("SERVERID", javaEsmRow.get("SERVERID"));
                        esmJavaDO.addRow(smtpAuthEsmRow);
                    }
                    esmJavaDO.addRow(javaEsmRow);
                    esmJavaDO.addRow(aliasesEsmRow);
                
                    // The trust store module is chosen from the copied server's auth type. It is
                    // copied once for each server row, with the default helpdesk id and null as
                    // the other arguments.
                    MailAuthType authType = MailAuthType.fromId(javaEsmRow.getLong("AUTHTYPEID"));
                    String moduleName = getCustomTrustStoreModuleName("outgoing","javamail",authType);
                    MailPKIXPathUtil.getInstance().copyTrustStore(moduleName,defaultHelpdeskId,null);
                }
                //GlobalConfig
                Row globalconfigesmrow = new Row("GlobalConfig");
                globalconfigesmrow.set("CATEGORY","SMTPOutgoingMail");
                globalconfigesmrow.set("PARAMETER","REQUIRE_AUTHENTICATION");
                globalconfigesmrow.set("PARAMVALUE",isSmtpAuthRequired);
                globalconfigesmrow.set("DESCRIPTION","Status of Outgoing Mail Configuration Authentication");
                globalconfigesmrow.set("HELPDESKID",null);
                esmJavaDO.addRow(globalconfigesmrow);
                logger.log(Level.INFO,"Going to add javamail for ESM directory");
                // All JavaMail server, alias, auth and GlobalConfig rows collected in the loop are
                // added in this single call, after the loop ends.
                esmJavaDO = MDHSettings.getInstance().addAllHelpdeskData(esmJavaDO);
                // One audit entry is written for the whole JavaMail copy, not one per server.
                addESMHistory("outgoing_javamail");
            }
            
            //add EWS
            DataObject ewsPortalDO = MDHSettings.getInstance().getAllHelpdeskData("OutgoingEWSServer", new Criteria(new Column("OutgoingEWSServer", "HELPDESKID"), defaultHelpdeskId, QueryConstants.EQUAL));
            if(ewsPortalDO.containsTable("OutgoingEWSServer"))
            {
                DataObject esmEwsDO = new WritableDataObject();
                Iterator ewsPortalRowsItr = ewsPortalDO.getRows("OutgoingEWSServer",(Criteria)null);
                while(ewsPortalRowsItr.hasNext())
                {
                    Row portalRow = (Row) ewsPortalRowsItr.next();
                    
                    Row ewsEsmRow = new Row("OutgoingEWSServer");
                    ewsEsmRow.set("SERVERURL", portalRow.getString("SERVERURL"));
                    ewsEsmRow.set("USERNAME", portalRow.getString("USERNAME"));
                    // The stored password string is copied exactly as it is held for the portal.
                    ewsEsmRow.set("USERPWD", portalRow.getString("USERPWD"));
                    ewsEsmRow.set("FROMEMAILID", portalRow.getString("FROMEMAILID"));
                    ewsEsmRow.set("SENDERNAME", portalRow.getString("SENDERNAME"));
                    ewsEsmRow.set("AUTHTYPEID", portalRow.getLong("AUTHTYPEID"));
                    ewsEsmRow.set("OAUTHCREDENTIALID", getOAuthCredentialId(portalRow.getLong("OAUTHCREDENTIALID")));
                    ewsEsmRow.set("ISENABLED", portalRow.getBoolean("ISENABLED"));
                    ewsEsmRow.set("PROXYID", portalRow.getLong("PROXYID"));
                    ewsEsmRow.set("IS_VALID_CONFIGURATION", portalRow.getBoolean("IS_VALID_CONFIGURATION"));
                    ewsEsmRow.set("HELPDESKID", null);
                    esmEwsDO.addRow(ewsEsmRow);
                    
                    MailAuthType authType = MailAuthType.fromId(ewsEsmRow.getLong("AUTHTYPEID"));
                    String moduleName = getCustomTrustStoreModuleName("outgoing","ews",authType);
                    MailPKIXPathUtil.getInstance().copyTrustStore(moduleName,defaultHelpdeskId,null);
                }
                logger.log(Level.INFO,"Going to add EWS for ESM directory");
                esmEwsDO = MDHSettings.getInstance().addAllHelpdeskData(esmEwsDO);
                addESMHistory("outgoing_ewsmail");
            }
            
            //add Graph
            Criteria outgoingCriteria = new Criteria(new Column("GraphMailServer","ISINCOMING"),Boolean.FALSE,QueryConstants.EQUAL);
            	outgoingCriteria = outgoingCriteria.and(new Criteria(new Column("GraphMailServer", "HELPDESKID"), defaultHelpdeskId, QueryConstants.EQUAL));
            DataObject graphPortalDO = MDHSettings.getInstance().getAllHelpdeskData("GraphMailServer",outgoingCriteria);
            // Only the first Graph row is copied, even if the criteria match several. The trust
            // store module always uses the OAUTH auth type.
            if(!graphPortalDO.isEmpty())
            {
                DataObject esmGraphDO = new WritableDataObject();
                Row graphPortalRow = graphPortalDO.getFirstRow("GraphMailServer");
                
                Row graphEsmRow = new Row("GraphMailServer");
                graphEsmRow.set("GRAPHENDPOINT",graphPortalRow.getString("GRAPHENDPOINT"));
                graphEsmRow.set("EMAILID", graphPortalRow.getString("EMAILID"));
                graphEsmRow.set("OAUTHCREDENTIALID", getOAuthCredentialId(graphPortalRow.getLong("OAUTHCREDENTIALID")));
                graphEsmRow.set("ISINCOMING", graphPortalRow.getBoolean("ISINCOMING"));
                graphEsmRow.set("ISENABLED", graphPortalRow.getBoolean("ISENABLED"));
                graphEsmRow.set("PROXYID", graphPortalRow.getLong("PROXYID"));
                graphEsmRow.set("IS_VALID_CONFIGURATION", graphPortalRow.getBoolean("IS_VALID_CONFIGURATION"));
                graphEsmRow.set("HELPDESKID", null);
                esmGraphDO.addRow(graphEsmRow);
                
                String moduleName = getCustomTrustStoreModuleName("outgoing","graph",MailAuthType.OAUTH);
                MailPKIXPathUtil.getInstance().copyTrustStore(moduleName,defaultHelpdeskId,null);
                logger.log(Level.INFO,"Going to add Graph for ESM directory");
                esmGraphDO = MDHSettings.getInstance().addAllHelpdeskData(esmGraphDO);
                addESMHistory("outgoing_graphmail");
            }
            
            //Add CommonMailProperties
            Criteria helpdeskCri =new Criteria(new Column("CommonMailProperties", "HELPDESKID"), defaultHelpdeskId, QueryConstants.EQUAL); 
            DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData("CommonMailProperties", helpdeskCri);
            // These rows are not inserted. The UpdateQuery below changes whichever
            // CommonMailProperties rows have a null HELPDESKID, so nothing changes when the ESM
            // directory has no such row.
            if(!portalDO.isEmpty()){
	            UpdateQuery uquery=new UpdateQueryImpl("CommonMailProperties"); 
		    	Boolean isEmailDebugEnabled = (Boolean) portalDO.getValue("CommonMailProperties", "MAILDEBUG", (Criteria)null);
                Long mailDebugPeriodDays = (Long) portalDO.getValue("CommonMailProperties", "MAIL_DEBUG_PERIOD_DAYS", (Criteria)null);
				uquery.setUpdateColumn("MAILDEBUG",isEmailDebugEnabled);
				uquery.setUpdateColumn("MAIL_DEBUG_PERIOD_DAYS",mailDebugPeriodDays);
				uquery.setCriteria(new Criteria(Column.getColumn("CommonMailProperties", "HELPDESKID"), null, QueryConstants.EQUAL));
				logger.log(Level.INFO,"Going to add CommonMailProperties for ESM directory");
				MDHSettings.getInstance().updateAllHelpdeskData(uquery);
				// A debug schedule is set up for the ESM directory only when debugging is on in
				// the portal. The period copied above is passed along with a schedule name built
				// for a null helpdesk id.
				if(isEmailDebugEnabled){
	            	logger.log(Level.INFO,"Going to add Email Debugging Schedule for ESM directory");
			    	createOrUpdateMailDebugSchedule(mailDebugPeriodDays, getEmailDebugScheduleName(null));
			    }
					   	
            }
			
			// update mailproperties
			DataObject mailPropertiesDO = MDHSettings.getInstance().getAllHelpdeskData("MailProperties", null);
			Criteria ITHelpdeskCriteria = new Criteria(Column.getColumn("MailProperties", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL);
			Criteria esmHelpdeskCriteria=new Criteria(Column.getColumn("MailProperties", "HELPDESKID"), null, QueryConstants.EQUAL);
			
			// The second value in each call is the default that the portal value is compared
			// against. A timeout is copied only when the portal differs from it, for example from
			// "60000" for mail.smtp.timeout.
			updateMailProperties(mailPropertiesDO,ITHelpdeskCriteria,esmHelpdeskCriteria,"mail.smtp.timeout","60000");
			updateMailProperties(mailPropertiesDO,ITHelpdeskCriteria,esmHelpdeskCriteria,"mail.smtps.timeout","60000");
			updateMailProperties(mailPropertiesDO,ITHelpdeskCriteria,esmHelpdeskCriteria,"mail.smtp.connectiontimeout","120000");
			updateMailProperties(mailPropertiesDO,ITHelpdeskCriteria,esmHelpdeskCriteria,"mail.smtps.connectiontimeout","120000");
    	}
    	catch (Exception ex)
    	{
    		try
            {
                // The flag is set only around the system log call, and the finally block removes
                // it so it does not carry over to later work on this thread.
                MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
                StringWriter sw = new StringWriter();
                // The full stack trace is turned into text so it can be stored as the detail of
                // the system log entry.
                ex.printStackTrace(new PrintWriter(sw));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Email Settings",
                        "Exception while migrating default helpdesk's outgoing settings to ESM directory", sw.toString(), 1, 1);
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Failed to log exception", e);
            }
            finally
            {
                MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
            }
            logger.log(Level.SEVERE,"Failed to migrate default helpdesk's outgoing settings to ESM directory",ex);
    	}
    	finally
    	{
    	    try
    	    {
    	        // Runs whether the migration succeeded or failed, so none of the cached entries
    	        // for these tables outlive the rows written above.
    	        CacheManager.getCacheRepository().removeCachedData(Arrays.asList("GlobalConfig","OauthCredential", "OauthToken", "OutgoingMailServer","OutgoingEWSServer", "GraphMailServer", "MailPortDetails", "MailProperties", "CommonMailProperties"));
    	    }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Failed to clear cache", e);
            }
    	}
	}
    
    // Records an admin audit entry noting that the ESM settings were copied from the default helpdesk
    private void addESMHistory(String entityName)
    {
        try
        {
            HashMap<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("module", entityName);
            paramsMap.put("operation", "edit");
            // Every entry uses the fixed entity id 1 and the system user. Only the module name
            // changes between the JavaMail, EWS and Graph entries.
            paramsMap.put("entityId", 1L);
            paramsMap.put("isCommonData", "true");
            paramsMap.put("userId", ServiceDeskUtil.getInstance().getSystemUser());
            List<FieldDiff> fieldDiffs = new ArrayList<>();
            // The diff records no old value and, as the new value, the name of the default
            // helpdesk.
            addToFieldDiffs(fieldDiffs, "copied_from", null, MDHSettings.getInstance().getHelpdeskName(MDHSettings.getInstance().getDefaultHelpdeskId()));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffs, null, paramsMap);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Failed to add ESM history", ex);
        }
    }
    
    /**
     * Despite its name, this method writes data. It loads the SMTP port rows for the default
     * helpdesk and for the ESM directory, finds the portal row with portId, and then finds the ESM
     * row with the same EMAILTYPE and AUTHTYPEID. Its PORT and TLSENABLED are overwritten with the
     * portal values. For example, portal port 465 with TLS on, for EMAILTYPE "smtps" and auth type
     * 1, updates the ESM "smtps"/1 row to 465 with TLS on and returns that row's own PORTID.
     */
    private Long getPort(Long portId) throws Exception
    {
        logger.log(Level.INFO,"inside getPort with portid :: {0}",portId);
        // The IN list holds both the default helpdesk id and null, so a single query returns both
        // the portal rows and the ESM rows.
        Criteria cri = new Criteria(new Column("MailPortDetails", "HELPDESKID"), new Long[] { MDHSettings.getInstance().getDefaultHelpdeskId(),null },QueryConstants.IN);
        cri = cri.and(new Criteria(new Column("MailPortDetails", "EMAILTYPE"), "smtp*", QueryConstants.LIKE));
        DataObject mailPortDO = MDHSettings.getInstance().getAllHelpdeskData("MailPortDetails", cri);
        Row portalRow = mailPortDO.getRow("MailPortDetails", new Criteria(new Column("MailPortDetails", "PORTID"),portId, QueryConstants.EQUAL));
        cri = new Criteria(new Column("MailPortDetails", "EMAILTYPE"), portalRow.getString("EMAILTYPE"), QueryConstants.EQUAL);
        cri = cri.and(new Criteria(new Column("MailPortDetails", "AUTHTYPEID"), portalRow.getLong("AUTHTYPEID"), QueryConstants.EQUAL));
        cri = cri.and(new Criteria(new Column("MailPortDetails", "HELPDESKID"), null, QueryConstants.EQUAL));
        
        // The ESM row is matched by EMAILTYPE and AUTHTYPEID, not by port number, so an existing
        // ESM port row is reused rather than a new one being created.
        Row esmRow = mailPortDO.getRow("MailPortDetails",cri);
        esmRow.set("PORT", portalRow.getLong("PORT"));
        esmRow.set("TLSENABLED", portalRow.getBoolean("TLSENABLED"));
        Long esmPortId = esmRow.getLong("PORTID");
        mailPortDO.updateRow(esmRow);
        // The whole mailPortDO, which holds the ESM row changed here, is passed back to be saved.
        MDHSettings.getInstance().updateAllHelpdeskData(mailPortDO);
        return esmPortId;
    }
    
    /**
     * Creates a new OauthCredential for the ESM directory, plus an OauthToken when the source has
     * one, both copied from the credential credId. It returns the new credential's id. Each call
     * makes a fresh copy, so two servers that share a portal credential end up with separate ESM
     * credentials.
     */
    private Long getOAuthCredentialId(Long credId) throws Exception
    {
        if(credId==null)
        {
            logger.log(Level.INFO,"inside getOauth credentialid returning null");
            return null;
        }
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("OauthCredential"));
        sq.addSelectColumn(Column.getColumn("OauthCredential", "*"));
        sq.addSelectColumn(Column.getColumn("OauthToken", "*"));
        // The left join keeps the credential even when it has no token row, which is why the token
        // part below is optional.
        Join join = new Join("OauthCredential","OauthToken", new String[] {"CREDENTIALID"}, new String[] {"CREDENTIALID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(new Column("OauthCredential","CREDENTIALID"),credId, QueryConstants.EQUAL));
        
        DataObject portalDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
        
        DataObject esmOauthDO = new WritableDataObject();
        
        //add OauthCredential
        Row esmRow = new Row("OauthCredential");
        Row portalRow = portalDO.getRow("OauthCredential");
        esmRow.set("CLIENTID", portalRow.getString("CLIENTID"));
        esmRow.set("CLIENTSECRET", portalRow.getString("CLIENTSECRET"));
        esmRow.set("AUTHURL", portalRow.getString("AUTHURL"));
        esmRow.set("TOKENURL", portalRow.getString("TOKENURL"));
        esmRow.set("SCOPE", portalRow.getString("SCOPE"));
        esmRow.set("OAUTHGRANTTYPE", portalRow.getString("OAUTHGRANTTYPE"));
        esmOauthDO.addRow(esmRow);
        
        //add OauthToken
        portalRow = portalDO.getRow("OauthToken");
        if (portalRow !=null) {
            Row esmtokenrow = new Row("OauthToken");
            // The token row takes the new credential row's CREDENTIALID, so the token attaches to
            // the copy and not to the portal credential.
            esmtokenrow.set("CREDENTIALID", esmRow.get("CREDENTIALID"));
            esmtokenrow.set("ACCESSTOKEN", portalRow.getString("ACCESSTOKEN"));
            esmtokenrow.set("ACCESSTOKENEXPIRY",portalRow.getLong("ACCESSTOKENEXPIRY"));
            esmtokenrow.set("REFRESHTOKEN",portalRow.getString("REFRESHTOKEN"));
            esmOauthDO.addRow(esmtokenrow);
        }
        else {
            logger.log(Level.INFO,"Corresponding oauthtoken row not available. So, not creating oauthtoken row");
        }
        
        // Both new rows are saved together in one call.
        MDHSettings.getInstance().updateAllHelpdeskData(esmOauthDO);
        
        // CREDENTIALID is read from esmOauthDO after the save, and this id is what the new server
        // rows store.
        return (Long)esmOauthDO.getValue("OauthCredential","CREDENTIALID",(Criteria)null);
    }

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

/*
 * Gathers mail-related helpers for a service desk. It builds the host list used for custom trust
 * store checks from the configured mail server rows, and reports which trust store modules are
 * enabled. It writes technician-space notifications, one notification row plus one user row per
 * admin, and refreshes the notification cache. It manages the one-off email debug schedule when
 * debug settings change, and produces sample email-command text for each portal. Most methods
 * catch and log failures and return a default, so callers get a value back rather than an
 * exception.
 */



    /**
     * Builds a JSON array of host entries, with host, port and TLS flags, for trust store
     * verification; entries from getURLsForOauth come first when OAuth details are given. For ews
     * and graph the host is the full endpoint URL with port -1 and do_https set. For other options
     * it is the server hostname with its configured port. Plain-text connections that are neither
     * secure protocols nor StartTLS add no entry.
     */
    private JSONArray getURLsForTrustStore(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostsArray = new JSONArray();
        if (oauthDetails != null) {
            hostsArray = getURLsForOauth(mailConfig, mailOption, oauthDetails);
        }

        Row mailRow = getMailServerRow("incoming".equals(mailConfig), mailOption, oauthDetails != null ? MailAuthType.OAUTH : MailAuthType.BASIC);

        if (!"ews".equals(mailOption) && !"graph".equals(mailOption)) {
            // Port, protocol and TLS flag are all read from the single MailPortDetails row whose
            // PORTID matches the server row's.
            DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
            Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), mailRow.getLong("PORTID"), 0);
            int port = Integer.parseInt(portDO.getValue("MailPortDetails", "PORT", portCriteria).toString());
            String protocol = portDO.getValue("MailPortDetails", "EMAILTYPE", portCriteria).toString();
            boolean isTLS = Boolean.parseBoolean(portDO.getValue("MailPortDetails", "TLSENABLED", portCriteria).toString());
            // StartTLS means TLS is enabled on a protocol that is not implicitly secure. For
            // example, smtp on port 587 with TLS gives isStartTLS true and an entry such as host
            // h, port 587, starttls true; smtps gives isStartTLS false and no starttls key.
            boolean isStartTLS = isTLS && !isSecuredProtocol(protocol);

            ArrayList<String> hostList = new ArrayList<>();
            hostList.add(mailRow.getString("HOSTNAME"));
            // Only the outgoing server row has an alternate host; both hosts get identical port
            // and TLS settings.
            if ("OutgoingMailServer".equals(mailRow.getTableName())) {
                String altHost = mailRow.getString("ALTERNATEHOSTNAME");
                if (altHost != null && !altHost.isEmpty()) {
                    hostList.add(altHost);
                }
            }

            if (isSecuredProtocol(protocol) || isStartTLS) {
                for (String host : hostList) {
                    JSONObject hostJson = new JSONObject();
                    hostJson.put("host", host);
                    hostJson.put("port", port);
                    if (isStartTLS) {
                        hostJson.put("starttls", isTLS);
                    }
                    hostsArray.put(hostJson);
                }
            }

        } else {

            // ews takes SERVERURL and graph takes GRAPHENDPOINT; a malformed value throws
            // MalformedURLException to the caller.
            URL serverUrl = mailOption.equals("ews") ? new URL(mailRow.getString("SERVERURL")) : new URL(mailRow.getString("GRAPHENDPOINT"));
            if (isSecuredProtocol(serverUrl.getProtocol())) {
                JSONObject hostJson = new JSONObject();
                hostJson.put("host", serverUrl.toString());
                hostJson.put("port", -1);
                hostJson.put("do_https", true);
                hostsArray.put(hostJson);
            }

            // Outgoing Graph mail also needs the Outlook host that getOutlookHostForGraphEndpoint
            // derives from the endpoint. It is flagged as the attachment upload host so it can be
            // told apart from the endpoint entry.
            if("graph".equals(mailOption) && "outgoing".equals(mailConfig)){
                String outlookHost = GraphUtil.getOutlookHostForGraphEndpoint(serverUrl.toString());
                if(outlookHost != null){
                    JSONObject outlookHostJson = new JSONObject();
                    outlookHostJson.put("host", "https://" + outlookHost);
                    outlookHostJson.put("port", -1);
                    outlookHostJson.put("do_https", true);
                    outlookHostJson.put("is_attachment_upload_host", true);
                    hostsArray.put(outlookHostJson);
                }
            }
        }

        return hostsArray;
    }

    /**
     * Checks every mail config, option and auth type combination and returns a comma-joined list
     * of the module names that have a custom trust store configured. Graph with basic auth is
     * skipped, leaving 10 of the 12 combinations. A failing combination is logged and skipped, so
     * the rest are still checked.
     */
    public String getEnabledCustomTrustStoreModules() throws Exception {
        List<String> mailConfigs = Arrays.asList("incoming","outgoing");
        List<String> mailOptions = Arrays.asList("javamail","ews","graph");
        List<String> authTypes = Arrays.asList("basic","oauth");

        StringBuilder enabledCustomTrustStoreModules = new StringBuilder();

        mailConfigs.forEach(mailConfig -> {
            mailOptions.forEach(mailOption -> {
                authTypes.forEach(authType -> {
                    try {
                        if(!mailOption.equals("graph") || !authType.equals("basic")){
                            String moduleName = getCustomTrustStoreModuleName(mailConfig, mailOption, MailAuthType.fromValue(authType));
                            if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
                                enabledCustomTrustStoreModules.append(moduleName).append(",");
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING,"Exception while checking for custom truststore for mailConfig :: mailOption :: authType ---> {0} :: {1} :: {2}", new Object[]{mailConfig, mailOption, authType});
                        logger.log(Level.WARNING,"Exception trace - ",e);
                    }
                });
            });
        });

        // Drops the trailing comma left by the loop, for example "a,b," becomes "a,b"; an empty
        // builder is returned as an empty string.
        if(enabledCustomTrustStoreModules.indexOf(",") != -1)
                enabledCustomTrustStoreModules.deleteCharAt(enabledCustomTrustStoreModules.lastIndexOf(","));
        return enabledCustomTrustStoreModules.toString();
    }

    private boolean isSecuredProtocol(String protocol) throws Exception {
        List<String> secured_protocols = Arrays.asList("https", "smtps", "pop3s", "imaps");
        return secured_protocols.contains(protocol);
    }

    /**
     * Returns the configured inline image size limit. The value defaults to 3 if the setting is
     * missing or not a number, and anything below -1 is raised to -1; for example -5 becomes -1,
     * while 0 and 7 pass through unchanged.
     */
    public Long getInlineImageMaxSizeUploadForMail() {
        Long maxSize = 3L;
        try {
            String paramvalue = getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "INLINEIMAGE_MAX_SIZE");
            maxSize = Long.parseLong(paramvalue);
            maxSize = Math.max(maxSize, -1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting the inlineimage max size. So proceeding with 3MB size limit", ex);
        }
        return maxSize;
    }


    /**
     * The property value is cast to boolean, so it must hold a Boolean; a null value would throw
     * on unboxing.
     */
    public boolean isMailDebugEnabled(){
        return (boolean) MailUtilities.getInstance().getCommonMailProperty("maildebug");
    }

    /**
     * Order matters here. The DynamicNotifications row must be in the DataObject before
     * addUserNotifications, which reads its id and checks the table is present. The cache is
     * updated only after the add succeeds. Nothing happens when technician space is disabled.
     */
    public void notifyTechSpace(String notifyType){
        try {
            if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();

                Row dynamicNotifyRow = getDynamicNotifyRow(notifyType, getOwnerForNotifyType(notifyType));
                notifyDO.addRow(dynamicNotifyRow);

                ArrayList<Long> techsToNotify = getTechIDsToBeNotified(notifyType);
                addUserNotifications(notifyDO, techsToNotify);

                DataAccessUtil.getInstance().add(notifyDO);

                if(notifyDO.containsTable("DynamicNotifications")){
                    NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifyDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending Technician space notifications", ex);
        }
    }

    private Row getDynamicNotifyRow(String notifyType, Long ownerId) throws Exception {
        Row dynamicNotifyRow = new Row("DynamicNotifications");
        dynamicNotifyRow.set("MODULE", "MAIL_FETCHING");
        Long moduleId = null;
        // Only the first key of the allowed range is used as the module id
        for (Iterator<Long> iterator = MDHSettings.getInstance().getAllowedRange().keySet().iterator(); iterator.hasNext();) {
            Long start = (Long) iterator.next();
            moduleId = start;
            break;
        }
        dynamicNotifyRow.set("MODULEID", moduleId);
        dynamicNotifyRow.set("NOTIFY_TYPE", notifyType);
        dynamicNotifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
        dynamicNotifyRow.set("OWNERID", ownerId);
        return dynamicNotifyRow;
    }

    /**
     * Connectivity, stopped and EWS/O365 error notifications are owned by the system user. Every
     * other type, and any failure to look up the system user, falls back to owner 1.
     */
    private Long getOwnerForNotifyType(String notifyType) {
        try {
            if ("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mail-ews-o365-error".equals(notifyType)){
                return ServiceDeskUtil.getInstance().getSystemUser();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting owner for notifyType", ex);
        }
        return 1L;
    }

    /**
     * Admins are notified for the same three types as in getOwnerForNotifyType plus
     * mail-processing-error; any other type yields an empty list, so no user rows are added.
     */
    private ArrayList<Long> getTechIDsToBeNotified(String notifyType) {
        try {
            if ("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mail-ews-o365-error".equals(notifyType) || "mail-processing-error".equals(notifyType)) {
                return getSDAdmins();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting techIDs to be notified", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Returns the ids keyed in the admin map; on failure the list stays empty rather than null.
     */
    public ArrayList<Long> getSDAdmins() {
        ArrayList<Long> sdAdmins = new ArrayList<>();
        try {
            sdAdmins = new ArrayList<>(MDHUtil.getInstance().getSDAdminList().keySet());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting SDAdmins", ex);
        }
        return sdAdmins;
    }

    /**
     * Each technician gets one UserNotifications row pointing at the first DynamicNotifications
     * row in the DataObject. A null or empty list, or a missing notification table, adds nothing.
     */
    private void addUserNotifications(DataObject notifyDO, ArrayList<Long> techList) {
        try {
            if (notifyDO != null && notifyDO.containsTable("DynamicNotifications") && techList != null && !techList.isEmpty()) {
                Iterator<Long> iterator = techList.iterator();
                while (iterator.hasNext()) {
                    Long techId = iterator.next();
                    Row userNotifyRow = new Row("UserNotifications");
                    userNotifyRow.set("DYNAMICNOTIFICATIONID", notifyDO.getFirstValue("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
                    userNotifyRow.set("USERID", techId);
                    notifyDO.addRow(userNotifyRow);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding user notifications", ex);
        }
    }

    /**
     * parseBoolean returns false for a null or missing value and for anything other than "true",
     * ignoring case.
     */
    public boolean getSkipInlineValidation() throws Exception {
        return Boolean.parseBoolean(MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "SKIP_INLINE_VALIDATION"));
    }

    /**
     * Picks the facility, hr or default sample by portal short name, ignoring case. It then
     * applies the override hook while the markers are still "##", and only after that swaps in the
     * delimiter. On failure it returns whatever content had been built, possibly an empty string.
     */
    public String getEmailCommandsSampleContent(String delimiter) {
        String sampleContent = "";
        try {
            String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
            if ("facility".equalsIgnoreCase(portalShortname)) {
                sampleContent = "##OPERATION=AddRequest##\n"
                        + "##CATEGORY=Electrical##\n"
                        + "##SUBCATEGORY=Damage or Remove##\n"
                        + "##ITEM=Faulty air conditioner##\n"
                        + "##LEVEL=Tier 1##\n"
                        + "##MODE=Web Form##\n"
                        + "##PRIORITY=High##\n"
                        + "##URGENCY=High##\n"
                        + "##IMPACT=High##\n"
                        + "##GROUP=Building Maintenance##\n"
                        + "##REQUESTER=Guest##\n"
                        + "##REQUESTTYPE=Incident##\n"
                        + "##ASSET=Samsung AC##\n"
                        + "##TECHNICIAN=administrator##\n"
                        + "##REQUESTTEMPLATE=Default Request##";
            } else if ("hr".equalsIgnoreCase(portalShortname)) {
                sampleContent = "##OPERATION=AddRequest##\n"
                        + "##CATEGORY=Forms and Policies##\n"
                        + "##SUBCATEGORY=Healthcare Policy##\n"
                        + "##ITEM=Renew##\n"
                        + "##LEVEL=Tier 1##\n"
                        + "##MODE=Web Form##\n"
                        + "##PRIORITY=High##\n"
                        + "##URGENCY=High##\n"
                        + "##IMPACT=High##\n"
                        + "##GROUP=Insurance Team##\n"
                        + "##REQUESTER=Guest##\n"
                        + "##REQUESTTYPE=Incident##\n"
                        + "##ASSET=Healthcare policy document##\n"
                        + "##TECHNICIAN=administrator##\n"
                        + "##REQUESTTEMPLATE=Default Request##";
            } else {
                sampleContent = "##OPERATION=AddRequest##\n"
                        + "##CATEGORY=Printer##\n"
                        + "##SUBCATEGORY=Tray1##\n"
                        + "##ITEM=Paper Jam##\n"
                        + "##LEVEL=Tier 1##\n"
                        + "##MODE=Web Form##\n"
                        + "##PRIORITY=High##\n"
                        + "##URGENCY=High##\n"
                        + "##IMPACT=High##\n"
                        + "##GROUP=Printer##\n"
                        + "##REQUESTER=Guest##\n"
                        + "##REQUESTTYPE=Incident##\n"
                        + "##ASSET=Printer1##\n"
                        + "##TECHNICIAN=administrator##\n"
                        + "##REQUESTTEMPLATE=Default Request##";
            }
            sampleContent=getModifiedSampleContent(sampleContent);
            sampleContent = replaceSampleContent(sampleContent,delimiter);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get portal, delimiter specific sample content", ex);
        }
        return sampleContent;
    }

    /**
     * Hook for subclasses to alter the sample before delimiter replacement; here it returns the
     * input unchanged.
     */
    protected String getModifiedSampleContent(String sampleContent) {
       return sampleContent;
    }



    /**
     * Replaces every "##" marker with the delimiter; a null or empty content or delimiter returns
     * the input as is.
     */
    protected String replaceSampleContent(String sampleContent,String delimiter) {
        if(sampleContent == null || sampleContent.isEmpty() || delimiter == null || delimiter.isEmpty()) 
           return sampleContent;

        try{
            // quoteReplacement keeps "$" and "\" in the delimiter literal. For example, delimiter
            // "$$" turns "##OPERATION=AddRequest##" into "$$OPERATION=AddRequest$$" instead of
            // being read as a group reference.
            sampleContent = RegExUtils.replaceAll(sampleContent,"##", Matcher.quoteReplacement(delimiter));
         } catch (Exception e) {
             logger.log(Level.SEVERE,"Exception in replacing the sample content : {0}, with the delimiter {1}",new Object[] {sampleContent,delimiter});
         }
         return sampleContent;
    }

    /**
     * Treats both strings as case-insensitive sets of comma-separated items, so order and
     * duplicates are ignored. For example, "A,b,a" and "b,a" both become {a,b} and compare equal.
     * Items are not trimmed, so "a, b" differs from "a,b". A null on either side, or one empty and
     * one non-empty, gives false; two empty strings give true.
     */
    public boolean compareCommaSeparatedString(String a, String b) {
        boolean equals = false;
        try {
            if (a != null && b != null) {
                if (!a.isEmpty() && !b.isEmpty()) {
                    HashSet<String> aList = new HashSet<>(Arrays.asList(a.toLowerCase().split(",")));
                    HashSet<String> bList = new HashSet<>(Arrays.asList(b.toLowerCase().split(",")));
                    // Equal sizes plus containsAll together mean the two sets are equal.
                    equals = aList.size() == bList.size() && aList.containsAll(bList);
                } else if (a.isEmpty() && b.isEmpty()) {
                    equals = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return equals;
    }

    /**
     * Schedules a one-time run of the debug workflow at the current time of day, the given number
     * of days from now. A null days value fails on unboxing, and toIntExact throws if days exceeds
     * the int range.
     */
    public void createOrUpdateMailDebugSchedule(Long days, String scheduleName)
    {
       logger.log(Level.INFO,"Inside createOrUpdateMailDebugSchedule");
       Calendar cal = Calendar.getInstance();
       cal.add(Calendar.DATE,Math.toIntExact(days));
       Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
       Integer  minute = new Integer(cal.get(Calendar.MINUTE));
       Properties prop = new Properties();
       prop.setProperty("scheduleName",scheduleName);
       prop.setProperty("workflowName","EmailDebugScheduleTemplate");
       prop.setProperty("scheduleType","Once");
       prop.setProperty("timeOfDay",CalendarScheduler.getConvertedTime(hour,minute));
       prop.setProperty("dateOfMonth","" + cal.get(Calendar.DATE));
       // Calendar.MONTH is zero-based, so January is passed as 0.
       prop.setProperty("monthOfYear","" + cal.get(Calendar.MONTH));
       prop.setProperty("yearOfDecade","" + cal.get(Calendar.YEAR));
       CalendarScheduler scheduler = new CalendarScheduler();
       scheduler.addSchedule(prop);
    }

    /**
     * Compares saved and submitted debug settings. Turning debug on, or changing the period while
     * it stays on, creates the schedule. Turning it off when it was on deletes the schedule, and
     * an unchanged enabled state does nothing. A null saved MAILDEBUG fails on unboxing.
     */
    public void handleEmailDebugScheduleChanges(Row propRow,EMailDefForm mailForm)
    {
        logger.log(Level.INFO,"Inside setMailDebugProperties");
        Boolean enableDebugPrevious = propRow.getBoolean("MAILDEBUG");
        Boolean enableDebugCurrent = Boolean.valueOf(mailForm.getEnableDebug());
        Long mailDebugPeriodDaysPrevious = propRow.getLong("MAIL_DEBUG_PERIOD_DAYS");
        Long mailDebugPeriodDaysCurrent  = Long.valueOf(mailForm.getMailDebugPeriodDays());
        if (enableDebugCurrent)
        {
           if ( !enableDebugPrevious || !Objects.equals(mailDebugPeriodDaysPrevious,mailDebugPeriodDaysCurrent))
           { 
              createOrUpdateMailDebugSchedule(mailDebugPeriodDaysCurrent,getEmailDebugScheduleName(MDHThreadLocal.getHelpdesk()));
           }
        }
        else if (enableDebugPrevious)
        {
             CalendarScheduler scheduler = new CalendarScheduler();
             scheduler.deleteExistingCalendarSchedules(getEmailDebugScheduleName(MDHThreadLocal.getHelpdesk()));
        }
    }

    /**
     * The name is keyed by helpdesk; a null or negative id gives "EmailDebugSchedule_ESM", and id
     * 5 gives "EmailDebugSchedule_5".
     */
    public String getEmailDebugScheduleName(Long helpdeskId)
    {
       return "EmailDebugSchedule_" + String.valueOf(helpdeskId != null && helpdeskId >= 0 ?  helpdeskId : "ESM");
    }

    /**
     * The HTTP_TIMEOUT setting is in seconds and is returned in milliseconds. For example, "45"
     * gives 45000. A missing, zero or negative value keeps the 30000 default, and a non-numeric
     * one is logged and also keeps it.
     */
    public int getTimeOutForHTTP() {
        int timeout = 1000 * 30;
        try {
            String timeoutStr = MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "HTTP_TIMEOUT");
            if (timeoutStr != null) {
                int tempTimeout = Integer.parseInt(timeoutStr);
                if (tempTimeout > 0) {
                    timeout = tempTimeout;
                    timeout *= 1000;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching OAUTH_TIMEOUT from MailConfig. Hence using default timeout of 30000 ms", e);
        }

        logger.log(Level.INFO, "Timeout for HTTP connections is set to {0} ms", timeout);

        return timeout;
    }

    public void updateLastMailFetchedTime()
    {
        logger.log(Level.INFO, "Updating Mail Fetching Schedule Time");
        // The update has no criteria, so LAST_FETCHED_TIME is set on every MailFetchingSchedule
        // row.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("MailFetchingSchedule");
        updateQuery.setUpdateColumn("LAST_FETCHED_TIME", System.currentTimeMillis());
        try
        {
            DataAccessUtil.getInstance().update(updateQuery);
        }
        catch (Exception e)
        {
            // A failure is logged without the exception and not rethrown, so callers cannot tell
            // the timestamp was not saved.
            logger.log(Level.SEVERE, "Exception while updating mail fetching schedule time");
        }
    }

}
