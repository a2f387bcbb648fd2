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
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no state apart from the static logger, and every database read and write goes through
 * MDHSettings, so the methods depend only on their arguments and on the stored data.
 */
public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());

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
    
}
