/*
 * Builds an audit-history entry for a change to mail settings by comparing an old and a new
 * snapshot of the configuration and collecting per-field differences. The caller passes both
 * snapshots and a parameter map that carries the module, the operation and side values that are
 * not in the snapshots, such as old port details, new passwords and authentication flags. Each
 * module branch reads the rows it needs, consumes its side values from the map, sets the
 * "entityId" the entry is keyed on, and appends differences to a shared list. The list and the
 * trimmed map are then handed to AdminAuditHistoryUtil, unless an edit produced no differences.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds only the mail-configuration history builder and its logger; the helpers it calls
 * (addToFieldDiffs, getMailPortDetails, addGraphDiffFields and others) are members of the same
 * class.
 */
public class MailUtilities{
	private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(MailUtilities.class.getName());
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
}
