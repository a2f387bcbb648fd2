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
        try
        {
           // If a custom trust store is configured for this module, its socket factory object
           // replaces the default one. put is used because the value is an object, not a string.
           // Any failure is logged and the connection continues with the settings above.
           String customTrustStoreModule = getCustomTrustStoreModuleName("incoming", MailUtilities.JAVA_MAIL, authType);
           if(MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)){
                 String defaultSocketFactoryProp = protocol.equalsIgnoreCase("pop3s") ? "mail.pop3s.socketFactory" : "mail.imaps.socketFactory";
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

}
