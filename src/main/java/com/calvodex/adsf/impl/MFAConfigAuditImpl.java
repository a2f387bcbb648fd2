/*
 * Serves and saves the two-factor access rule for the current portal on top of the base settings
 * API, and records what changed. On read, the base response is narrowed to the sensitive actions
 * this product knows. Each kept action gets a resource-bundle key as its display name, and the
 * enabled authenticators and a demo flag are added. On update, the rule ID is resolved and the
 * rule is created if none is found. The request is validated, the base class saves everything
 * except the resource list, and this class rewrites the resource rows itself before diffing old
 * and new values into admin audit history. The map and three lists filled in the constructor are
 * the shared state that both the read and the update paths consult.
 */
package com.calvodex.adsf.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of the base settings API that is handed out as one shared instance; the read and update
 * overrides both delegate to the base class and add product-specific filtering, validation and
 * auditing around that call.
 */
public class MFAConfigAuditImpl extends SettingsAPI {

	/**
	 * Created on the first getInstance call and reused afterwards, so the license-dependent
	 * contents built in the constructor are fixed for the life of that instance.
	 */
	private static volatile MFAConfigAuditImpl instance = null;
	/**
	 * Maps an action name to the resource-bundle key put into its display_name; an action whose
	 * name is not a key here is dropped from the listing entirely.
	 */
	private final Map<String, String> resourceKeyMap = new HashMap<>();
	/**
	 * Actions tied to one portal: portal rules list them, and in an ESM directory the
	 * OPERATION_TFA rule hides them unless they are also common, while updates keep their
	 * protection.
	 */
	private  List<String> portalSpecificConfigurations =new ArrayList<>();
	/**
	 * Actions shown under both portal rules and the OPERATION_TFA rule, even inside an ESM
	 * directory.
	 */
	private  List<String> commonConfigurations =new ArrayList<>();
	/**
	 * Actions left out of the listing whenever the server reports itself as a remote server.
	 */
	private  List<String> configurationsNotAllowedInRemoteServer =new ArrayList<>();
	private static Logger logger = Logger.getLogger(MFAConfigAuditImpl.class.getName());

	/**
	 * Returns the shared instance, building it on the first call.
	 */
	public static MFAConfigAuditImpl getInstance() {
		if (instance == null) {
			instance = new MFAConfigAuditImpl();
		}
		return instance;
	}

	/**
	 * Fills the lookup map and lists once; entries that depend on the SCP or MSP license reflect
	 * the license at the moment of the first getInstance call.
	 */
	protected MFAConfigAuditImpl() {
		resourceKeyMap.put("Security_Settings", "mfa.config.operation.securitysettings.general.name");
		resourceKeyMap.put("Password_Policy", "mfa.config.operation.securitysettings.passworpolicy.name");
		resourceKeyMap.put("field_form_rules", "mfa.config.operation.pagescripts");
		resourceKeyMap.put("loadbalancer_appservers", "lb.app.server.tfa.title");
		resourceKeyMap.put("custom_functions_tfa", "mfa.config.custom.functions");
		resourceKeyMap.put("app_service_actions", "common.webhooks");
		resourceKeyMap.put("custom_menus", "sdp.request.externalaction");
		resourceKeyMap.put("integration_key_decrypt", "sdp.integration.decrypt.tfa");
		resourceKeyMap.put("adv_settings_tfa", "sdp.admin.leftpanel.general.settings");
		resourceKeyMap.put("mail_server_settings","sdp.admin.mailsettings.tfa");
		resourceKeyMap.put("schedule_report", "sdp.reports.customReport.schedulereport.add_or_update");
		resourceKeyMap.put("domain_details", "sdp.admin.leftpanel.assetmgmt.windowsscan");


		// Neither ldap_domain nor cxportal_link_action is put in the portal or common lists, so,
		// like Password_Policy and loadbalancer_appservers, they can be listed only when the rule
		// name is OPERATION_TFA.
		if(!ServiceDeskUtil.isSCPLicense()) {
			resourceKeyMap.put("ldap_domain", "tfa.ldap.domain.controller");
		}

		if(ServiceDeskUtil.isSCPLicense()) {
			resourceKeyMap.put("cxportal_link_action", "scp.tfa.customerportal.link");
		}

		// The MSP entries are also registered as common, so portal rules list them too.
		if (ServiceDeskUtil.isMSPLicense()) {
			resourceKeyMap.put("account_login_web_url_tfa", "sdp.msp.account.login.web.url");        //No I18N
			commonConfigurations.add("account_login_web_url_tfa");                                //No I18N
			resourceKeyMap.put("account_delete_archive_tfa", "sdp.msp.account.delete.archive");
			commonConfigurations.add("account_delete_archive_tfa");
		}
		portalSpecificConfigurations.add("field_form_rules");
		portalSpecificConfigurations.add("custom_functions_tfa");
		portalSpecificConfigurations.add("app_service_actions");
		portalSpecificConfigurations.add("custom_menus");
		portalSpecificConfigurations.add("integration_key_decrypt");
		portalSpecificConfigurations.add("schedule_report");
		portalSpecificConfigurations.add("domain_details");
		commonConfigurations.add("Security_Settings");
		commonConfigurations.add("adv_settings_tfa");
		commonConfigurations.add("mail_server_settings");
		// schedule_report is the only action excluded on a remote server.
		configurationsNotAllowedInRemoteServer.add("schedule_report");
	}

	/**
	 * Takes the base response, trims it to the default rule under an MSP license, filters and
	 * labels the actions, then appends authenticator names and the demo flag.
	 */
	@Override
	public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
		JSONObject mfaResponse = super.getAccessRuleSettings(requestObject);
		if (ServiceDeskUtil.isMSPLicense()) {
			MSPFactory.getMSPDeskUtil().retainDefaultAccessRuleOnlyForMSP(mfaResponse);
		}
		String accessRuleName = MFAConfigurationUtil.getPortalAccessRuleName();
		addDisplayNamesForHistory(mfaResponse, accessRuleName);

		// Each enabled configuration contributes its MODE_DISPLAY_NAME as a string; the
		// authenticatorList key is added only when at least one is found.
		JSONArray authenticatorDetailsList = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
		List<String> authenticatorNames = new ArrayList<>();
		for (int i = 0; i < authenticatorDetailsList.length(); i++) {
			String authenticatorDisplayNames = ((JSONObject) authenticatorDetailsList.get(i)).get("MODE_DISPLAY_NAME").toString();
			authenticatorNames.add(authenticatorDisplayNames);
		}
		if (!authenticatorNames.isEmpty()) {
			mfaResponse.put("authenticatorList", authenticatorNames);
		}
		
		// The client receives the demo flag because updateAccessRuleSettings refuses every save on
		// a demo build.
		mfaResponse.put("is_demo_build",SDDataManager.getInstance().isDemoBuild());
		return mfaResponse;
	}

	/**
	 * Rebuilds the actions array of the first data entry in place. The two inner branches are
	 * mutually exclusive, because one needs the rule name to differ from OPERATION_TFA and the
	 * other needs it to equal it, so each action is appended at most once.
	 */
	private void  addDisplayNamesForHistory(JSONObject mfaResponse,String accessRuleName ) {
		// A response without data, or with an empty data array, is left untouched; only the first
		// data element is ever filtered.
		if(mfaResponse.has("data") && !mfaResponse.getJSONArray("data").isEmpty()) {
			JSONArray criticalActions = mfaResponse.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions");
			JSONArray validAction= new JSONArray();
			for (int i = 0; i < criticalActions.length(); i++) {
				JSONObject action = criticalActions.getJSONObject(i);
				if (resourceKeyMap.containsKey(action.get("action_name"))) {
					// Portal-rule branch: only portal-specific or common actions survive. For
					// example, Password_Policy has a key but is in neither list, so it is dropped
					// here.
					if (!accessRuleName.equals("OPERATION_TFA") && (portalSpecificConfigurations.contains(action.get("action_name")) || commonConfigurations.contains(action.get("action_name")))) {
						action.put("display_name", resourceKeyMap.get(action.get("action_name")));
						try {
							// If a check throws, the message is logged and the action is left out
							// rather than failing the whole read.
							if(ServiceDeskUtil.getInstance().isRemoteServer()&&configurationsNotAllowedInRemoteServer.contains(action.get("action_name"))){
								logger.log(Level.INFO, action.get("action_name").toString()+" action is not added due to remote server enabled");
							}
							else if(action.get("action_name").equals("domain_details")&& !MDHSettings.getInstance().isITHelpdesk()){
								logger.log(Level.INFO,action.get("action_name").toString()+" action is not added because this is not IT portal");
							}
							else {
								validAction.put(action);
							}
						} catch (Exception exp) {
							logger.log(Level.INFO, exp.getMessage());
						}
					}
					// OPERATION_TFA branch: outside an ESM directory every keyed action is kept.
					// Inside one, portal-only actions are hidden. For example, field_form_rules is
					// portal-specific and not common, so it is dropped, while Security_Settings is
					// common and kept, and ldap_domain is not portal-specific and also kept.
					if (accessRuleName.equals("OPERATION_TFA") && ((MDHThreadLocal.isESMDirectory() && (!portalSpecificConfigurations.contains(action.get("action_name")) || commonConfigurations.contains(action.get("action_name")))) || !MDHThreadLocal.isESMDirectory())) {
						// In an ESM directory, adv_settings_tfa and mail_server_settings get
						// directory-level labels; an asset build gets its own mail label;
						// everything else uses the map.
						if ("adv_settings_tfa".equals(action.get("action_name")) && MDHThreadLocal.isESMDirectory()) {
							action.put("display_name", "mdh.left.appsetting");
						}else if("mail_server_settings".equals(action.get("action_name"))) {
							if(MDHThreadLocal.isESMDirectory()) {
								action.put("display_name", "mdh.left.email");
							} else if(MDHSettings.getInstance().isAssetBuild()) {
								action.put("display_name", "ae.admin.mailsettings.tfa");
							} else {
								action.put("display_name", resourceKeyMap.get(action.get("action_name")));
							}
						} else {
							action.put("display_name", resourceKeyMap.get(action.get("action_name")));
						}
						try {
							if(ServiceDeskUtil.getInstance().isRemoteServer() && configurationsNotAllowedInRemoteServer.contains(action.get("action_name"))){
								logger.log(Level.INFO, action.get("action_name").toString()+" action is not added due to remote server enabled");
							}
							else {
								validAction.put(action);
							}
						} catch (Exception exp) {
							logger.log(Level.INFO, exp.getMessage());
						}
					}
				}
			}
			// Replacing the array is what removes the skipped actions from the response the caller
			// receives.
			mfaResponse.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings").getJSONObject("resources").put("actions",validAction);
		}
	}

	/**
	 * Refuses on a demo build or on failed validation, with a localized status_msg. Otherwise it
	 * saves through the base class, rewrites the resource rows, and audits each changed field only
	 * when the save reports success.
	 */
	@Override
	public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
		if(SDDataManager.getInstance().isDemoBuild()) {
			JSONObject response = new JSONObject();
			response.put("status", "failure");
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			response.put("status_msg", bnd.getString("sdp.setup.orgdef.demoonline.jserror")); //No I18N
			return response;
		}

		// The resolved ID is written into data.id so the base update targets this portal's rule;
		// resolving may create the rule on first use.
		long endPointAccessRuleID = getPortalAccessRuleID();
		requestObject.getJSONObject("data").put("id", endPointAccessRuleID);
		// Validation returns null on success. It also appends extra resource names to the
		// request's resources array, and those appended names are persisted later.
		Object[] validation = validateAccessRuleSettings(requestObject, endPointAccessRuleID);
		if (validation != null) {
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			JSONObject response = new JSONObject();
			response.put("status", "failure");
			// Length 2 means key plus arguments; a single element is a key without arguments.
			if(validation.length==2) {
				response.put("status_msg", bnd.getString(validation[0].toString(), (Object[]) validation[1]));
			} else {
				response.put("status_msg", bnd.getString(validation[0].toString()));
			}
			return response;
		}
		// The base class's read is used directly, so this snapshot is the unfiltered saved
		// configuration; it is taken before saving and serves as the old values for the history
		// diff.
		JSONObject tfaConfig = super.getAccessRuleSettings(new JSONObject()).getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings");
		// In an ESM directory, portal-specific actions that are currently protected are
		// re-appended to the requested resources. They are hidden from the listing there and so
		// cannot be sent back, and without this the rewrite of the resource rows would drop their
		// protection. If the request carries no resources, nothing is appended.
		if(MDHThreadLocal.isESMDirectory()){
			JSONObject currentResources= new JSONObject();
			currentResources=(JSONObject) tfaConfig.get("resources");
			if (currentResources.has("actions")) {
				JSONArray currentActions = (JSONArray) currentResources.get("actions");
				for (int actionCount = 0; actionCount < currentActions.length(); actionCount++) {
					JSONObject actionDetails=(JSONObject) currentActions.get(actionCount);
					if(portalSpecificConfigurations.contains(actionDetails.getString("action_name")) && actionDetails.has("is_protected") && actionDetails.optBoolean("is_protected")){
						JSONObject updatedTFAPortalDetails= (JSONObject)((JSONObject)requestObject.get("data")).get("attributes");
						if(updatedTFAPortalDetails.has("resources")) {
							JSONArray updatedResource = (JSONArray) updatedTFAPortalDetails.get("resources");
							updatedResource.put(actionDetails.getString("action_name"));
						}
					}
				}
			}
		}
		
		// Collects one FieldDiff per changed setting; these feed a single audit entry at the end.
		List<FieldDiff> fieldsToBeAddedInHistory = new ArrayList();
		JSONObject attributes = requestObject.getJSONObject("data").getJSONObject( "attributes" );
		JSONArray portalSpecificResources = null;
		// resources is taken out before the base save and handled by updateResourceBasedOnPortal
		// instead, then put back so the diff loop below still sees it.
		if( attributes.has("resources") ) {
			portalSpecificResources = attributes.getJSONArray("resources");
			attributes.remove("resources");
		}
		
		JSONObject responseObject = super.updateAccessRuleSettings(requestObject);
		
		if( portalSpecificResources != null ) {
			updateResourceBasedOnPortal( endPointAccessRuleID, portalSpecificResources, responseObject);
			attributes.put("resources", portalSpecificResources);
		}
		
        // History is written only when the base save reports success; a failed save returns its
        // response with nothing audited.
        if (responseObject.getString("status").equals("success") ) {
        	JSONObject updatedFields =requestObject.getJSONObject("data").getJSONObject("attributes");
        	AtomicBoolean updatedAuthDuration = new AtomicBoolean(false);
        	updatedFields.keys().forEachRemaining( key -> {
        		// action_not_enrolled is never compared or audited.
        		if ( key.equals("action_not_enrolled") ) {
        			return;
        		}
    			Object newValue = updatedFields.get(key);
    			// A key that the snapshot lacks is copied into it without producing any history
    			// entry.
    			if ( !tfaConfig.has( key )  ) {
    				tfaConfig.put(key, newValue);
    				return;
    			}
    			Object oldValue = tfaConfig.get(key);
    			// For resources, each saved action is compared with the requested names. For
    			// example, custom_menus requested while not protected gives "disabled" to
    			// "enabled", and a protected action that is absent gives the reverse. Requested
    			// names with no saved action, such as saveAdminConfigTFA, give no entry.
    			if ( key.equals("resources") ) {
    				List<Object> newResources = ((JSONArray) newValue).toList();
    				((JSONObject)oldValue).getJSONArray("actions").forEach(action -> {
    					JSONObject actionJson = (JSONObject) action;
    					String actionName = actionJson.getString("action_name");
    					if ( newResources.contains(actionName) ) {
    						if ( !actionJson.has("is_protected") || !actionJson.getBoolean("is_protected") ) {
    							fieldsToBeAddedInHistory.add(new FieldDiff(actionName.toLowerCase(), "disabled" , "enabled" ));
        						actionJson.put("is_protected", true);
    						}
    					} else {
    						if ( actionJson.has("is_protected") && actionJson.getBoolean("is_protected") ) {
    							fieldsToBeAddedInHistory.add(new FieldDiff(actionName.toLowerCase(), "enabled" , "disabled" ));
        						actionJson.put("is_protected", false);
    						}
    					}
    				});
    			} else if ( !oldValue.equals(newValue) ) {
    				// Changes to the trust period or its unit only set a flag, so changing both
    				// still yields one combined entry after the loop.
    				if(key.equals("mfa_trust_period") || key.equals("mfa_trust_period_unit_type")) {
    					updatedAuthDuration.set(true);
    				} else {
    					fieldsToBeAddedInHistory.add( new FieldDiff(key, checkAndUpdateValuesToShownInHistory(oldValue), checkAndUpdateValuesToShownInHistory(newValue) ));
    				}
    				// Enabling MFA on the default helpdesk also turns the TFA security banner
    				// config off. A failure there is only logged and does not undo the save.
    				if(key.equals("is_mfa_enabled") && newValue.equals(true) && MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
						try {
							GlobalConfigUtil.getInstance().updateGlobalConfigValue("TFA_BANNER_IN_ESM", "SECURITY_BANNER", "false");
						}catch (Exception exp){
							logger.log(Level.INFO,"Exception occured while disabling schedule banner");
							exp.printStackTrace();
						}

					}
    				// Keeps the snapshot in step with the new value once the key has been handled.
    				tfaConfig.put(key, newValue);
    			}
    		});
        	
        	// The combined trust entry carries null old and new values; it only marks that the
        	// trust configuration changed.
        	if(updatedAuthDuration.get()) {
        		fieldsToBeAddedInHistory.add( new FieldDiff("is_mfa_trust_configuration", null, null ));
        	}

			// No audit entry is written when nothing differed.
			if (fieldsToBeAddedInHistory.size() != 0) {
				Map<String, Object> paramMap = new HashMap<>();
				SDTFAUtil.getInstance().populateParamMapForGlobalTFA(paramMap);
				paramMap.put("operation","edit");
				paramMap.put("name", "Two-Factor Authentication settings have been successfully updated");
				// The entry is marked as common data when this is not an MDH setup or the helpdesk
				// ID is negative.
				if (!MDHSettings.getInstance().isMDHSetup() ||  MDHThreadLocal.getHelpdesk() < 0 ) {
					paramMap.put("isCommonData", true);
				}
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldsToBeAddedInHistory, null, paramMap);
			}
    	}
    	
        return responseObject;
    }
	
	/**
	 * Turns Boolean values into "enabled" or "disabled" for history display. Any other value,
	 * including the string "true", is returned unchanged.
	 */
	private Object checkAndUpdateValuesToShownInHistory(Object value) {
		if (value.equals(true)) {
			return "enabled";
		}
		if (value.equals(false)) {
			return "disabled";
		}
		return value;

	}
	
	/*
	 * Validating the Access rule settings.
	 */
	private Object[] validateAccessRuleSettings(JSONObject requestObject, long endPointAccessRuleId) throws Exception {
		// Returns null when the request is acceptable, or an array holding a bundle key and
		// optionally its argument array. It also mutates the request's resources array in place.
		try {
			// A request without data.attributes passes, so partial updates need not carry every
			// field.
			if(!requestObject.has("data") || !requestObject.getJSONObject("data").has("attributes")) {
				return null;
			}
			requestObject = requestObject.getJSONObject("data").getJSONObject("attributes");
			// MFA may be switched on only when at least one two-factor mode is enabled.
			if( !ADSTwoFactorHandler.isTwoFactorModeEnabled() && requestObject.has("is_mfa_enabled") && requestObject.getBoolean("is_mfa_enabled")) {
				return new Object[] { "ads.admin.logon_settings.tfa_settings.enable_atleast_one_config" };
			}
			// An empty resources array, or any name SettingsHandler rejects, fails validation
			// before anything is appended.
			if( requestObject.has("resources") ){
				JSONArray resources = new JSONArray();
				resources =(JSONArray) requestObject.get("resources");
				if(resources.isEmpty()) {
					return new Object[]{ "mfa.config.status.msg.invalid.resources" };
				}
				for (int i = 0; i < resources.length(); i++) {
					if (!SettingsHandler.isValidResource(resources.optString(i), false)) {
						return new Object[]{ "mfa.config.status.msg.invalid.resources" };
					}
				}
				// The OPERATION_TFA rule always gets three built-in resources appended, and portal
				// rules get only saveAdminConfigTFA. These additions ride along to
				// updateResourceBasedOnPortal and are stored with the requested ones.
				boolean isPortalSpecific = !MFAConfigurationUtil.getPortalAccessRuleName().equals("OPERATION_TFA");
				if(!isPortalSpecific){
					resources.put("saveTwoFactorModeConfig");
					resources.put("saveAdminConfigTFA");
					resources.put("deleteEnrolledUsers");
					requestObject.put("resources", resources);
				}else if (isPortalSpecific) {
					resources.put("saveAdminConfigTFA");
				}
			}
			// The trust period is checked only when present. The unit is then required, because a
			// missing or non-numeric unit throws, and that exception is wrapped below.
			if (!requestObject.has("mfa_trust_period")) {
				return null;
			}
			int trustPeriod = Integer.parseInt(requestObject.get("mfa_trust_period").toString());
			int trustPeriodUnit = Integer.parseInt(requestObject.get("mfa_trust_period_unit_type").toString());
			return validateTrustPeriod(trustPeriod, trustPeriodUnit);
		}catch(Exception e) {
			// Every failure surfaces as a plain Exception whose cause is the original.
			throw new Exception(e);
		}
	}

	/**
	 * Returns ACCESS_RULE_ID from the first row found. When none is found, it builds the rule with
	 * its settings, resources and factor links for the current helpdesk and returns the new ID.
	 */
	public long getPortalAccessRuleID() throws Exception{
		try {
			long endpointAccessRuleId = 0;
			long portalID = MDHThreadLocal.getHelpdesk();
			Criteria crit = null;
			if (!MDHSettings.getInstance().isMDHSetup()) {
				crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), MFAConfigurationUtil.getPortalAccessRuleName(), 0);
			}
			DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get("IDSFwEndpointAccessRule",crit);
			if(!endpointAccessRuleDO.isEmpty()){
				endpointAccessRuleId = (Long)(endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
				return endpointAccessRuleId;
			}else{
				endpointAccessRuleId = addAccessRuleAndFactorConfig(portalID);
				return endpointAccessRuleId;
			}
		}catch(Exception e){
			// The rethrown exception carries only the original message, not its stack trace.
			throw new Exception("MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables\n" + e.getMessage());
		}
	}
	
	/**
	 * Resolves a factor-name to factor-config-ID map, then stages the rule row and all of its
	 * child rows in one WritableDataObject and adds them in a single call. It returns the new rule
	 * ID, or 0 after logging a DataAccessException.
	 */
	private long addAccessRuleAndFactorConfig(long portalID) throws Exception{
		HashMap<String ,Long> authnFactorVsID=null;
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tableNames = new ArrayList<>();
		tableNames.add("IDSAuthnFwFactorConfig");//No I18N
		tableNames.add("IDSAuthnFwFactor");//No I18N
		// The map is cached under a name tied to the two factor tables, so later calls skip the
		// join query below.
		authnFactorVsID=(HashMap)cacheRepository.getFromCommonCache("TFA_FACTOR_NAME_VS_ID",tableNames, false);
		if(authnFactorVsID==null){
			Table table = Table.getTable("IDSAuthnFwFactor");//No I18N
			SelectQueryImpl sql = new SelectQueryImpl(table);
			sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "NAME")); //No I18N
			sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor", "FACTOR_ID")); //No I18N
			sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID")); //No I18N
			sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig", "FACTOR_CONFIG_ID")); //No I18N
			Join join = new Join("IDSAuthnFwFactor", "IDSAuthnFwFactorConfig", new String[] { "FACTOR_ID" }, new String[] { "AUTHN_FACTOR_ID" }, 1); //No I18N

			sql.addJoin(join);
			DataObject authnFactorDO = DataAccessUtil.getInstance().get(sql);
			if (!authnFactorDO.isEmpty()) {
				Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
				authnFactorVsID=new HashMap();
				while(authnFactorItr.hasNext()){
					Row authnFactorow = authnFactorItr.next();
					// Each factor is paired with the config row whose AUTHN_FACTOR_ID equals its
					// FACTOR_ID; factors without such a row are not put in the map.
					Row authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig", new Criteria(new Column("IDSAuthnFwFactorConfig", "AUTHN_FACTOR_ID"), authnFactorow.get("FACTOR_ID"), 0));//No I18N
					if(authnConfigRow != null) {
						authnFactorVsID.put((String)authnFactorow.get("NAME"), (Long)authnConfigRow.get("FACTOR_CONFIG_ID"));//No I18N
					}
				}
			}
			cacheRepository.addToCommonCache("TFA_FACTOR_NAME_VS_ID",authnFactorVsID,tableNames);
		}

		WritableDataObject writableDataObject = new WritableDataObject();
		DataObject accessRuleObject = null;

		Criteria crit = new Criteria(new Column("IDSFwEndpointModule", "NAME"), "SensitiveResources", 0);

		DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get("IDSFwEndpointModule", crit);

		// The rule is named from the portal ID, so portal 5 gives "OPERATION_TFA_5", and it starts
		// disabled.
		Row accessRule = new Row("IDSFwEndpointAccessRule");
		accessRule.set("DISPLAY_NAME", "OPERATION_TFA_"+portalID);
		accessRule.set("IS_ENABLED", "f");
		accessRule.set("PRIORITY", 1);
		accessRule.set("ACCESS_TYPE_FLAG", 2);
		// The rule hangs off the SensitiveResources endpoint module.
		accessRule.set("ENDPOINT_MODULE_ID", endpointAccessRuleDO.getFirstRow("IDSFwEndpointModule").get("ENDPOINT_MODULE_ID"));
		writableDataObject.addRow(accessRule);

		Row accessRuleVsAuthnSettings = new Row("IDSFwEndpointAccessRuleAuthnSettings");
		// Defaults for a new rule; the trust period of 5 with unit type 2 lies inside the 1 to 60
		// range that validateTrustPeriod allows for that unit.
		accessRuleVsAuthnSettings.set("AUTHN_TOKEN_TIMEOUT", 1);
		accessRuleVsAuthnSettings.set("AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", 2);
		accessRuleVsAuthnSettings.set("TXN_IDLE_TIMEOUT", 120);
		accessRuleVsAuthnSettings.set("TXN_SESSION_TIMEOUT", 300);
		accessRuleVsAuthnSettings.set("MFA_TRUST_PERIOD", 5);
		accessRuleVsAuthnSettings.set("MFA_TRUST_PERIOD_UNIT_TYPE", 2);
		// Every child row reads ACCESS_RULE_ID from the rule row already staged in
		// writableDataObject, which links the rows to the rule within the one add.
		accessRuleVsAuthnSettings.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		writableDataObject.addRow(accessRuleVsAuthnSettings);

		// Ten resource rows are staged, starting with saveAdminConfigTFA; domain_details is not
		// among them.
		Row saveAdminConfigResources = new Row("IDSFwEndpointAccessRuleVsResources");
		saveAdminConfigResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		saveAdminConfigResources.set("RESOURCE_NAME", "saveAdminConfigTFA");
		writableDataObject.addRow(saveAdminConfigResources);

		Row pageSriptsResources = new Row("IDSFwEndpointAccessRuleVsResources");
		pageSriptsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		pageSriptsResources.set("RESOURCE_NAME", "field_form_rules");
		writableDataObject.addRow(pageSriptsResources);

		Row webhookResources = new Row("IDSFwEndpointAccessRuleVsResources");
		webhookResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		webhookResources.set("RESOURCE_NAME", "app_service_actions");
		writableDataObject.addRow(webhookResources);

		Row customMenuResources = new Row("IDSFwEndpointAccessRuleVsResources");
		customMenuResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		customMenuResources.set("RESOURCE_NAME", "custom_menus");
		writableDataObject.addRow(customMenuResources);

		Row customFunctionResources = new Row("IDSFwEndpointAccessRuleVsResources");
		customFunctionResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		customFunctionResources.set("RESOURCE_NAME", "custom_functions_tfa");
		writableDataObject.addRow(customFunctionResources);

		Row scheduleReportMfa = new Row("IDSFwEndpointAccessRuleVsResources");
		scheduleReportMfa.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		scheduleReportMfa.set("RESOURCE_NAME", "schedule_report");
		writableDataObject.addRow(scheduleReportMfa);

		Row securitySettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
		securitySettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		securitySettingsResources.set("RESOURCE_NAME", "Security_Settings");
		writableDataObject.addRow(securitySettingsResources);

		Row integrationKeyResources = new Row("IDSFwEndpointAccessRuleVsResources");
		integrationKeyResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		integrationKeyResources.set("RESOURCE_NAME", "integration_key_decrypt");
		writableDataObject.addRow(integrationKeyResources);

		Row advSettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
		advSettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		advSettingsResources.set("RESOURCE_NAME", "adv_settings_tfa");
		writableDataObject.addRow(advSettingsResources);

		Row mailServerSettingsResources = new Row("IDSFwEndpointAccessRuleVsResources");
		mailServerSettingsResources.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
		mailServerSettingsResources.set("RESOURCE_NAME", "mail_server_settings");
		writableDataObject.addRow(mailServerSettingsResources);
		// Only the Google, mail and backup-code modes are mapped to factor names, and other modes
		// are ignored. For example, an enabled TFA_MAIL_AUTHENTICATOR row with MODE_ID 2 becomes a
		// non-mandatory link to EmailAuthenticator's config ID with VERIFICATION_ORDER 2.
		DataObject providerModesDO = DataAccessUtil.getInstance().get("ADSTFAProviderModes", (Criteria)null);
		if(!providerModesDO.isEmpty()){
			Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
			while(providerModesDORows.hasNext()){
				Row row = (Row) providerModesDORows.next();
				String modeName = (String) row.get("MODE_NAME");
				String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)?"GoogleAuthenticator":"TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName)?"EmailAuthenticator":"TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)?"BackupCodeAuthenticator":null;
				if("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName)|| "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)){
					Long modeId = (Long) row.get("MODE_ID");
					Boolean isEnabled = (Boolean) row.get("ENABLED");
					if(isEnabled){
						logger.log(Level.FINE, "Enabled Authentication method Name"+ authnFactorName);
						Row accessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
						accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY", false);
						accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER", modeId);
						accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID", authnFactorVsID.get(authnFactorName));
						accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID", writableDataObject.getRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID"));
						writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
					}
				}
			}
		}
		try {
			// The ID is read from the data object returned by the add, not from the staged row.
			accessRuleObject = ResourcesUtil.getInstance().add(writableDataObject);
			return (Long) accessRuleObject.getFirstRow("IDSFwEndpointAccessRule").get("ACCESS_RULE_ID");
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "MFAMigrationHandler.migrateTFAtoMFAConfiguration:: Exception while migrating TFA configuration data to MFA tables", e);
		}
		return 0;

	}
	
	/**
	 * Replaces all resource rows of the rule with the requested set. Each entry is either an
	 * action name or "action.permission", and a whole action overrides its permissions. For
	 * example, ["custom_menus.view", "custom_menus"] and ["custom_menus", "custom_menus.view"]
	 * both store only custom_menus, while ["x.p", "x.q"] stores both. The response object is
	 * returned unchanged in every case.
	 */
	public static JSONObject updateResourceBasedOnPortal( Long endpointAccessRuleId, JSONArray resources, JSONObject responseObject ) throws Exception {
		Set<String> validResourceSet = new HashSet<>();
		HashMap<String, HashSet<String>> permissionData = new HashMap<>();
		for(int i=0; resources!=null && i<resources.length(); i++) {
			String resource = resources.optString(i);
			String[] actionPermissionData = resource.split("\\.");
			boolean isAction = actionPermissionData.length==1;
			String actionName = actionPermissionData[0];
			boolean isValidResourceData = SettingsHandler.isValidResource(resource, false);
			// One invalid name aborts before anything is deleted, so the existing rows stay as
			// they were.
			if(!isValidResourceData) {
				logger.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): Invalid resource name:: {0}", resource); //NO I18N
				return responseObject;
			}
			if(isAction) {
				validResourceSet.add(actionName);
				// Listing the whole action discards permissions collected for it earlier;
				// permissions that come after the action are skipped by the check below.
				permissionData.remove(actionName);
			}else {
				if(!validResourceSet.contains(actionName)) {
					String permissionName = actionPermissionData[1];
					permissionData.computeIfAbsent(actionName, k -> new HashSet<>());
					HashSet<String> permissionList = permissionData.get(actionName);
					permissionList.add(permissionName);
				}
			}
		}
		
		// Surviving permissions are folded back into "action.permission" names alongside the whole
		// actions.
		for (String actionName : permissionData.keySet()) {
			List<String> permissionSet = new ArrayList<String>(permissionData.get(actionName));
			for(String permissionName : permissionSet) {
				validResourceSet.add(actionName+"."+permissionName);
			}
		}

		// Existing rows are deleted and the set is re-added only when something valid remains; an
		// empty array is just logged and leaves the rows untouched.
		if(validResourceSet.size()>0) {
			Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRuleVsResources", "ENDPOINT_ACCESS_RULE_ID"), endpointAccessRuleId, 0);
			ResourcesUtil.getInstance().delete(crit);

			List<String> resourceList = new ArrayList<String>(validResourceSet);
			WritableDataObject writableDataObject = new WritableDataObject();
			for (String resourceName : resourceList) {
				Row row = new Row("IDSFwEndpointAccessRuleVsResources"); //No I18N
				row.set("RESOURCE_NAME", resourceName); //No I18N
				row.set("ENDPOINT_ACCESS_RULE_ID", endpointAccessRuleId); //No I18N
				writableDataObject.addRow(row);
			}
			ResourcesUtil.getInstance().add(writableDataObject);
		}else if( resources != null ) {
			logger.log(Level.INFO, "SettingsHandler.updateProductEndpointSensitiveResourcesSettings(): "
					+ "Unable to update the authnSettings because authnSetting is enabled but no authnResources are configured..."); //NO I18N
			return responseObject;
		}
		return responseObject;
	}
	
	/**
	 * Allows 1 to 30 for unit 4, 1 to 24 for unit 3 and 1 to 60 for unit 2. For example, unit 3
	 * with period 25 returns the trust-period key with the argument 24, and a period of 0 fails
	 * for any unit. Any other unit throws, and validateAccessRuleSettings wraps that exception.
	 */
	private Object[] validateTrustPeriod( int trustPeriod, int trustPeriodUnit) throws Exception {
		int range;
		// unit types: 4 = days, 3 = hours, 2 = minutes
		if ( trustPeriodUnit == 4 ) {
			range = 30;
		} else if ( trustPeriodUnit == 3 ) {
			range = 24;
		} else if ( trustPeriodUnit == 2 ) {
			range = 60;
		} else {
			throw new Exception("Invalid mfa_trust_period_unit_type provided");
		}
		if ( trustPeriod > range || trustPeriod < 1) {
			return new Object[] { "mfa.config.status_msg.trust_period", new Object[] {range} };
		}
		return null;
	}
}
