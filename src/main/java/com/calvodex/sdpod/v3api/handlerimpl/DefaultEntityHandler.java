/*
 * Default API handler that adds service-desk behaviour on top of PreDefaultEntityHandler. It
 * covers MSP account scoping of searches and authorization, field-level history with diff rows and
 * file-backed HTML history, and allowed-values criteria. It also handles inline media and
 * image-field bookkeeping, custom-view and filter resolution, and convenience operations such as
 * export, upload, import, metadata and module-defined custom operations. Public entry points
 * mostly run extra steps and then defer to the superclass. Protected hooks that return false, null
 * or their input let subclasses switch features on. Per-request state moves through APIContext and
 * APIRequest transient values, some written by one method and read and cleared by a later one, so
 * call order within a request matters.
 */
package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import org.json.JSONException;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.translation.TranslationUtil;
import java.util.Objects;
import org.apache.commons.lang3.math.NumberUtils;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.utils.ReactionUtil;
import com.calvodex.servicedesk.v3api.entity.SDOperation;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;
import java.util.stream.Collectors;
import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.ds.query.Function;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

public class DefaultEntityHandler extends PreDefaultEntityHandler {
	
	/**
	 * Modules whose list filters come from list_view_filter records. getCriteriaForFilter and
	 * getRangeCriteriaFromCustView test membership by entity name, and getCustomFilterModules
	 * hands out this same list rather than a copy.
	 */
	private static final List<String> CUSTOM_FILTER_MODULES = 
			new ArrayList<>(Arrays.asList("project", "task", "change", "release", "product",
					"all_modules_approval", "request", "request_maintenance", "problem", "solution", "backup_approver", "milestone", "asset_computer", "accountcontract"));
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	/**
	 * Starts empty. getCustomViewModules returns this same list, so anything one caller adds to it
	 * is seen by every later caller.
	 */
	private static final List<String> CUSTOM_VIEW_MODULES = new ArrayList<>();
	/**
	 * Maps diff API names to diff-table columns. It is used when writing diff rows in
	 * fillHistoryDiffRow, when building history search criteria, and when reading file-backed HTML
	 * history in getHistoryAttachments.
	 */
	protected Map<String, String> historyDiffColumns;
	/**
	 * Entity name to the field holding its account for the MSP search filter. getSearchCriteria
	 * falls back to the field named account for entities not listed here. The map is filled only
	 * under an MSP license.
	 */
	private Map<String, String> accountFieldMap;

	public static List<String> getCustomViewModules() {
		return CUSTOM_VIEW_MODULES;
	}

	public static List<String> getCustomFilterModules() {
		return CUSTOM_FILTER_MODULES;
	}

	/**
	 * Entity name to a field that getSearchCriteria compares with TRUE and merges with the account
	 * criterion. Unlike the maps below it is created at declaration, but it is still filled only
	 * under an MSP license.
	 */
	private Map<String, String> allAccountsFieldMap = new HashMap<>();
	/**
	 * Entities whose account search also accepts a null account. Lookups use containsKey, so only
	 * the presence of a key matters, never its Boolean value.
	 */
	private Map<String, Boolean> includeNullMapping;
	/**
	 * Entities whose account search also accepts the MSP organization's account. As with
	 * includeNullMapping, only key presence is checked.
	 */
	private Map<String, Boolean> includeMSPAccountMapping;
	/**
	 * Entity name to its account-group field. Its keys also decide which ADD and UPDATE calls load
	 * account ids from groups in handleAPICall, and which internal calls return false in
	 * skipFieldDiffValidationForUpdate.
	 */
	private Map<String, String> accountGroupFieldMap;
	/**
	 * Entity name to the names of entities that refer to it. It is passed to the MSP utility when
	 * deciding whether a search skips the account criteria.
	 */
	HashMap<String, List<String>> entityMap;
	
	/**
	 * Sets up the history column names, then fills the account maps only under an MSP license.
	 * Without that license those maps stay empty, and lookups such as
	 * accountGroupFieldMap.containsKey in handleAPICall find nothing.
	 */
	public DefaultEntityHandler(Entity entity) {
		super(entity);
		historyColumns = new HashMap<String, String>();
		accountFieldMap = new HashMap<String,String>();
		includeNullMapping = new HashMap<String,Boolean>();
		includeMSPAccountMapping =new HashMap<String,Boolean>();
		accountGroupFieldMap = new HashMap<String,String>();
		entityMap = new HashMap<String, List<String>>();
		// Every later historyColumns.get call depends on these keys. Examples are get("operation")
		// in fillHistoryRow and get("id") when diff rows are linked to their history row.
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
		historyColumns.put("integration_key_entity", "INTEGRATIONKEYID");

		// The encrypted variants receive the values that fillHistoryDiffRow writes for encrypted
		// or SCHAR fields. History searches on previous or current value also look in them when
		// the diff table has those columns.
		historyDiffColumns = new HashMap<String, String>();
		historyDiffColumns.put("field", "COLUMNNAME");
		historyDiffColumns.put("old_value", "PREV_VALUE");
		historyDiffColumns.put("new_value", "CURRENT_VALUE");
		historyDiffColumns.put("old_encrypted_value", "PREV_ENCRYPTED_VALUE");
		historyDiffColumns.put("new_encrypted_value", "CURRENT_ENCRYPTED_VALUE");
		if (ServiceDeskUtil.isMSPLicense()) {
			populateAccountFieldMap();
			populateNullAccountMapping();
			populateMSPAccountMapping();
			populateEntityVsReferringEntityMap();
			populateAllAccountsFieldMap();
			populateAccountGroupfieldMap();
		}
	}

	private void populateAccountFieldMap(){
		// Each listed entity keeps its accounts in associated_accounts. Any other entity defaults
		// to the field named account in getSearchCriteria.
		accountFieldMap.put("","associated_accounts");
		accountFieldMap.put("request_template","associated_accounts");
		accountFieldMap.put("project_template","associated_accounts");
		accountFieldMap.put("release_template","associated_accounts");
		accountFieldMap.put("change_template","associated_accounts");
		accountFieldMap.put("problem_template","associated_accounts");
		accountFieldMap.put("technician","associated_accounts");
		accountFieldMap.put("announcement","associated_accounts");
		accountFieldMap.put("category","associated_accounts");
		accountFieldMap.put("solution","associated_accounts");
	}
	/**
	 * getSearchCriteria defaults to associated_account_groups for any entity that has that field.
	 * So this map mainly decides which entities load account ids from groups in handleAPICall, and
	 * which are checked in skipFieldDiffValidationForUpdate.
	 */
	private void populateAccountGroupfieldMap(){
		accountGroupFieldMap.put("category","associated_account_groups");
		accountGroupFieldMap.put("solution","associated_account_groups");
		accountGroupFieldMap.put("request_template","associated_account_groups");
	}
	/**
	 * Field names differ per entity, for example checkall for project_template and is_global for
	 * solution and announcement. getSearchCriteria resolves the name through the entity's field
	 * map.
	 */
	private void populateAllAccountsFieldMap(){
		allAccountsFieldMap.put("project_template","checkall");
		allAccountsFieldMap.put("release_template","all_accounts");
		allAccountsFieldMap.put("change_template","all_accounts");
		allAccountsFieldMap.put("problem_template","all_accounts");
		allAccountsFieldMap.put("announcement","is_global");
		allAccountsFieldMap.put("solution","is_global");
		allAccountsFieldMap.put("request_template","select_allaccounts");
		allAccountsFieldMap.put("category","all_accounts");
	}
	
	/**
	 * Besides the empty key, scheduledreport and ffr records with no account also match the
	 * account search.
	 */
	private void populateNullAccountMapping(){
		includeNullMapping.put("",true);
		includeNullMapping.put("scheduledreport",true);
		includeNullMapping.put("ffr",true);
	}
	
	/**
	 * Only the empty-string key is present. For named entities, the MSP utility's own answer in
	 * checkForIncludeMSPAccountMapping decides.
	 */
	private void populateMSPAccountMapping(){
		includeMSPAccountMapping.put("",true);
	}
	
	/**
	 * Adds an MSP account check after the superclass grants access. When the bean carries an
	 * account and the caller is neither the API system user nor under a login-based technician
	 * check, the account must be one of the user's accounts. Two transient request flags change
	 * this: skipAccountValidationForRequester allows the call outright, and
	 * allowNullAccountForRequesterInValidation allows it only when the account is missing.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean returnValue = super.isAuthorized(info, definedRoles, eob, apiRequest);
		// A false result from the superclass is returned unchanged. A bean without an account key
		// also skips the account check.
		if (ServiceDeskUtil.isMSPLicense() && returnValue && eob != null && eob.has("account")) {
			if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !MSPFactory.getMSPDeskUtil().isTechnicianCheckBasedOnLogin()) {
				if(apiRequest != null && apiRequest.getTransientValue("skipAccountValidationForRequester") != null &&
						Boolean.parseBoolean(apiRequest.getTransientValue("skipAccountValidationForRequester").toString())){
					return true;
				}
				// optJSONObject gives null both when the key holds no object and when it holds
				// JSON null, so both cases reach the null-account handling below.
				JSONObject accountObj = eob.optJSONObject("account");
				if((accountObj == null || accountObj == JSONObject.NULL) && apiRequest != null && apiRequest.getTransientValue("allowNullAccountForRequesterInValidation") != null
						&& Boolean.parseBoolean(apiRequest.getTransientValue("allowNullAccountForRequesterInValidation").toString())){
					return true;
				}
				// With no account object and no allowance flag, the call is rejected with 4002.
				if (accountObj == null) {
					throw new SDPAPIException(4002);
				}
				Long accId = accountObj.getLong("id");
				// The account id must be in the user's read-only account set. For example,
				// accounts {3, 7} with bean account 5 fails with 4002, while account 7 passes.
				Set userAccs = MSPFactory.getAccountUtil().getUserAccounts_ReadOnly(apiRequest.userId);
				if(!userAccs.contains(accId)){
					throw new SDPAPIException(4002);
				}
			}
		}
		return returnValue;
	}

	/**
	 * When a record's has_attachments column is false, attachments is added to the excluded fields
	 * while the superclass builds the bean. An empty attachments array is then put in, so the
	 * superclass does not build attachments for the record but the key is still present in the
	 * output.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		boolean removeAttachment = false;
		
		// Applies to every operation other than ADD and UPDATE, and to internal requests of any
		// operation. External add and update responses are built without this shortcut.
		if (apiRequest != null && ((apiRequest.operation != EntityOperation.UPDATE && apiRequest.operation != EntityOperation.ADD) || apiRequest.isInternalReq)) {
			Field hasAttachmentField = EntityFields.getFieldByName(entity, "has_attachments");
			
			if (hasAttachmentField != null) {
				Row row = dobj.containsTable(hasAttachmentField.getTableName()) ? dobj.getFirstRow(hasAttachmentField.getTableName()) : null;
				
				if (row != null) {
					Boolean hasAttachment = row.getBoolean(hasAttachmentField.getColumnName());
					
					// A null column value leaves attachment handling unchanged. Only an explicit
					// false triggers the exclusion.
					if (hasAttachment != null && !hasAttachment) {
						List<String> excludedFields = apiRequest.inputData.getExcludedFields();
						
						// removeAttachment becomes true only when this method added the exclusion
						// itself. An exclusion the client already asked for is therefore neither
						// undone later nor replaced by an empty array.
						if (excludedFields == null) {
							excludedFields = new ArrayList<>();
							excludedFields.add("attachments");
							apiRequest.inputData.setExcludedFields(excludedFields);
							removeAttachment = true;
						} else if (!excludedFields.contains("attachments")) {
							excludedFields.add("attachments");
							removeAttachment = true;
						}
					}
				}
			}
		}
		
		EntityBeanObject entityBeanObject = super.convertToJSON(apiRequest, dobj);
		
		// The exclusion is removed from the shared excluded-field list, so later conversions in
		// the same request see the client's original list again.
		if (removeAttachment) {
			apiRequest.inputData.getExcludedFields().remove("attachments");
			entityBeanObject.put("attachments", new JSONArray());
		}
			
		return entityBeanObject;
	}
	
	/**
	 * After the superclass builds the data object, it links the new record to its grandparent when
	 * isGrandparentMappingNeeded agrees, then marks primary images when the subclass enables it.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDO = super.convertToDO(apiRequest);
		if (apiRequest.navigationInfo != null && isGrandparentMappingNeeded(apiRequest.navigationInfo)) {
			NavigationInfo parentNaviInfo = apiRequest.navigationInfo.getGrandParentInfo();
			Field referringField = apiRequest.navigationInfo.getRefField();
			
			Row row = null;
			String gpMappingTable = null;
			String parrentMappingTable = referringField.getTableName();
			Long gpEntityId = parentNaviInfo.getParentId();
			Entity gpEntity = parentNaviInfo.getParentEntity();
			Field gpReferringField = EntityFields.getRelationshipField(gpEntity, entity);
			
			// If the grandparent entity has no relationship field to this entity, no mapping is
			// written.
			if (gpReferringField != null) {
				gpMappingTable = gpReferringField.getTableName();
				String referringColumnName = ((PreDefaultEntityHandler)gpEntity.getHandlerInstance()).getReferringColumnName(gpReferringField);
				
				// When parent and grandparent share one mapping table that is already in the
				// object, the grandparent id is set on its first row. Otherwise a separate mapping
				// row is added as a child row, so the two links never overwrite each other.
				if (parrentMappingTable.equals(gpMappingTable) && entityDO.containsTable(gpMappingTable)) {
					row = entityDO.getFirstRow(gpMappingTable);
					row.set(referringColumnName, gpEntityId);
					entityDO.updateRow(row);
				} else {
					row = new Row(gpMappingTable);
					row.set(referringColumnName, gpEntityId);
					SDPersonalityUtil.addChildRowIntoDO(entityDO, row);
				}
			}
			
		}

		if(isPrimaryImageMarkingNeeded()) {
			InlineImageUtil.getInstance().handlePrimaryImages(apiRequest, entityDO);
		}
		return entityDO;
	}
	
	/**
	 * Extends the normal single-record result with optional summary data and a warning about
	 * missing description files.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		APIResult apiResult = super.getEntity(id, apiRequest);
		// The summary comes from any standalone CRUD field whose referenced entity is of type
		// SUMMARY, fetched through an internal GET on <entity path>/<id>/<field name>. A failure
		// is logged at SEVERE and the main result is still returned.
		if(apiRequest.inputData.isKeyInInclude("summary")){
			Field summaryField = (Field) EntityFields.getStandaloneCrudFields(entity).stream()
					.filter(f -> f.getRefEntity().getEntityType() == Entity.EntityType.SUMMARY)
					.findAny()
					.orElse(null);
			if(summaryField != null) {
				try {
					APIRequest req = SDPAPIUtil.invokeGetAPI(summaryField.getRefEntityName(),null,entity.getPath() + "/" + id + "/" + summaryField.getName(),null,Boolean.TRUE,Boolean.FALSE,Boolean.FALSE,null);
					apiResult.er.addAdditionalData("summary", req.er.getData());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, e.getMessage(),e);
				}
			}
		}
		// DESC_HTML_FILE_MISSING holds a set of field names. The warning is added to the first
		// message group and lists those names, and it appears only when the call itself succeeded.
		if(SDPAPIUtil.isAPICallSuccessfull(apiRequest) && (apiRequest.getTransientValue("DESC_HTML_FILE_MISSING")!=null)) {
			List<EntityMessages> messages = apiResult.er.getMessages();
			HashSet<String> missingDescFields = (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
			EntityMessages entityMessages = messages.get(0);
			Message message = new Message(MessageType.WARNING,APICodes.CodeEnum.DESCRIPTION_FILE_MISSING.getCode(),SDResourceBundle.getI18nMsg(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(APICodes.CodeEnum.DESCRIPTION_FILE_MISSING.getCode())),
					new ArrayList<>(missingDescFields));
			entityMessages.addMessageObj(message);
		}
		return apiResult;
	}
	
	/**
	 * Edit counterpart of convertToDO. Primary-image marking runs only after the superclass has
	 * applied the changes to the data object.
	 */
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);

		if(isPrimaryImageMarkingNeeded()) {
			InlineImageUtil.getInstance().handlePrimaryImages(apiRequest, dobj);
		}
	}

	/**
	 * Hook read by convertToDO. It returns false here, so no grandparent mapping row is written
	 * unless an override returns true.
	 */
	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		return false;
	}
	
	/**
	 * Writes a system log entry only for entities with system logging enabled. ADD maps to action
	 * 1, UPDATE to 2, DELETE to 3 and anything else to 0. getSysLogInfo supplies module,
	 * sub-module, message and cause, and the value 2 is always passed as the fifth argument.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) { 	
		if(entity.isSysLogEnabled()) {
			int action = 0;
			switch (operation) {
			case ADD:
				action=1;
				break;
			case UPDATE:
				action=2;
				break;
			case DELETE:
				action=3;
				break;
			default:
				action=0;
			break;
			}
			HashMap<String, String> sysLogInfo = getSysLogInfo(resultJSON, operation, fieldDiff);
			String module = sysLogInfo.get("module");
			String subModule = sysLogInfo.get("sub_module");
			String message = sysLogInfo.get("message");
			String cause = sysLogInfo.get("cause");
			ErrorLogUtil.getInstance().populateSystemLog(module,subModule,message,cause,2,action);
		}
	}
	
	/**
	 * For a UDF holder field, fills allowed values for each selectable dynamic field, including
	 * those from AdditionalFieldUtil.getCategoryBasedFields. Only fields named in fieldsRequired
	 * are filled, or every one when fieldsRequired is null. Values come from the handler of the
	 * field's referenced entity, or of its option entity when it has no referenced entity.
	 */
	protected void fillUDFAllowedValues(Field udfHolder,EntityOrRelationshipResponse er,ListInfo info,List<String> fieldsRequired) throws Exception{
		if(udfHolder.isUDFFieldHolder()){
			APIRequest apiRequest = APIContext.getAPIRequest();
			DefaultEntityHandler handler = null;
			Map<String, Field> udfFields = new HashMap<String, Field>(UDFValueHandler.getDynamicFields(udfHolder));
			udfFields.putAll(AdditionalFieldUtil.getCategoryBasedFields(fieldsRequired));
			for(Map.Entry<String, Field> udfEntry : udfFields.entrySet()){
				Field udfField = udfEntry.getValue();
				if(udfField.isSelectable() && (fieldsRequired == null || (fieldsRequired != null && fieldsRequired.contains(udfField.getName())))){
					if (udfField.getRefEntity() == null) {
						Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
						handler = (DefaultEntityHandler)optionEntity.getHandlerInstance();
					}
					else {
						handler = (DefaultEntityHandler)udfField.getRefEntity().getHandlerInstance();
					}
					// Each field gets its own ListInfo copied through its JSON string, so changes
					// to paging for one field never touch the caller's list info. When the caller
					// gave no row_count, the copy asks for 100 rows.
					String listInfoStr = info.getListInfo().toString();
					ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
					if(!info.getListInfo().has("row_count")){
						newListInfo.setRowCount(100);
					}
					AllowedValues allowedValues = handler.getAllowedValues(apiRequest.entity, udfField, apiRequest.entityId, null, null, newListInfo);
					// A null result adds neither allowed values nor list info for that field; the
					// loop just moves on.
					if (allowedValues != null)
					{
						er.addAllowedValues(udfField.getName(),allowedValues,udfHolder.getName());
						er.addListInfoForAllowedValues(udfField.getName(),newListInfo);
					}
				}
			}
		}
	}
	/**
	 * Dynamic selectable fields without a referenced entity are answered by the option entity's
	 * handler. Otherwise the superclass result gets two extras. For the template field, inline
	 * image URLs in HTML content are rewritten to allowed-values URLs. When the entity has a media
	 * reference field other than images, an image token is added.
	 */
	@Override
	protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception{
		Entity referredEntity = referringField.getRefEntity();
		if(referredEntity == null && referringField.isDynamicField() && referringField.isSelectable()){
			referredEntity = Entity.getByName("option");
			DefaultEntityHandler handler = (DefaultEntityHandler)referredEntity.getHandlerInstance();
			return handler.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
		}else{
			APIResult apiResult = super.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
			
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			if(referringField.getName().equals("template") ){
				String templateEntityName = null;
				List<Field> htmlFields;
				// For template entities the HTML fields come from the templated entity, and their
				// values sit in a nested object named after that entity.
				if(entity.isDescendantOf(Entity.getByName("template"))){
					templateEntityName = ((TemplateHandler)entity.getHandlerInstance()).getEntityNameForTemplate();
					htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName));
				}else{
					htmlFields  = EntityFields.getHtmlFields(entity);
				}
				
				if(!htmlFields.isEmpty()){
					EntityBeanObject entityBeanObject = (EntityBeanObject)apiResult.er.getData();
					String reqPath = apiRequest.reqPath;
					// With a parent id, the path is rebuilt from a navigation info that keeps the
					// parent entity and referring field but drops the id. That path is what the
					// URL conversion embeds.
					if(navigationInfo.getParentId() != null) {
						NavigationInfo modifiedNavInfo = new NavigationInfo(navigationInfo.getParentEntity(), null, navigationInfo.getRefField(), navigationInfo.getGrandParentInfo());
						reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, entity, null, apiRequest.convenienceOperationParam, "", false);
					}
					for(Field field : htmlFields){
						// The nested template value is used first. The top-level value is
						// converted only when there is no template entity or the nested value is
						// null.
						if(templateEntityName != null && !entityBeanObject.getEntityBeanObject(templateEntityName).isNull(field)){
							String content = entityBeanObject.getEntityBeanObject(templateEntityName).optString(field.getName());
							content = InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(content,reqPath);
							entityBeanObject.getEntityBeanObject(templateEntityName).put(field.getName(), content);
						}else if(!entityBeanObject.isNull(field)){
							entityBeanObject.put(field, InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl((String) entityBeanObject.get(field),reqPath));
						}
					}
				}
			}
			// The token is for the parent record named in the navigation info and carries no
			// creator id.
			if(hasImageTypeFieldInAllowedValue()){
				EntityBeanObject entityBeanObject = (EntityBeanObject)apiResult.er.getData();
				entityBeanObject.put("image_token", generateImageToken(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), apiRequest, false));
			}
			return apiResult;
		}
	}
	
	/**
	 * Sets an image token on a list of allowed values when any field named by
	 * getFieldsForAllowedValues refers to media, then lets the referring entity's handler add its
	 * own data. For the allowed_values_for_fields operation the token is for the requested record
	 * itself; for other operations it is for the parent in the navigation info.
	 */
	public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info)
	{
		//Adding Image Token to Allowed Values
		if(hasImageTypeFieldInAllowedValues())
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			String imageToken=null;
			if(apiRequest.convenienceOperationName.equals("allowed_values_for_fields"))
			{
				imageToken = generateImageToken(apiRequest.entity.getName(), apiRequest.entityId, apiRequest, false);
			}
			else
			{
				imageToken = generateImageToken(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), apiRequest, false);
			}
			allowedValuesList.setImageToken(imageToken);
		}
		// Only referring handlers that are DefaultEntityHandler instances get the
		// includeDataInAllowedValues hook. Other handler types add nothing.
		try
		{
			APIHandler handler = referringEntity.getHandlerInstance();
			if(handler instanceof DefaultEntityHandler) {
				((DefaultEntityHandler) handler).includeDataInAllowedValues(referringEntity, referringField, allowedValuesList, info);
			}
		}
		catch (SDPAPIException e)
		{
			e.printStackTrace();
		}
	}

	 /**
     * Override this function to customize add in the allowed values Json
     * @param referringEntity
     * @param referringField
     * @param allowedValuesList
     * @param info
     */
    protected void includeDataInAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList,ListInfo info) {
       
        // Extra data is added only for external calls with the list_view_filter context param, on
        // modules with the custom view feature enabled. An SDPAPIException from the module's
        // filter implementation is swallowed, so the allowed values are still returned.
        if(APIContext.getAPIRequest()!=null){
            APIRequest apiRequest = APIContext.getAPIRequest();
            if(!apiRequest.isInternalCall() && "list_view_filter".equals(apiRequest.inputData.getContextParam())) {
                String module = referringEntity.getName();
               
                boolean enabled = CustomFilterUtil.isCustomViewFeatureEnabled(module);
                   
                if(enabled){
                    try {
                        CustomFilterModuleInterface customFilterModule = CustomFilterUtil.getInstance().getModuleInstance(module);
                        customFilterModule.appendAdditionalDataInAllowedValues(referringField,allowedValuesList,info);
                    } catch (SDPAPIException e) {
                      
                    }
                }
            }
        }
       
    }

    /**
     * With setCreator true the requesting user's id is embedded in the token; with false, null is
     * passed instead.
     */
    public String generateImageToken(String entityName, Long recordID, APIRequest apiRequest, boolean setCreator) {
        return InlineImageUtil.getInstance().getImageToken(entityName, recordID, setCreator ? apiRequest.userId : null);
    }
    
    /**
     * Checks only the fields named by getFieldsForAllowedValues. Names that are not fields of this
     * entity are skipped.
     */
    private boolean hasImageTypeFieldInAllowedValues() {
        boolean hasImageTypeField = false;
        String[] allowedValueFields = getFieldsForAllowedValues();
        for (String fieldName : allowedValueFields){
            Field field = entity.getFieldByName(fieldName);
            if(field!=null && field.getRefEntity()!=null && field.getRefEntity().equals(Entity.getByName("media"))) {
                hasImageTypeField = true;
                break;
            }
        }
        return hasImageTypeField;
    }

    /**
     * Unlike hasImageTypeFieldInAllowedValues, this checks every reference field of the entity and
     * ignores the field named images.
     */
    private boolean hasImageTypeFieldInAllowedValue() {
        boolean hasImageTypeField = false;
        List<Field> allowedValueFields = EntityFields.getRefEntityFields(entity);
        for (Field field : allowedValueFields){
            if(field!=null && field.getRefEntity()!=null && field.getRefEntity().equals(Entity.getByName("media")) && !field.getName().equals("images")) {
                hasImageTypeField = true;
                break;
            }
        }
        return hasImageTypeField;
    }


    /**
     * Returns the UDF fields of a holder keyed by name. They are loaded once per holder and
     * context param, then cached against the tables that define them. Cached values group fields
     * under published and suspended. Suspended fields are added to the result except for a
     * METAINFO call whose context is not details_page.
     */
    public Map<String,Field> getDynamicFields(Field udfHolder) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        // For example, holder udf_fields on entity request with context param reports gives the
        // key request_udf_fields_reports. With no request or no context param the suffix is empty.
        String contextParam = apiRequest != null  && apiRequest.inputData.getContextParam() != null ? "_" + apiRequest.inputData.getContextParam() :  "";
        String cachekey = udfHolder.getEntity().getName() + "_" + udfHolder.getName() + contextParam;
        Map<String,LinkedHashMap<String,Field>> fields = (Map) CacheUtil.getFromCache(cachekey);
        if (fields == null) {
           
            // These tables form the invalidation list passed to CacheUtil.addToCache. The legacy
            // branch adds UDF_PickListValues to it.
            List<String> tableList = new ArrayList<>(2);
            tableList.add("ColumnAliases");
            tableList.add("EntityFieldMapping");
            String udfModuleName = udfHolder.getUdfModuleName();
           
            // In the new flow, template entities get an empty map, and nothing is cached for them.
            if(isNewUDFFlow() && entity!=null) {
                if(entity.isTemplate()){
                    return new HashMap<>();
                }
               String moduleToAdd=null;
                SDModule module = (SDModule) entity;
                Set<Long> moduleIds=new HashSet<>();
                // With a UDF module name, the module set is that module plus the entity named by
                // its handler's getAdditionalEntitiesForUDFLoading. Without a name, it is this
                // module and all its parent modules.
                if (udfModuleName != null) {
                    module = SDModuleUtil.getModuleDetails(udfModuleName);
                    moduleIds.add(module.getId());
                    moduleToAdd = ((DefaultEntityHandler)module.getHandlerInstance()).getAdditionalEntitiesForUDFLoading();
                    if (moduleToAdd != null) {
                        moduleIds.add(SDModuleUtil.getEntityID(moduleToAdd));
                    }
                } else {
                    List<Long> parentIds = SDModuleUtil.getParentModules(module.getId());
                    if (!parentIds.isEmpty()) {
                        moduleIds.addAll(parentIds);
                    }
                    moduleIds.add(module.getId());
                    
                }
                // This handler's own additional entity is added only when no entity was taken from
                // the named module; the no-name branch always reaches here with moduleToAdd null.
                if(moduleToAdd==null)
                {
                    moduleToAdd = getAdditionalEntitiesForUDFLoading();
                    if(moduleToAdd!=null)
                    {
                        moduleIds.add(SDModuleUtil.getEntityID(moduleToAdd));
                    }
                }
               
                fields = AdditionalFieldUtil.getDynamicFields(entity,udfHolder, moduleIds);
            }
            else{
               
                // The legacy flow maps the module name to its dynamic table and stores every field
                // as published, so it never yields suspended fields.
                udfModuleName = MDHSettings.getInstance().getDynamicTableName(udfModuleName);
                tableList.add("UDF_PickListValues");
               
                fields =new HashMap<>();
                fields.put("published",getDynamicFieldsForTable(udfHolder,udfModuleName));
            }
            CacheUtil.addToCache(cachekey, fields, tableList);
        }
       
        // A fresh map is returned, so changes a caller makes to it do not reach the cached map.
        Map<String,Field> fieldMap =new HashMap<>(fields.getOrDefault("published",new LinkedHashMap<>()));
        // Suspended fields are included when there is no request, no input data, an operation
        // other than METAINFO, or the details_page context.
        if (apiRequest == null || !DefaultOperations.METAINFO.equals(DefaultOperations.getOperation(apiRequest.convenienceOperationName)) || apiRequest.inputData == null || "details_page".equals(apiRequest.inputData.getContextParam())){
            fieldMap.putAll(fields.getOrDefault("suspended",new LinkedHashMap<>()));
        }

        return fieldMap;
    }

    /**
     * Hook read by getDynamicFields. False selects the legacy flow that reads ColumnAliases
     * through getDynamicFieldsForTable.
     */
    protected boolean isNewUDFFlow() {
        return false;
    }
   
    /**
     * Builds fields from ColumnAliases rows in row order, keeping that order in the LinkedHashMap.
     * A row without API_NAME is named from its custom field type's API name plus its id; for id 42
     * that gives the type's API name followed by _42.
     */
    protected LinkedHashMap<String,Field> getDynamicFieldsForTable( Field udfHolder, String udfTableName) throws Exception{
        LinkedHashMap<String,Field> dynamicFields = new LinkedHashMap<>();
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
        if (dob.containsTable("ColumnAliases")) {
            Iterator<Row> udfRows = dob.getRows("ColumnAliases");
            while (udfRows.hasNext()) {
                Row row = udfRows.next();
                Long id = (Long) row.get("COLUMNALIASESID");
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                String name = row.get("API_NAME") != null ? (String) row.get("API_NAME") : cusFieldType.getApiName() + "_" + id;
                dynamicFields.put(name, AdditionalFieldUtil.getDynamicField(entity, udfHolder, row, null));
            }
        }
        return dynamicFields;
    }
    
    /**
     * Replaces a reference id with the referenced record's primary field value, for use in history
     * diffs. References to user, technician and orguser keep the raw id. The id is also kept when
     * partial data is missing or lacks the primary field. Values for other references must be
     * Long.
     */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        if (!"user".equals(field.getRefEntityName()) && !"technician".equals(field.getRefEntityName()) && !"orguser".equals(field.getRefEntityName())) {
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
            AbstractEntityHandler hdlr = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
            Field primaryField = hdlr.getPrimaryField(field.getRefEntity());
            if (primaryField != null && partialData != null && partialData.has(primaryField.getName())) {
                value = partialData.get(primaryField.getName());
            }
        }
        return value;
    }
    /*
     * Maps entities to their referring entities; the map is passed on when deciding
     * whether the MSP account criteria is skipped for a search.
     */
    private void populateEntityVsReferringEntityMap() {
		// user and technician have no referring list. support_group and asset_asset list the
		// modules that refer to them.
		entityMap.put("user" , null);
        entityMap.put("technician" , null);

        entityMap.put("support_group",Arrays.asList(new String[]{"request","request_maintenance","problem","change","release", "request_task","problem_task","change_task","release_task"}));
        entityMap.put("asset_asset",Arrays.asList(new String[]{"request","request_maintenance"}));
    }


     /**
     * Override this function if you want to override the criteria applied in search query on GET /in this form
     * @param input
     * @param sq
     * @return
     * @throws Exception
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // The superclass criteria are the base; under an MSP license they are narrowed to the
        // current account.
        Criteria ret = super.getSearchCriteria(input, sq);

        // Each early return below keeps the base criteria. That happens when the MSP utility says
        // to skip, when the entity has no account field, or when the thread's account id is null
        // or 0.
        if (ServiceDeskUtil.isMSPLicense()) {
            ArrayList<Long> accountIds = new ArrayList<>();
            String entityName = entity.getName();
            if(skipAccountCriteriaForMSP(input,entityName,entityMap)){
                return ret;
            }
            String accountFieldName = accountFieldMap.getOrDefault(entityName,"account");
            Map<String,Field> entityFieldsMap = EntityFields.getFieldMap(entity);

            Field accountField = entityFieldsMap.get(accountFieldName);

            if (accountField == null) {

                return ret;
            }

            Long accountID = AccountThreadLocal.getAccountId();
            if (accountID == null || Long.valueOf(0l).equals(accountID)) {

                return ret;
            }

            // For example, account 5 on scheduledreport gives the list [5, null]. If the MSP
            // organization is also included, its id is appended, and the list is used with
            // comparator 8.
            accountIds.add(accountID);

            getColumn(accountFieldName, sq);

            if (checkForIncludeNullAccountMapping(entityName)) {
                accountIds.add(null);

            }
            if(checkForIncludeMSPAccountMapping(entityName)) {
                Long msp = MSPFactory.getAccountUtil().getMSPOrganization();
                accountIds.add(msp);
            }

                // 8: IN comparator, 0: EQUAL comparator
                Criteria accountCri = getCriteriaForField(accountField, accountIds.toArray(), 8);
				// For entities with a field in allAccountsFieldMap, for example solution with
				// is_global, a criterion that the field is TRUE is merged with the account
				// criterion through mergeCriteria with false.
				String allAccountsField = allAccountsFieldMap.get(entityName);
				if(allAccountsField!=null){
					Criteria allAccountCri = getCriteriaForField(entityFieldsMap.get(allAccountsField), Boolean.TRUE, 0);
					accountCri = APIFrameworkUtil.mergeCriteria(allAccountCri, accountCri, false);
				}
                // The group criterion from getAGCriteriaForAccs uses the same account id list,
                // including any null or MSP organization entries added above.
                String agFieldName = accountGroupFieldMap.getOrDefault(entityName,"associated_account_groups");
                Field agField = entity.getFieldByName(agFieldName); // this check is needed here cause there are some entities like data_import which dont have account groups
                if(agField!=null){
                    accountCri = APIFrameworkUtil.mergeCriteria(accountCri, MSPFactory.getAccountUtil().getAGCriteriaForAccs(entityName, accountIds.toArray()), Boolean.FALSE);
                }
                ret = APIFrameworkUtil.mergeCriteria(ret, accountCri);


            // The account column is added to the select list only when the caller's required
            // fields do not already name it.
            List<String> requiredFields = input.getRequiredFields();
            if (sq != null && (requiredFields == null || (!requiredFields.contains(accountFieldName)))) {
                addColumnInSelectQuery(sq, accountField);
            }
        }

        return ret;
    }

    /**
     * Delegates to the MSP desk utility with the entityMap built in the constructor.
     */
    protected boolean skipAccountCriteriaForMSP(ListInfo input, String entityName, HashMap<String, List<String>> entityMap) throws Exception{
    	return MSPFactory.getMSPDeskUtil().skipAccountCriteriaForAPI(input, entityName,entityMap);
	}
   
    /**
     * The MSP utility is asked first; the local includeNullMapping is only checked when it says
     * no.
     */
    protected boolean checkForIncludeNullAccountMapping(String entityName) throws Exception{
        if(MSPFactory.getMSPDeskUtil().checkForIncludeNullAccountMapping(entityName)){
            return true;
        }
        return includeNullMapping.containsKey(entityName);
    }

    protected boolean checkForIncludeMSPAccountMapping(String entityName) throws Exception {
        if (MSPFactory.getMSPDeskUtil().checkForIncludeMSPAccountMapping(entityName)) {
            return true;
        }
        return includeMSPAccountMapping.containsKey(entityName);
    }

	/**
	 * Under an MSP license, queries made while the PROJECT_IMPORT_MSP transient value is set also
	 * get the account criteria from getSearchCriteria, built with an empty ListInfo and merged
	 * into the query's criteria. An exception is logged at INFO level, and the query keeps what it
	 * had before the merge.
	 */
	@Override
    public void applyEntityScope(SelectQuery query){

       super.applyEntityScope(query);
		if(ServiceDeskUtil.isMSPLicense()) {
			try {
				APIRequest apiRequest = APIContext.getAPIRequest();
				if( apiRequest!=null && apiRequest.getTransientValue("PROJECT_IMPORT_MSP")!=null) {
					Criteria origCri = query.getCriteria();
					Criteria accountCri = getSearchCriteria(new ListInfo(), query);
					query.setCriteria(APIFrameworkUtil.mergeCriteria(origCri, accountCri));
				}
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception in applyEntityScope, \n", ex);
			}
		}
	}

    /**
     * Public entry to getDiff, so any subclass override of getDiff also applies here.
     */
    public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception {
        return getDiff(olddo,newdo);
    }
    /**
     * Compares old and new data objects field by field and returns history diffs; if either object
     * is null the list is empty. Media fields only record that they changed, with null old and new
     * values, and images and videos are skipped. UDF holders are expanded into their dynamic
     * fields, leaving out HTML and standalone CRUD ones.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        List<String> excludeFieldList = Arrays.asList(new String[]{"internal_name", "last_updated_time", "last_updated_by", "updated_time", "updated_by"});// fields left out of the diff
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);

            for (Field field : list) {
                if(field.getRefEntity()!=null && "media".equals(field.getRefEntity().getName())){
                    if("images".equals(field.getName()) || "videos".equals(field.getName())){
                        continue;
                    }
                    boolean mediaFieldUpdated = false;
                    if (field.isCollection()) {
                        // Collection media fields compare id lists in row order, skipping null
                        // ids. The same ids in a different order therefore count as a change.
                        ArrayList<Long> oldList = new ArrayList<>();
                        ArrayList<Long> newList = new ArrayList<>();
                        Iterator newDOIterator = newdo.getRows(field.getTableName());
                        while (newDOIterator.hasNext()) {
                            Row row = (Row) newDOIterator.next();
                            Long val = (Long) row.getLong(field.getColumnName());
                            if (val == null) continue;
                            newList.add(val);
                        }
                        Iterator oldDOIterator = olddo.getRows(field.getTableName());
                        while (oldDOIterator.hasNext()) {
                            Row row = (Row) oldDOIterator.next();
                            Long val = (Long) row.getLong(field.getColumnName());
                            if (val == null) continue;
                            oldList.add(val);
                        }
                        mediaFieldUpdated = !oldList.equals(newList);
                    } else {
                        Object oldValue = olddo.containsTable(field.getTableName())?olddo.getFirstValue(field.getTableName(), field.getColumnName()):null;
                        Object newValue = newdo.containsTable(field.getTableName())?newdo.getFirstValue(field.getTableName(), field.getColumnName()):null;
                        mediaFieldUpdated = APIFrameworkUtil.valueDiffers(oldValue, newValue, field);
                    }
                    if(mediaFieldUpdated){
                        String fieldOrColName = getColumnNameForHistoryDiff(field);
                        historyDiffValues.add(new FieldDiff(fieldOrColName, null, null));
                    }
                    continue;
                }
                // Ordinary fields are diffed unless they are dummy, HTML, internal, standalone
                // CRUD or in the exclude list. HTML fields get their own handling in
                // getDiffForHtmlField.
                if (!field.isDummyColumn() && !field.isHtml() && !field.isInternal() && !field.isStandaloneCRUD() && !excludeFieldList.contains(field.getName())) {
                    addDiffForField(olddo, newdo, field, null, historyDiffValues);
                } else if (field.isUDFFieldHolder()) {

                    // A field that fails the test above is still expanded here when it is a UDF
                    // holder. Its dynamic fields are then diffed with the holder name attached.
                    Map<String,Field> fields = UDFValueHandler.getDynamicFields(field);

                    for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                        if (fieldEntry.getValue().isHtml() || fieldEntry.getValue().isStandaloneCRUD()) continue;
                        addDiffForField(olddo, newdo, fieldEntry.getValue(), field, historyDiffValues);
                    }


                }
            }
        }
        return historyDiffValues;
    }

    /**
     * Adds diffs for one field. Single values are read from the first row of the field's table,
     * decrypted when encrypted, and doubles are turned into display values before comparing.
     * Reference ids in a recorded diff are replaced by names. Collections are compared as value
     * lists, with names resolved before comparing.
     */
    protected final void addDiffForField(DataObject olddo, DataObject newdo, Field field, Field udfHolder, List<FieldDiff> historyDiffValues) throws Exception {
        String udfHolderName = udfHolder != null ? udfHolder.getName() : null;
        if (!field.isCollection()) {
            Object oldVal = null;
            // A table missing from a data object is compared as a null value on that side.
            if(olddo.containsTable(field.getTableName())) {
            	oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
            	if(field.isEncrypted()){
            		oldVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(oldVal));
            	}
            }
            Object newVal = null;
            if(newdo.containsTable(field.getTableName())) {
            	newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
            	if(field.isEncrypted()) {
            		newVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(newVal));
            	}
            }
            // Doubles are converted with SDPAPIUtil.getDisplayValue, so the comparison and the
            // stored diff both use the display form.
            if(FieldType.DOUBLE.equals(field.getFieldType())) {
            	if(oldVal instanceof Double) {
            		oldVal=SDPAPIUtil.getDisplayValue(field, oldVal);
            	}
            	if(newVal instanceof Double) {
            		newVal=SDPAPIUtil.getDisplayValue(field, newVal);
            	}
            }
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                String fieldOrColName = getColumnNameForHistoryDiff(field);
                // Name lookup is skipped for null and for JSONObject.NULL, since
                // JSONObject.NULL.equals treats both as equal.
                if (!JSONObject.NULL.equals(oldVal) && field.getRefEntityName() != null) {
                    oldVal = getNameForReferEntity(oldVal, field);
                }
                if (!JSONObject.NULL.equals(newVal) && field.getRefEntityName() != null) {
                    newVal = getNameForReferEntity(newVal, field);
                }
                historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, oldVal, newVal));
            }
        } else {
            // For example, old [A, B] and new [B, C] give two diffs: removed [A] and added [C].
            // Old [A] with new [] gives one diff with both values null, and old [] with new [A]
            // gives only the added diff. Membership uses contains, so [A, A] against [A] records
            // nothing.
            String tableName = field.getTableName(), columnName = field.getColumnName();
            ArrayList<Object> oldList = new ArrayList<>();
            ArrayList<Object> newList = new ArrayList<>();

            Iterator<Row> oldIter = olddo.getRows(tableName);
            while (oldIter.hasNext()) {
                Row row = oldIter.next();
                Object val = row.get(columnName);
                if (val == null) continue;
                if (field.getRefEntityName() != null) {
                    val = getNameForReferEntity(val, field);
                }
                oldList.add(val);
            }

            Iterator<Row> newIter = newdo.getRows(tableName);
            while (newIter.hasNext()) {
                Row row = newIter.next();
                Object val = row.get(columnName);
                if (val == null) continue;
                if (field.getRefEntityName() != null) {
                    val = getNameForReferEntity(val, field);
                }
                newList.add(val);
            }
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            List<Object> deleteList = new ArrayList<>(), addedList = new ArrayList<>();
            for (Object temp : oldList) {
                if (!newList.contains(temp)) deleteList.add(temp);
            }
            for (Object temp : newList) {
                if (!oldList.contains(temp)) addedList.add(temp);
            }
            // Clearing a whole collection is recorded as one diff with both values null, not as a
            // removal list.
            if(oldList.size()>0 && newList.size() ==0) {
                historyDiffValues.add(new FieldDiff(fieldOrColName,udfHolderName,null,null));
            }
            else {
                if (deleteList.size() > 0) {
                    historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, deleteList, null));
                }
                if (addedList.size() > 0) {
                    historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, addedList));
                }
            }
        }
    }


    /**
     * Adds diffs for HTML fields by comparing string values from the old and new beans. For fields
     * saved as attachments, if either side's row has an attachment id, both versions go to history
     * files through createHistoryDiffFiles. Otherwise the text itself becomes the diff.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if (!oldVal.equals(newVal)) {
                    if (field.saveAsAttachment()) {
                        Long oldAttachId = null;
                        Long newAttachId = null;

                        // Expects at least one row in the field's table in both data objects,
                        // since the first row is read without a hasNext check.
                        Iterator tmpItr = oldDo.getRows(field.getTableName());
                        Row tmpRow = (Row) tmpItr.next();
                        oldAttachId = (Long) tmpRow.get(field.getAttachmetColumnName());

                        Iterator tmpItr1 = newDo.getRows(field.getTableName());
                        tmpRow = (Row) tmpItr1.next();
                        newAttachId = (Long) tmpRow.get(field.getAttachmetColumnName());

                        if (oldAttachId == null && newAttachId == null) {
                            diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                        } else {
                            createHistoryDiffFiles(oldVal, newVal, APIContext.getAPIRequest().inputData.getCurrentEntityID(), field, diffForHistory);
                        }
                    } else {
                        diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                    }
                }
            }
        }
    }

    /**
     * Diff rows name fields by API name or by column name according to the entity's
     * isFieldNameInHistoryDiff flag. getJSONForDiffRow resolves stored names the same way when
     * reading.
     */
    protected String getColumnNameForHistoryDiff(Field field) {
        if (entity.isFieldNameInHistoryDiff()) {
            return field.getName();
        } else {
            return field.getColumnName();
        }
    }

    /**
     * For any operation other than delete, computes diffs when this entity or its parent keeps
     * history. Then, if this entity keeps history and a new data object exists, adds a history row
     * and its diff rows to that object. An edit with no diffs adds no row. Returns the diffs,
     * which are empty for a delete.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();

        if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        if (entity.isHistoryNeeded() && newdo != null) {
            Row row = null;

            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

            if (!operation.equals("edit") || !(historyDiffValues.isEmpty())) {
                row = new Row(historyTable);
                fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap) , userId, desc, newdo, null, entityIDMap, null);
                row.set(entity.getHistoryFKCol(), id);
                newdo.addRow(row);

                if (hisdiff != null) {
                    fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }
                // When a user audit listener exists for the entity, the new history row's first
                // primary key value is stored as the history_UVH transient value on the current
                // request.
                if(UserAuditUtil.getInstance().isUserAuditListenerExists(entity)){
                    TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(historyTable);

                    PrimaryKeyDefinition refPK   = refTableDef.getPrimaryKey();
                    APIContext.getAPIRequest().setTransientValue("history_UVH", row.get((String) refPK.getColumnList().get(0)));
                }
            }
        }

        return historyDiffValues;
    }

    /**
     * Every key of the partial child bean becomes a diff with no old value, with reference ids
     * turned into names. Every key must name a field of the child entity, because the field is
     * looked up and used without a null check.
     */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        Iterator<?> iterator = partialObj.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = partialObj.get(key);
            Field field = childEntity.getFieldByName(key);
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            if (value != null && JSONObject.NULL != value && field.getRefEntityName() != null) {
                value = getNameForReferEntity(value, field);
            }
            historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
        }
        return historyDiffValues;
    }

    /**
     * Writes a child operation into this entity's history. getOperationNameForHistory may rename
     * the operation, and the child bean's keys become the diffs.
     */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

        String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap);

        List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);

        addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, childDO, entityIDMap);
    }

    /**
     * Child updates arrive with diffs already computed, so only the operation name is adjusted
     * before writing.
     */
    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception{
        String childOprName = getOperationNameForHistory(childEntity, operationName, entityIDMap);
        addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, newdo, entityIDMap);
    }

    /**
     * Default foreign key values for child history rows: this entity's history FK column set to
     * its id from entityIDMap. fillHistoryRow copies each non-null entry onto the row.
     */
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        JSONObject additionalInfo = new JSONObject();
        additionalInfo.put(entity.getHistoryFKCol(), entityIDMap.get(entity.getName()));
        return additionalInfo;
    }

    /**
     * Child history is written only if this entity keeps both history and sub-entity history.
     * Unlike addHistoryForOperation, which only adds rows, this saves the child's data object
     * through DataAccessUtil.
     */
    private void addHistoryForChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception {

        if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {

            String historyTable = entity.getHistoryTable();
            String diffTable = entity.getHistoryDiffTable();

            if(historyTable == null) {
                return;
            }

            Row historyRow = new Row(historyTable);

            fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));
            newdo.addRow(historyRow);
            if(diffTable != null) {
               fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
            }

            // with no differing values the data object is only saved when the entity asks for a diff entry
            if(!differingValues.isEmpty() || diffEntryNeeded(childEntity)){
                DataAccessUtil.getInstance().update(newdo);
            }
        }
    }

    /**
     * Hook read by fillHistoryDiffRow. False means add and delete operations take their diff rows
     * from the diff list like edits.
     */
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return false;
    }

    /**
     * Reads the primary field value from the row of its table in the given data object; the column
     * must hold a String.
     */
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception {
        Field field= getPrimaryField(entityObj);
        Row newRow = dataObject.getRow(field.getTableName());
        return (String)newRow.get(field.getColumnName());
    }

    /**
     * For this entity the entity's own name is used; for a child, the referring field name from
     * the current navigation info.
     */
    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {
        if (entity.equals(entityObj)) {
            return entity.getName();
        }
        else {
            //needed for child entity add/delete
            NavigationInfo navigationInfo = APIContext.getNavigationInfo();
            return navigationInfo.getRefField().getName();
        }
    }

    /**
     * Turns diffs into rows of the diff table, linked by history id. When the operation is not an
     * edit and isHistoryDiffRowNeededForAddDeleteOper is true, one summary row is written instead.
     * For an add it holds the primary field value as the new value. For a delete without an old
     * object it holds that value as the old value. For a delete with an old object it holds the
     * inactive field's old and new values.
     */
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        String operation =(String) historyRow.get((String) historyColumns.get("operation"));
        // Matching is by substring, so any operation name containing edit takes the diff-list
        // path, and any containing add counts as an add.
        if (!operation.toLowerCase().contains("edit") && isHistoryDiffRowNeededForAddDeleteOper()) {
            Row historyDiffRow = new Row(hisDiff);
            historyDiffRow.set((String) historyColumns.get("id"),historyRow.get((String) historyColumns.get("id")));
            if (operation.contains("add")) {
                historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
                historyDiffRow.set(historyDiffColumns.get("new_value"), getPrimaryFieldValue(entityObj,newDO,historyDiffValues));
            }

            else if(oldDO==null){
                historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
                historyDiffRow.set(historyDiffColumns.get("old_value"), getPrimaryFieldValue(entityObj,newDO,historyDiffValues));
            }
            else{
                // The delete-with-old-object case records the inactive field moving to the value
                // from getInactiveValueForField, and overwrites the history row's operation with
                // edit.
                Field inactiveField = APIFrameworkUtil.getInactiveField(entityObj);
                Row rowToBeDeleted = oldDO.getRow(inactiveField.getTableName());
                historyDiffRow.set(historyDiffColumns.get("field"), inactiveField.getName());
                historyDiffRow.set(historyDiffColumns.get("old_value"), rowToBeDeleted.get(inactiveField.getColumnName()));
                historyDiffRow.set(historyDiffColumns.get("new_value"), Boolean.valueOf(APIFrameworkUtil.getInactiveValueForField(inactiveField.getName())));
                historyRow.set((String) historyColumns.get("operation"),"edit");
            }
            newDO.addRow(historyDiffRow);
        }  else if (historyDiffValues != null) {
            // Each diff gets its own row. Password fields store neither value. Encrypted fields
            // and fields whose column type is SCHAR write to the encrypted value columns. A null
            // value leaves its column unset.
            for (FieldDiff fieldDiff : historyDiffValues) {
                Row diffRow  = new Row(hisDiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                boolean isSCHARField = false;
                // If no field of the entity matches the stored name, the values go to the plain
                // columns unchanged.
                Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
                if (field != null) {
                    if ("password".equals(field.getType())) {
                        oldVal = null;
                        newVal = null;
                    } else if (field.isEncrypted()) {
                        isSCHARField = true;
                    } else if (field.getColumnName() != null) {
                        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
                        if ("SCHAR".equals(column.getDataType())) {
                            isSCHARField = true;
                        }
                    }
                }
                if (oldVal != null) {
                    diffRow.set(isSCHARField ? historyDiffColumns.get("old_encrypted_value") : historyDiffColumns.get("old_value"), oldVal);
                }
                if (newVal != null) {
                    diffRow.set(isSCHARField ? historyDiffColumns.get("new_encrypted_value") : historyDiffColumns.get("new_value"), newVal);
                }
                diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
                diffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
                newDO.addRow(diffRow);
            }
        }
    }

    /**
     * Fills operation, user and time, then, as available, ENTITY, the IP address and user agent,
     * extra columns from additionalInfo and the description. The IP address and user agent are
     * written only if historyColumns has ip_address or user_agent keys, which this class's
     * constructor does not add.
     */
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set((String) historyColumns.get("operation"), operation);
        r.set((String) historyColumns.get("by"), userId);
        r.set((String) historyColumns.get("time"), Long.valueOf(getOperTimeForHistory()));
        // A history table that several entities keep (AdminAuditHistory) records whose row it is.
        if (r.getColumns().contains("ENTITY")) {
            r.set("ENTITY", entity.getName());
        }
        if (historyColumns.containsKey("ip_address")) {
            r.set("IPADDRESS", APIContext.getClientIP());
        }
        if (historyColumns.containsKey("user_agent")) {
            r.set("USERAGENT", APIContext.getUserAgent());
        }
        // additionalInfo keys are column names on the history row. Null values are skipped, so
        // they never clear a column.
        if (additionalInfo != null) {
            Iterator<?> additionalValues = additionalInfo.keySet().iterator();
            while (additionalValues.hasNext()) {
                String key = (String) additionalValues.next();
                Object value = additionalInfo.opt(key);
                if (value != null) {
                    r.set(key, value);
                }
            }
        }
        if (desc != null) {
            r.set("DESCRIPTION", desc);
        }
    }

    /**
     * Returns the operation name unchanged.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        return operation;
    }

    /**
     * Hook read by handleHistoryGet. Null selects the entity's own history and diff tables.
     */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        return null;
    }

    /**
     * Lists history in two queries. The first picks one page of distinct history ids, applying
     * filters, scope, range and sort. The second fetches the rows for those ids with their diff
     * rows and partial fields, and getHistoryJSON turns them into JSON. A failure before the
     * response is built returns an empty list with the failure in messages.
     */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {

        EntityMessages messages = new EntityMessages();
        ListResponse response = null;

        try {
            // A custom map supplies historyTable, historyDiffTable and an optional additionalTable
            // that joins the id query.
            Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);

            List<String> tableList = new ArrayList<>();

            String historyTable;
            String hisDiff;
            if (historyTablesMap != null) {
                historyTable = historyTablesMap.get("historyTable");
                hisDiff = historyTablesMap.get("historyDiffTable");
                if (historyTablesMap.containsKey("additionalTable")) {
                    tableList.add(historyTablesMap.get("additionalTable"));
                }
            } else {
                historyTable = entity.getHistoryTable();
                hisDiff = entity.getHistoryDiffTable();
            }
            tableList.add(historyTable);
            if (hisDiff != null && !(hisDiff.isEmpty())) {
                tableList.add(hisDiff);
            }

            SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);

            histIdQuery.addSelectColumn((Column.getColumn(historyTable, (String) historyColumns.get("id"))).distinct());
            Criteria criteria = null;

            //If this history has belongs to some parent entity , we need to get
            //parent id and apply that parent in where condition.
            if (entityId != null) {
                // comparator 0: equal
                criteria = new com.adventnet.ds.query.Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, 0);
            }

            // Search filters and then scope are merged onto the parent-id criterion. Any of these
            // parts can be null.
            Criteria historySearchCriteria = getHistoryFilterCriteria(input, entityId, navigationInfo);
            criteria = SDPAPIUtil.mergeCriteria(criteria, historySearchCriteria);

            Criteria scopeCriteria = getHistoryScopeCriteria(navigationInfo);
            criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);

            if (criteria != null) {
                histIdQuery.setCriteria(criteria);
            }

            // The range is requested with oneExtraRow true; the extra row is how hasMoreRows is
            // detected below.
            Range range = getRange(input, true);
            histIdQuery.setRange(range);

            // getHistorySortColumn also adds the sort columns to the select list. The same list
            // sorts the second query unless getHistoryDiffSortColumn returns a non-empty list.
            List<SortColumn> sortColumns = getHistorySortColumn(input , histIdQuery);
            histIdQuery.addSortColumns(sortColumns);

            List<?> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<?> idRows = resultObj.iterator();

            // When this page has no ids, an empty list with count 0 is returned before the second
            // query runs.
            if(resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }

            Long[] histIds = new Long[resultObj.size()];

            int i = 0;
            while (idRows.hasNext()) {
                // Each result row is an array whose first element is the history id. It is parsed
                // through String so any numeric type the query returns becomes a Long.
                histIds[i++] = Long.parseLong(String.valueOf(((Object[])(idRows.next()))[0]));
            }

            // comparator 8: in
            Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, (String) historyColumns.get("id")), histIds, 8);

            // The identifier field's table is added to the table list so the second query includes
            // it.
            if(entity.getIdentifierField() != null) {
                Field field = EntityFields.getIdentifierField(entity);
                if(field.getTableName() != null) {
                    tableList.add(field.getTableName());
                }
            }
            SelectQuery histDiffQuery = buildHistorySelectQuery(tableList, navigationInfo);

            //select whole row from history table, so that can access id/operation.
            histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));

            if (hisDiff != null && !("".equals(hisDiff))) {
                histDiffQuery.addSelectColumn(Column.getColumn(hisDiff, "*"));
            }

            //just to modify the history select query like adding join etc.,
            modifyHistoryQuery(histDiffQuery);

            // Partial fields are added for every entity except admin. Each table not yet in the
            // query is joined through a suitable foreign key together with its first primary key
            // column, then the field column is selected.
            List<Field> partialFields = null;
            if (!entity.getName().equals("admin")) {
                partialFields = EntityFields.getPartialFields(entity);

                for (Field pField : partialFields) {
                    if (pField.getTableName() != null) {

                        if (!(histDiffQuery.getTableList().contains(Table.getTable(pField.getTableName())))) {

                            List<Table> selectedTableList = histDiffQuery.getTableList();
                            List<String> selectQueryTableNames = new ArrayList<>(selectedTableList.size());
                            selectedTableList.forEach(table -> {
                                selectQueryTableNames.add(table.getTableName());
                            });
                            ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(selectQueryTableNames, pField.getTableName());

                            QueryConstructor.addJoin(histDiffQuery, pField.getTableName(), foreignKeyDefinition, true);

                            TableDefinition partialFieldTableDefinition = MetaDataUtil.getTableDefinitionByName(pField.getTableName());
                            PrimaryKeyDefinition partialFieldTablePK = partialFieldTableDefinition.getPrimaryKey();
                            histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), (String) partialFieldTablePK.getColumnList().get(0)));
                        }
                        histDiffQuery.addSelectColumn((Column.getColumn(pField.getTableName(), pField.getColumnName())));
                    }
                }
            }

            Criteria origCriteria = histDiffQuery.getCriteria();
            origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, histIDSCriteria);

            if (origCriteria != null) {
                histDiffQuery.setCriteria(origCriteria);
            }

            List<SortColumn> diffSortColumns = getHistoryDiffSortColumn(input,histDiffQuery,sortColumns);
            if (diffSortColumns != null && !diffSortColumns.isEmpty()) {
                histDiffQuery.addSortColumns(diffSortColumns);
            } else {
                histDiffQuery.addSortColumns(sortColumns);
            }

            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);

            DataObject historyDiffDO = null;

            // The same data object is the diff source when a diff table exists; otherwise
            // getHistoryJSON gets null for it.
            if (hisDiff != null && !("".equals(hisDiff))) {
                historyDiffDO = dob;
            }

            JSONArray list = getHistoryJSON(dob, historyTable, hisDiff, historyDiffDO, entityId, partialFields);

            try {
                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;

                // For example, with a range of 11 rows, 11 entries means more exist, so the last
                // is removed and 10 are returned with hasMoreRows true. 7 entries are returned as
                // they are with hasMoreRows false.
                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove(historyRowCount - 1);
                    historyRowCount--;
                }

                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                // The total reuses the id query, counting the distinct history id column.
                if (input.getTotalCount()) {
                    long total = getTotalCount(histIdQuery, (Column.getColumn(historyTable, (String) historyColumns.get("id"))).distinct());
                    response.setTotalCount(total);
                }

            } catch (Exception e) {
                // A failure here is only logged; response then stays null and is returned as null.
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        catch (Exception ex) {
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }

        return response;
    }

    /**
     * Hook for subclasses; a history table that several entities keep is scoped to this entity's rows, otherwise null
     * adds no scope filter to the history query.
     */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        // For example, a history table with an ENTITY column, for entity solution, gives the
        // criterion ENTITY equal to solution.
        String historyTable = entity.getHistoryTable();
        return historyTable != null && MetaDataUtil.getDefinedColumnName(historyTable, "ENTITY") != null ? new Criteria(Column.getColumn(historyTable, "ENTITY"), entity.getName(), 0) : null;
    }

	
	/**
	 * Converts list_info.search_criteria, a single object or an array, into a criterion on history
	 * columns. Fields found in historyColumns use the history table, those in historyDiffColumns
	 * use the diff table, and value searches previous and current values; any other field is
	 * rejected with 4001. The code maps is to 0, is not to 1, in to 8, like to 2, contains to 12
	 * and between to 14.
	 */
	public Criteria getHistoryFilterCriteria(ListInfo listInfo, Long entityID, NavigationInfo navigationInfo) throws Exception
	{
		Criteria historyFilterCriteria = null;
		// The search rule only signals that a search exists; the raw search_criteria JSON is what
		// gets parsed here.
		if (listInfo.getSearchRule() != null) {
			JSONArray searchCriterias = new JSONArray();
			Object search = listInfo.getListInfo().get("search_criteria");
			if (search instanceof JSONArray) {
				searchCriterias = (JSONArray) search;
			} else {
				JSONObject searchJSON = (JSONObject) search;
				searchCriterias = new JSONArray();
				searchCriterias.put(searchJSON);
			}
			
			for (int index =0; index < searchCriterias.length(); index++)
			{
				JSONObject searchJSON = searchCriterias.getJSONObject(index);
				String field = searchJSON.getString("field");
				
				Column searchColumn = null;
				String searchColumnName = null;
				if(historyColumns.get(field) != null) {
					searchColumnName = (String) historyColumns.get(field);
					searchColumn = new Column(entity.getHistoryTable(), searchColumnName);
				}
				else if(historyDiffColumns.get(field) != null){
					searchColumnName = historyDiffColumns.get(field);
					searchColumn = new Column(entity.getHistoryDiffTable(), searchColumnName);
				}
				else if("value".equals(field)){
					searchColumnName = "VALUE";
				}
				else{
                    throw new SDPAPIException(4001, "list_info.search_criteria");
				}
				
				if(searchColumnName != null)
				{
					Criteria fieldCriteria = null;
					
					String condition = searchJSON.getString("condition");
					Object value = null;
					int queryConditioinValue = 0;
					switch (condition) {
					case "is":
						queryConditioinValue = 0;
						break;
					case "is not":
						queryConditioinValue = 1;
						break;
					case "in":
						queryConditioinValue = 8;
						// in and between read a values array, and object elements contribute their
						// id strings.
						value = convertJsonArrayToObjectArray(searchJSON.getJSONArray("values"));
						break;
					case "like":
						queryConditioinValue = 2;
						break;
					case "contains":
						queryConditioinValue = 12;
						break;
					case "between":
                        queryConditioinValue = 14;
						value = convertJsonArrayToObjectArray(searchJSON.getJSONArray("values"));
						break;
					default:
						throw new SDPAPIException(4001, "list_info.search_criteria.condition");
					}
					
					// Other conditions read value as a string, except the field by. That field
					// always reads a values array and is matched with comparator 8 whatever the
					// condition.
					if(value == null)
					{
						if("by".equals(field))
						{
							value = convertJsonArrayToObjectArray(searchJSON.getJSONArray("values"));
						}
						else
						{
							value = searchJSON.getString("value");
							// A value of -1 becomes null only for site_id, and only when
							// historyColumns has a site_id key.
							if("-1".equals(value))
							{
								if(historyColumns.get(field) != null && field.equals("site_id"))
								{
									value = null;
								}
							}
						}
					}
					
					if(searchColumn != null) {
						if (field.equals("by")) {
							fieldCriteria = new Criteria(searchColumn, value, 8);
						}
						else {
							fieldCriteria = new Criteria(searchColumn, value, queryConditioinValue);
						}
						
						// A row of the diff table is created only to see whether the encrypted
						// columns exist. When they do, a search on previous or current value also
						// searches its encrypted counterpart.
						Row historyDiffRow = new Row(entity.getHistoryDiffTable());
						if(searchColumnName.equals("PREV_VALUE") && (historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE"))){
							Criteria prevEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_ENCRYPTED_VALUE"), value, queryConditioinValue);
							fieldCriteria=fieldCriteria.or(prevEncryptedValueCriteria);
						}else if(searchColumnName.equals("CURRENT_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")){
							Criteria newEncryptedValueCriteria =new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_ENCRYPTED_VALUE"), value, queryConditioinValue);
							fieldCriteria=fieldCriteria.or(newEncryptedValueCriteria);
						}
					}
					else {
						// A value search covers all four value columns when the encrypted ones
						// exist, else just the two plain ones.
						Criteria prevValCrit =  new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_VALUE"), value, queryConditioinValue);
						Criteria currValCrit =  new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_VALUE"), value, queryConditioinValue);
						Row historyDiffRow = new Row(entity.getHistoryDiffTable());
						if(historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE"))
						{
						Criteria prevEncryptValCrit=new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_ENCRYPTED_VALUE"), value, queryConditioinValue);
						Criteria currEncryptValCrit=new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_ENCRYPTED_VALUE"), value, queryConditioinValue);
						fieldCriteria = prevValCrit.or(currValCrit).or(prevEncryptValCrit).or(currEncryptValCrit);
						}else{
						fieldCriteria = prevValCrit.or(currValCrit);
						}
					}
					
					// The first criterion stands alone. Later ones join by their logical_operator,
					// and one whose operator is neither and nor or is not joined at all.
					if(historyFilterCriteria == null) {
						historyFilterCriteria = fieldCriteria;
					}
					else {
				    	String logical_operator = searchJSON.getString("logical_operator");
				    	if (logical_operator.equals("and")) {
				    		historyFilterCriteria = historyFilterCriteria.and(fieldCriteria);
				    	}
				    	else if(logical_operator.equals("or")) {
				    		historyFilterCriteria = historyFilterCriteria.or(fieldCriteria);
				    	}
					}
				}
			}
		}
		
		return historyFilterCriteria;
	}
	
	/**
	 * Accepts sort_fields, or a single sort_field with its order. Each field must be time or a
	 * historyColumns key, else 4001, and an empty order means ascending. Unless time was
	 * requested, newest-first by time is appended last. For example, sort_field by ascending gives
	 * OPERATIONOWNERID ascending, then OPERATIONTIME descending.
	 */
	protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
		List<SortColumn> sortColumn = new ArrayList<SortColumn>();
		JSONArray sortFields =new JSONArray();
		boolean isSortByTime = false;
		if (listInfo.getSortFields() != null) {
			sortFields = listInfo.getSortFields();
		}
		else if(listInfo.getSortField() != null) {
			JSONObject sortJSON = new JSONObject();
			sortJSON.put("field", listInfo.getSortField());
			sortJSON.put("order", listInfo.isAscending()? "asc" : "desc");			
			sortFields.put(sortJSON);
		}
		
		for (int index = 0; index < sortFields.length(); index++) {
			JSONObject sortJson = sortFields.getJSONObject(index);
			String field = sortJson.getString("field");
			if(field.equals("time")){
				isSortByTime = true;
			}else if(historyColumns.get(field)==null)
			{
				throw new SDPAPIException(4001, "list_info.sort_field");
			}
			
			String order = sortJson.optString("order");
			SortColumn sortCol = new SortColumn(Column.getColumn(entity.getHistoryTable(),(String) historyColumns.get(field)), order.equals("asc") || order.isEmpty());
			sortColumn.add(sortCol);
			selectQuery.addSelectColumn(sortCol.getColumn());				
		}

		if(!isSortByTime){
			//sort the output by most recent first, unless explicitly mentioned otherwise
			SortColumn sortCol = new SortColumn(Column.getColumn(entity.getHistoryTable(),(String) historyColumns.get("time")), false);
			sortColumn.add(sortCol);
			selectQuery.addSelectColumn(sortCol.getColumn());
		}
		
		return sortColumn;
	}
	
    protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumn) throws Exception {
    	//return null bcoz i dont expect sort on history diff.
    	//Implement in sub class if needed.
    	return null;
    }
    
	/**
	 * Hook for the second history query. The default builds a query over the given tables with no
	 * select columns.
	 */
	protected SelectQuery buildHistorySelectQuery(List<String> sdTables, NavigationInfo navigationInfo) throws Exception {
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(sdTables);
    }
    
	/**
	 * When both plain values are null and the row has both encrypted columns, the encrypted values
	 * are used and flagged as encrypted before the shared transform.
	 */
	protected Object transformHistoryDiffRow(final Row historyDiffRowData, final String operationName, final String colName, Object prevVal, Object currVal, boolean isFieldEncrypted) throws Exception
	{
		if(prevVal==null && currVal==null && historyDiffRowData.getColumns().containsAll(Arrays.asList("PREV_ENCRYPTED_VALUE", "CURRENT_ENCRYPTED_VALUE"))) {
			prevVal = historyDiffRowData.get("PREV_ENCRYPTED_VALUE");
			currVal = historyDiffRowData.get("CURRENT_ENCRYPTED_VALUE");
			isFieldEncrypted=true;
		}
		return transformHistoryDiffRow(operationName, colName, prevVal, currVal, isFieldEncrypted);
	}
    
    @Override
    protected JSONObject getJSONForDiffRow(String colName, Object curVal, Object prevVal) throws Exception
    {
    	/**
    	 * Multi-select values are stored in the history diff as JSON array strings.
    	 * They are converted to lists here (numeric entries as Long) before building the diff JSON.
    	*/
    	Field field=null;
    	// The field lookup mirrors getColumnNameForHistoryDiff, with a dynamic-field lookup as
    	// fallback for UDF names.
    	if(entity.isFieldNameInHistoryDiff())
    	{
    		field = EntityFields.getFieldByName(entity, colName);
    	}else {
    		field = EntityFields.getFieldByColumnName(entity, colName);
    	}
    	if(field==null) {
    		//check for udf
    		field=APIFrameworkUtil.getDynamicField(colName, entity);
    	}
    		
    	// For example, stored text [12,"High"] becomes the list [12L, High], since elements that
    	// do not parse as long stay as they are. Values not starting with [ are passed on
    	// unchanged.
    	if(field!=null && field.isCollection()) {
    		//convert the diff to a list for udf multi select/ multi select. 
    		if(prevVal!=null && prevVal.toString().startsWith("[")) {
    			List<Object> prevDetails = new ArrayList<>();
    			new JSONArray(prevVal.toString()).forEach(obj -> {
    				try{
    					prevDetails.add(Long.parseLong(obj.toString()));
    				}catch(NumberFormatException ex) {
    					prevDetails.add(obj);
    				}
    			});
    			prevVal = prevDetails;
    		}
    		if(curVal!=null && curVal.toString().startsWith("[")) {
    			List<Object> currDetails = new ArrayList<>();
    			new JSONArray(curVal.toString()).forEach(obj -> {
    				try{
    					currDetails.add(Long.parseLong(obj.toString()));
    				}catch(NumberFormatException ex) {
    					currDetails.add(obj);
    				}
    			});
    			curVal = currDetails;
    		}
    	}
        return transformHistoryDiffJson(super.getJSONForDiffRow(colName, curVal, prevVal));
    }

    /**
     * Replaces the field name string with an object holding name, plus display_name and
     * display_type when the field defines them. Boolean UDF values become localized common.yes or
     * common.no strings, and null stays null.
     */
    protected JSONObject transformHistoryDiffJson(JSONObject diffJO) throws Exception
    {
        JSONObject fieldJO = new JSONObject();
        String name = diffJO.getString("field");
        Field field = EntityFields.getFieldByName(entity, name);
        if(field!=null){
            if(field.getDisplayValue() != null) {
                fieldJO.put("display_name", field.getDisplayValue());
            }
            if(field.getDisplayType() != null) {
                fieldJO.put("display_type", field.getDisplayType());
            }

            if(field.isDynamicField() && field.getFieldType().equals(FieldType.BOOLEAN)){
                diffJO.put("previous_value", diffJO.isNull("previous_value") ? null : diffJO.getBoolean("previous_value")?SDPAPIUtil.getI18NString("common.yes"):SDPAPIUtil.getI18NString("common.no"));
                diffJO.put("current_value", diffJO.isNull("current_value") ? null : diffJO.getBoolean("current_value")?SDPAPIUtil.getI18NString("common.yes"):SDPAPIUtil.getI18NString("common.no"));
            }
        }

        fieldJO.put("name", name);
        diffJO.put("field", fieldJO);
        
        return diffJO;
    }

    /**
     * Elements that are JSON objects contribute their id as a string, so such an object must have
     * an id.
     */
    private Object[] convertJsonArrayToObjectArray(JSONArray jsonArray)
    {
        Object[] objArray = new Object[jsonArray.length()];
    	for (int inc =0; inc<jsonArray.length(); inc++)
    	{
    		Object valueCheck = BaseType.getBaseType(jsonArray.get(inc)).getValue(); 
    		if ( valueCheck instanceof JSONObject)
    		{
                objArray[inc] = ((JSONObject) valueCheck).getString("id");
    		}
    		else
    		{
                objArray[inc] = valueCheck;
    		}
    	}
    	return  objArray;
    }


    /**
     * Builds a criterion for a field, value and comparator. The column comes from translation
     * handling when a request is in context. A Criteria value on a single-valued field becomes a
     * sub-query over the referenced entity's ids. A multi-valued UDF or a multi-valued reference
     * becomes an identifier-in-sub-query test on this entity. Any other field compares its column
     * directly.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Column criCol;
        if (APIContext.getAPIRequest() != null) {
            criCol = TranslationUtil.getInstance().getTranslatedColumnForCriteria(apiRequest, field.getEntity(), field);
        }
        else {
            criCol = this.getCriteriaColumnForField(field);
        }

		Entity refEntity = field.getRefEntity();
		// For example, a single reference field with a Criteria on the referenced entity yields
		// the field column compared, with the given comparator, to the ids that Criteria selects.
		if(val instanceof Criteria && (refEntity == null || !field.isCollection())){
			Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = this.getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria)val);
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
            return new Criteria(criCol, derivedCol, comparator);
		}
        else if (field.isDynamicField() && field.isCollection()) {

            // Multi-valued UDF: the sub-query selects record ids from the UDF table, and the outer
            // test is identifier with comparator 8 by default. A null value with 0 or 8 switches
            // the outer comparator to 9, and the sub-query keeps rows whose value compares with 1
            // to null. A non-null value tests the sub-query with 8 against the values, and
            // comparator 1 switches the outer one to 9.
            int mainQueryComparator = 8;
            Field udfHolder = ((DynamicField)field).getUdfHolder();
            Field idField = EntityFields.getIdentifierField(entity);
            String fieldTable = field.getTableName();
            String fieldColumn = field.getColumnName();
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(fieldTable));
            // Selects the holder's UDF template table key when it defines one, else this entity's
            // identifier column.
            subQuery.addSelectColumn(Column.getColumn(fieldTable, udfHolder != null && udfHolder.getUdfTemplateTablePK() != null ? udfHolder.getUdfTemplateTablePK() : idField.getColumnName()));
            if (val instanceof Criteria && refEntity != null) {

                Field refEntityIdentifierField = refEntity.getIdentifierField();
                SelectQuery refEntitySubQuery = new SelectQueryImpl(Table.getTable(refEntityIdentifierField.getTableName()));
                refEntitySubQuery.addSelectColumn(Column.getColumn(refEntityIdentifierField.getTableName(), refEntityIdentifierField.getColumnName()));
                refEntitySubQuery.setCriteria((Criteria)val);
                MDHSettings.getInstance().updateHelpdeskCriteria(refEntitySubQuery);
                DerivedColumn derivedColumn = new DerivedColumn(refEntityIdentifierField.getColumnName(), refEntitySubQuery);
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), derivedColumn, comparator));
            }
            else if (val == null) {
                if (comparator == 0 || comparator == 8) {
                    mainQueryComparator = 9;
                }
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), null, 1));
            }
            else {
                // A single value is wrapped in an array so comparator 8 always receives an array.
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), val.getClass().isArray() ? val : new Object[]{val}, 8));
                if (comparator == 0) {
                    mainQueryComparator = 8;
                }
                else if (comparator == 1) {
                    mainQueryComparator = 9;
                }
            }

            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);

        } else if( refEntity != null && field.isCollection()){

            // Multi-valued reference: when the field's table differs from the referenced entity's
            // table, the relationship table is queried. Otherwise the referenced entity's own
            // table holds the referring column.
            Field idField = EntityFields.getIdentifierField(this.entity);
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
            String refEntityTable = refEntityIDField.getTableName();
            String refColumn = getReferringColumnName(field);
            String fieldTable = field.getTableName();
            int mainQueryComparator = 8;
            SelectQuery subQuery;

            if (!fieldTable.equals(refEntityTable)) {
                String relationshipTable = field.getTableName();
                subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
                subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));

                // A Criteria whose column is the referenced identifier is copied onto the
                // relationship table. A Criteria on any other field goes through a nested
                // sub-query of referenced ids and returns early.
                if (val instanceof Criteria origCrit) {
                    String colName = origCrit.getColumn() == null ? ((Criteria)origCrit).getRightCriteria().getColumn().getColumnName() : origCrit.getColumn().getColumnName();
                    Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);
                    if (criteriaField != null && criteriaField.getName().equals(refEntityIDField.getName())) {
                        subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), origCrit.getValue(), origCrit.getComparator()));
                    }
                    else {
                        subQuery = this.getSubQueryForRefEntity(refEntity);
                        subQuery.setRange(null);
                        subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
                        if (val instanceof Criteria) {
                            subQuery.setCriteria((Criteria)val);
                        }
                        else {
                            subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
                        }
                        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                        DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
                        Criteria crit = new Criteria(criCol, derivedCol, 8);
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
                        sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                        sq.setRange(null);
                        if (val == null) {
                            Criteria crit2 = new Criteria(criCol, null, 0);
                            crit = crit.or(crit2);
                            sq.setCriteria(crit);
                        }
                        else {
                            sq.setCriteria(crit);
                        }
                        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
                        DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
                        return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
                    }
                }
                else if (val == null) {
                    // A null value with 0 or 8 switches the outer comparator to 9. The
                    // relationship sub-query then carries no criterion.
                    if (comparator == 0 || comparator == 8) {
                        mainQueryComparator = 9;
                    }
                }
                else {
                    // For values, the relationship sub-query keeps referring ids whose referenced
                    // value is among them. Comparator 0 becomes 8 and 1 becomes 9 for that inner
                    // test, while the outer comparator stays 8.
                    SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable(relationshipTable));
                    subQuery2.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
                    subQuery2.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val.getClass().isArray() ? val : new Object[]{val}, 8));
                    MDHSettings.getInstance().updateHelpdeskCriteria(subQuery2);
                    DerivedColumn derivedColumn = new DerivedColumn(refColumn, subQuery2);
                    if (comparator == 0) {
                        comparator = 8;
                    }
                    else if (comparator == 1) {
                        comparator = 9;
                    }
                    subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, refColumn), derivedColumn, comparator));
                }
            }
            else {
                // Same table: the referenced entity's sub-query is filtered by the Criteria or by
                // its identifier compared with the value, and selects the referring column. Its
                // range is cleared so the sub-query is not paged.
                subQuery = this.getSubQueryForRefEntity(refEntity);
                subQuery.setRange(null);
                if (val instanceof Criteria) {
                    subQuery.setCriteria((Criteria)val);
                }
                else {
                    subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
                }
                subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refColumn));
            }

            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);

        } else {

        	// Direct compare. With comparator 1 or 9 on a nullable field, rows with a null column
        	// are added with OR unless the value array itself holds a null. For example, status
        	// compared with 1 to 3 also matches a null status.
        	Criteria crit = new Criteria(criCol, val, comparator, false);
            if (val != null && !this.checkForNullValue(val) && field.isNullable() && (comparator == 1 || comparator == 9)) {
                crit = crit.or(new Criteria(criCol, null, 0));
            }
        	return getAddtionalCriteria(crit, field);
		}
    }

    /**
     * True only for an Object[] that contains a null; any other value, including primitive arrays,
     * gives false.
     */
    private boolean checkForNullValue(Object obj) {
        if (obj instanceof Object[]) {
            return Arrays.stream((Object[]) obj).anyMatch(Objects::isNull);
        }
        return false;
    }

    protected Column getCriteriaColumnForField(Field field) {
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

    /**
     * Returns filter criteria for a module's filter_by. For custom filter modules, criteria
     * already resolved by modifyListInfo in the filterCriteria transient value are returned and
     * cleared, so they apply once. Otherwise the id is resolved: -1, the trash filter, returns
     * null; a non-zero id fetches the record and returns its criteria array or dynamic criteria; 0
     * needs module dynamic filters. Any failure becomes 4001 on list_info.filter_by.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object criteriaObj = null;
        if(CUSTOM_FILTER_MODULES.contains(module)){
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest.getTransientValue("filterCriteria") != null) {
                Object criteria = apiRequest.getTransientValue("filterCriteria");
                apiRequest.setTransientValue("filterCriteria", null);
                return criteria;
            }
        }
        if ((CUSTOM_FILTER_MODULES.contains(module) || CustomFilterUtil.isCustomViewFeatureEnabled(module)) && filterBy != null) {
            try {
                long filterId = this.getViewOrFilterId(filterBy, module);
                if (filterId == -1) {
                    return criteriaObj;
                }
                if (filterId != 0) {
                    // The record is read from custom_view when preferred columns are enabled for
                    // the module, else from list_view_filter.
                    final String filterEntityName = CustomFilterUtil.isPreferredColumnsEnabled(module) ? "custom_view" : "list_view_filter";
                    final HashMap<String, String> transientObj = new HashMap<String, String>();
                    transientObj.put("module", module);

                    final APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(filterEntityName, filterId, null, null, false, false, false, transientObj);
                    Object resJSON = apiRequest.result.er.getData();
                    if (resJSON == null) {
                        throw new SDPAPIException(4001, "list_info.filter_by");
                    }
                    JSONObject filterData = (JSONObject)resJSON;
                    final JSONArray tempCri = filterData.optJSONArray("criteria");
                    if(tempCri != null && !tempCri.isEmpty()) {
                        criteriaObj = tempCri;
                        return criteriaObj;
                    }
                    criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(filterData, module);
                }
                else {
                    JSONObject dynamicFilters = CustomFilterUtil.getInstance().getModuleInstance(module).getDynamicFilters();
                    if (dynamicFilters.isEmpty()) {
                        throw new SDPAPIException(4001, "list_info.filter_by");
                    }
                }
            }
            catch (Exception e) {
                throw new SDPAPIException(4001, "list_info.filter_by");
            }
        }
        return criteriaObj;
    }

    /**
     * By default the metainfo cache depends on the tables of the udf_field entity.
     */
    protected List<String> getTableListForMetaInfoCache(String module) {
        return Entity.getByName("udf_field").getAllTables();
    }

    /**
     * Builds the allowed-values query, then sets its criteria from propagateAllowedValuesCriteria,
     * which may also add joins to the query.
     */
    public final SelectQuery getSelectQueryForAllowedValues(final Entity referringEntity, final Field referringField, final Long referringEntityId, final Object thisEntityData, final Object currentValueInDB, final APIRequest apiRequest) throws Exception {
        SelectQuery query = this.getSelectQueryForAllowedValues(referringEntity,referringField,referringEntityId, null, apiRequest);
        Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, query);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Builds allowed-values criteria in layers: the framework criteria, the dynamic field's own
     * criteria rule, this handler's base hook and the referring handler's modify hook. The hooks
     * get the query's join list. Joins found there afterwards but absent from the snapshot taken
     * first are passed to query.addJoin.
     */
    protected final Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query) throws Exception {

        ArrayList<Join> joins = null;
        ArrayList<Join> joinsInQuery = null;
        if (query != null) {
            joins = (ArrayList<Join>)query.getJoins();
            joinsInQuery = new ArrayList<Join>(joins);
        }

        Criteria allowedValuesCriteria = null;
        // For collections, thisEntityData is a JSONArray and the current value a list; for single
        // fields they are a JSONObject and a Long. Callers must pass these types.
        if (referringField.isCollection()) {
            allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray)thisEntityData, (ArrayList<Long>)currentValueInDB, apiRequest);
        }
        else {
            allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject)thisEntityData, (Long)currentValueInDB, apiRequest);
        }

        if (referringField != null && referringField.isDynamicField() && ((DynamicField)referringField).getCriteria() != null) {
            DynamicField dynamicField = (DynamicField)referringField;
            Object criteria = dynamicField.getCriteria();
            Rule rule;
            if (criteria instanceof JSONObject) {
                rule = RuleParser.getRule((JSONObject) criteria, new EntityRuleValidator(dynamicField.getRefEntity(), null));
            }
            else {
                rule = RuleParser.getRule((JSONArray) criteria, new EntityRuleValidator(dynamicField.getRefEntity(), null));
            }
            Criteria referEntityAdditionalFieldCriteria = null;
            if (query != null) {
                referEntityAdditionalFieldCriteria = this.getCriteria(rule, query);
            }
            else {
                referEntityAdditionalFieldCriteria = rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, dynamicField.getRefEntity(), null, new EntityDOHolder(dynamicField.getRefEntity(), null, null)));
            }
            // When the field already holds a value, a criterion on that value, IN for a non-empty
            // list, is merged with the rule criterion through mergeCriteria with false.
            if (referEntityAdditionalFieldCriteria != null && currentValueInDB != null) {
                final Field identifierField = EntityFields.getIdentifierField(entity);
                Criteria currentValueCriteria = null;
                if (!referringField.isCollection()) {
                    currentValueCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB, 0);
                }
                else if (referringField.isCollection() && !((ArrayList)currentValueInDB).isEmpty()) {
                    currentValueCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), ((ArrayList)currentValueInDB).toArray(), 8);
                }
                referEntityAdditionalFieldCriteria = SDPAPIUtil.mergeCriteria(referEntityAdditionalFieldCriteria, currentValueCriteria, false);
            }
            allowedValuesCriteria = SDPAPIUtil.mergeCriteria(allowedValuesCriteria, referEntityAdditionalFieldCriteria);
        }

        Criteria criteria = getBaseCriteriaForAllowedValues(allowedValuesCriteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        APIHandler handler = referringEntity.getHandlerInstance();
        // Only referring handlers of type DefaultEntityHandler or MtoNRelationshipHandlerImpl can
        // change the criteria here.
        if (handler instanceof DefaultEntityHandler) {
            criteria = ((DefaultEntityHandler)handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, thisEntityData, currentValueInDB, joins,apiRequest);
        }
        else if (handler instanceof MtoNRelationshipHandlerImpl) {
            criteria = ((MtoNRelationshipHandlerImpl)handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringField, thisEntityData, joins,apiRequest);
        }

        if (query != null) {
            joins.removeAll(joinsInQuery);
            for (Join join : joins) {
                query.addJoin(join);
            }
        }
        return criteria;
    }

    /**
     * Declared final, so it cannot be overridden; the base and modify hooks are the extension
     * points.
     */
    @Override
    final public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        return super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
    }

    /**
     * Adapts the arguments for the older hook. A single Long current value becomes a one-item
     * list, and a JSONArray of entity data is reduced to its first object.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList) currentValueInDB : new ArrayList<Long>(Arrays.asList((Long)currentValueInDB)) : null;
        JSONObject thisEntityJSON = thisEntityData != null ? thisEntityData instanceof JSONArray ? ((JSONArray)thisEntityData).getJSONObject(0) : (JSONObject)thisEntityData : null;
        return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValue, apiRequest);
    }

    /**
     * Deprecated hook that returns the criteria unchanged.
     */
    @Deprecated
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return crit;
    }

    /**
     * Same adaptation as getBaseCriteriaForAllowedValues: Long to a one-item list, and JSONArray
     * to its first object.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList) currentValueInDB : new ArrayList<Long>(Arrays.asList((Long)currentValueInDB)) : null;
        JSONObject referEntJSON = referEntData != null ? referEntData instanceof JSONArray ? ((JSONArray)referEntData).getJSONObject(0) : (JSONObject)referEntData : null;
        return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValue, apiRequest);
    }

    /**
     * Deprecated hook that returns the base criteria unchanged.
     */
    @Deprecated
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /**
     * For long, sequence_number and int fields the value must be numeric and at most 19
     * characters, else 4001 naming the field. Other types pass through unchanged.
     */
    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        boolean isNumeric = NumberUtils.isNumber(value);
        if (field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number") || field.getType().equals("int")) && (value.length() > 19 || !isNumeric)) {
            throw new SDPAPIException(4001, field.getName());
        }
        return value;
    }


	  /**
	   * Dispatches convenience operations before the superclass: export, upload,
	   * get_history_attachments, react and get_reactions, association_summary and
	   * get_all_associations, import, metadata, and custom operations of dynamic SDModules. Each
	   * path checks authorization itself before doing work. Anything unmatched goes to
	   * super.handleOperation.
	   */
	  @Override
	  public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		  // Export requires a get_list operation on the entity and authorizes as a GET with that
		  // operation's roles. The full list result is then exported through ExportUtil with the
		  // optional export settings from the input.
		  if(apiRequest.convenienceOperationName.equals("export")) {
	  			Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
	  			if (oper == null) {
					throw new SDPAPIException(4007);
				}
				NavigationInfo navInfo = apiRequest.navigationInfo;
	  			navInfo = modifyNavigationInfo(null, navInfo);
	  			AuthInfo info =	SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
				apiRequest.authInfo = info;
				apiRequest.requestPolicy.fromClient = true;
				JSONArray roles = oper.getRoles() != null && !oper.getRoles().isEmpty() ? new JSONArray(oper.getRoles()) : null;
				if (!isAuthorized(info, roles, null, apiRequest)){
					throw new SDPAPIException(4002);
				}
				ListInfo input = getListInfo(apiRequest);
				JSONObject exportJson = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("export") : null ;
				FileResponse fr = ExportUtil.export(apiRequest, exportJson, getList(input,apiRequest));
				return new APIResult(fr);
	  		}
	  
	  		//Attachment Check..
		if ("upload".equals(apiRequest.convenienceOperationName)) {
			// Upload checks the attachment count against a limit, authorizes, and hands the files
			// to AttachmentUtil. The target field is the one named by the operation param, which
			// must exist (else 4001), or the attachments field.
			InputData inputdata = apiRequest.inputData;
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			

			// Check Max Limit for Attachment.
			Field attachmentField = null;
			if (apiRequest.convenienceOperationParam != null) {
				attachmentField = EntityFields.getFieldByName(entity, apiRequest.convenienceOperationParam);
				if (attachmentField == null) {
					throw new SDPAPIException(4001, apiRequest.convenienceOperationParam);
				}
			} else {
				attachmentField = entity.getFieldByName("attachments");
			}
			
			//do not check for count if not available.
			if (attachmentField != null && !apiRequest.inputData.getParams().containsKey("for")) {
				// Requests with a for param skip the count check. With an entity id on a non-add
				// request and a field without tuple properties, the existing count comes from an
				// internal _total_count call, and 50 or more is rejected with 4018.
				if (inputdata.getEntityId() != null && (inputdata.getEntityId() == null || !apiRequest.operation.equals(EntityOperation.ADD))) {
					// Add Tuple Limit Check
					if (attachmentField.getTuplePropertyList() == null) {
						Entity attachmentEntity = Entity.getByName("attachment");

						NavigationInfo navInfo = new NavigationInfo(entity, apiRequest.entityId, attachmentField, apiRequest.navigationInfo);
						APIRequest totalCountRequest = APIRequest.getInstance(new InputData(attachmentEntity, new ListInfo()), navInfo, true, EntityOperation.GET);
						totalCountRequest.convenienceOperationName = "_total_count";
						attachmentEntity.getHandlerInstance().handleAPICall(totalCountRequest);
						APIResult result = totalCountRequest.result;

						long count = ((JSONObject) result.er.getData()).getLong("attachments");
						if (50 <= count) {
							throw new SDPAPIException(4018);
						}
					}
				}
				else {
					// Other requests count attachments the user has not yet associated, against
					// the field's first tuple maximum or the global unassociated limit. Reaching
					// the limit fails with 4018; for example, a limit of 10 with 10 unassociated
					// files fails.
					List<TupleProperty> tuplePropertiesList = attachmentField.getTuplePropertyList() != null ? attachmentField.getTuplePropertyList() : null;
					long tupleLimit;

					if (tuplePropertiesList != null && !tuplePropertiesList.isEmpty()) {
						tupleLimit = tuplePropertiesList.get(0).getMaximumLimit();
					}
					else {
						tupleLimit = AttachmentAPIUtil.getUnassociatedFileTupleLimit();
					}
					long unassociatedAttachments = AttachmentUtil.getInstance().countUnassociatedAttachments(apiRequest.userId, apiRequest.entity, apiRequest.navigationInfo);
					if (tupleLimit <= unassociatedAttachments) {
						throw new SDPAPIException(4018);
					}
				}
			}

			EntityBeanObject entityJSON = null;
			// With an id, the current record becomes the old bean and the operation is treated as
			// an update for authorization.
			if (apiRequest.entityId != null) {
				entityJSON = get(apiRequest.entityId);
				authInfo.oldBean = entityJSON;
				authInfo.originalEntityOperation = EntityOperation.UPDATE;
			}

			if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			// The entity id is cleared for an add through the upload API
			if (inputdata.getEntityId() != null && apiRequest.operation.equals(EntityOperation.ADD)) {
				inputdata.setEntityId(null);
			}

			// Call AttachmentUtil to process attachment based on Request.
			APIResult res = AttachmentUtil.getInstance().handleAttachments(apiRequest, entity);
			return res;
		}

		// Authorizes against a temp bean of the record, then reads the file-backed HTML history
		// for the id given in the input.
		if ("get_history_attachments".equals(apiRequest.convenienceOperationName)) {
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
			EntityBeanObject bean = null;
			if (apiRequest.entityId != null) {
				bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
			}
			if (!isAuthorized(authInfo, null, bean, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return getHistoryAttachments(apiRequest.inputData.getEntityId());
		}
		
		if ("react".equals(apiRequest.convenienceOperationName) || "get_reactions".equals(apiRequest.convenienceOperationName)) {

			// Reactions are authorized as a GET on the entity with no bean and no operation name.
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, null, true);
			
			// Checking Authorization..
			if (!isAuthorized(authInfo, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			JSONObject reactionsResult = ReactionUtil.getInstance().handleReactions(entity, apiRequest);
			apiRequest.er.setData(reactionsResult);
			return new APIResult(apiRequest.er);
		}

		if ("association_summary".equals(apiRequest.convenienceOperationName) || "get_all_associations".equals(apiRequest.convenienceOperationName)) {
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
			EntityBeanObject bean = null;
			if (apiRequest.entityId != null) {
				bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
			}
			if (!isAuthorized(authInfo, null, bean, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return "association_summary".equals(apiRequest.convenienceOperationName) ? AssociationUtil.getInstance().getAssociationSummary(apiRequest.entity, apiRequest.entityId) : AssociationUtil.getInstance().getAllAssociations(apiRequest.entity, apiRequest.entityId);
		}
		
		//Import.
		if (apiRequest.convenienceOperationName.equals("import")) {
			
			// Import authorization comes from isAuthorizedForImport, which also passes when the
			// request policy skips authorization.
			if(!isAuthorizedForImport(apiRequest)) {
				throw new SDPAPIException(4002);
			}

			JSONObject importResult = ImportUtil.getInstance().handleImport(apiRequest);
			apiRequest.er.setData(importResult);
			return new APIResult(apiRequest.er);
		}
		
		//Metadata.
		if ("metadata".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
			// Metadata is served only for SDModule entities; any other entity gets 4007.
			if (entity instanceof SDModule) {

				JSONObject metadata = getMetaDataFor(apiRequest);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metadata");
				er.setData(metadata);
				er.addMessages(new EntityMessages());
				SDModule module = (SDModule) entity;

				// Changes in any of these tables invalidate the metadata ETag.
				List<String> tablesForCacheInvalidation = Arrays.asList("EntityDefinition", "CustomPermission", "EntityFieldMapping", "EntityLayoutMapping", "EntityFeatureMapping", "LayoutConfig", "LayoutSectionMapping", "SectionConfig", "ColumnAliases");
				er.setETag(ETagStore.getETag((JSONObject) er.getData(), apiRequest.entity.getName(), module.getId(), apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
				
				return new APIResult(er);
			} 
			else {
				throw new SDPAPIException(4007);
			}
		}

		SDModule module = entity instanceof SDModule ? (SDModule) entity : null;
		// Custom operations come from the dynamic module's operation map. Default operations fall
		// through to the superclass.
		if (module != null && module.isDynamicEntity() && module.getOperationMap() != null && module.getOperationMap().containsKey(apiRequest.convenienceOperationName)) {
			SDOperation operation = (SDOperation) module.getOperationMap().get(apiRequest.convenienceOperationName);
		if(operation != null && !operation.isDefault()){
		// Custom-function operations need a matching HTTP method (else 4020), an id or input ids
		// (else 4012), and an active function (else 4001). Each record is authorized as an update
		// unless the request is an import, and the script runs with {"id":<id>}.
		if (operation.getCustomFunction() != null) {
				if(!operation.getMethod().equals(apiRequest.operation.getHttpMethod())) {
					throw new SDPAPIException(4020);
				}
				if((apiRequest.entityId == null && apiRequest.inputData == null) || (apiRequest.entityId == null && apiRequest.inputData != null && apiRequest.inputData.getEntityIDs() == null)) {
					throw new SDPAPIException(4012, "id");
				}
				if(!CustomFunctionUtil.getCustomFunctionByID(operation.getCustomFunction()).getBoolean("is_active")){
					throw new SDPAPIException("dre.disable.success", 4001);
				}
				
				JSONObject result = null;
				// Bulk form: every id is authorized and one failure aborts with 4002. Script
				// failures are recorded per record as messages rather than stopping the loop.
				if(apiRequest.entityId == null) {
					Long[] entityIDs = apiRequest.inputData.getEntityIDs();
					for(Long entityId: entityIDs) {
						EntityBeanObject oldBean = SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), entityId);
						AuthInfo authInfo = apiRequest.authInfo;
						if (authInfo == null) {
							authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
							authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
							apiRequest.authInfo = authInfo;
						}
						authInfo.oldBean = oldBean;
						authInfo.parentInfo = apiRequest.navigationInfo;
						if (!apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, oldBean, apiRequest)) {
							throw new SDPAPIException(4002);
						}
						EntityMessages messages = new EntityMessages(entityId);

						result = CustomFunctionUtil.executeScript(operation.getCustomFunction(), new JSONObject().put("customModuleObj", "{\"id\":" + entityId + "}"));
						if(!result.getString("result").equals("success")){
							messages.addFailure(new SDPAPIException(result.getString("errorMessage"), 4004));
							apiRequest.er.addMessages(messages);
						}
						else{
							apiRequest.er.addMessages(messages);
						}						
					}
					return new APIResult(apiRequest.er);
			}
				EntityBeanObject oldBean = SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), apiRequest.entityId);
				AuthInfo authInfo = apiRequest.authInfo;
				if (authInfo == null) {
					authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
				}
				authInfo.oldBean = oldBean;
				authInfo.parentInfo = apiRequest.navigationInfo;
				if (!apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, oldBean, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				
				result = CustomFunctionUtil.executeScript(operation.getCustomFunction(), new JSONObject().put("customModuleObj", "{\"id\":" + apiRequest.entityId + "}"));
				if(!result.getString("result").equals("success")){
					throw new SDPAPIException(result.getString("errorMessage"), 4004);
				}
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
			else if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
				// Field operations build one bean from the input object named after the operation,
				// apply defaults and mandatory checks from the operation's required fields, then
				// run edit for UPDATE or add for ADD.
				JSONObject bean;
				if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && !apiRequest.inputData.getInputJSON().isEmpty()) {
					bean = apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.convenienceOperationName);
				}
				else {
					bean = new JSONObject();
				}
				List<JSONObject> fields = operation.getRequiredFields();
				//Check mandatory fields for the operation.
				for(JSONObject f: fields)
				{
					Field field = EntityFields.getFieldByName(entity, f.getString("field_name"));
					// Standalone CRUD fields hold a sub-object checked against the operation's
					// required sub-entity fields. Only tasks with a title or comments with content
					// become sub-requests, or for bulk operations a transient map. In every case
					// the field is removed from the main bean.
					if (field.isStandaloneCRUD()) {
						JSONObject subEntJSON = !bean.isNull(field.getName()) ? bean.optJSONObject(field.getName()) : new JSONObject();
						List<JSONObject> subEntityFields = operation.getRequiredSubEntityFields().get(field.getName());
						for (JSONObject subEntityField : subEntityFields) {
							Field subField = EntityFields.getFieldByName(field.getRefEntity(), subEntityField.getString("field_name"));
							if (!subEntityField.getBoolean("form_field") && subEntJSON.isNull(subField.getName()) && !subEntityField.isNull("default_value")) {
								subEntJSON.put(subField.getName(), PlaceHolderUtil.autoFill(subEntityField.getString("default_value"), subField, EntityOperation.ADD));
							}
							// A mandatory sub-field that is missing or empty is rejected with 4012
							// naming field.subfield.
							if (subEntityField.optBoolean("mandatory") && (subEntJSON == null || subEntJSON.isNull(subField.getName()) || (!subEntJSON.isNull(subField.getName()) && subEntJSON.getString(subField.getName()).isEmpty()))) {
								throw new SDPAPIException(4012, field.getName() + "." + subField.getName());
							}
							// An empty sub-field is dropped from the sub-object, and the whole
							// field is dropped from the main bean.
							if((subEntJSON.isNull(subField.getName()) ||(!subEntJSON.isNull(subField.getName()) && subEntJSON.getString(subField.getName()).isEmpty()))){
								subEntJSON.remove(subField.getName());
								bean.remove(field.getName());
							}
						}
						if (subEntJSON != null && !subEntJSON.isEmpty()) {
							if ((field.getName().equals("tasks") && !subEntJSON.isNull("title")) ||(field.getName().equals("comments") && !subEntJSON.isNull("content"))) {
								   if(apiRequest.isBulkOperation()) {
									   Map<Field, JSONObject> refEntityDataMap = new HashMap<Field, JSONObject>();
									   refEntityDataMap  .put(field, subEntJSON);
									   if(!refEntityDataMap.isEmpty()) {
											apiRequest.setTransientValue("custom_operation_subrequest_datamap", refEntityDataMap);
										} 
								   }
								   else {
									InputData refEntityData = new InputData(subEntJSON, null, field.getRefEntity(), (Long)null, true);
									apiRequest.addSubRequest(field, refEntityData, Boolean.FALSE).operation = EntityOperation.ADD;
								   }
							}
							bean.remove(field.getName());
						}
					}
					// Non-form fields missing from the input take their default_value through
					// PlaceHolderUtil. A default that is a JSON object with an id contributes just
					// the id, so {"id":"5","name":"x"} gives 5.
					if (!field.isStandaloneCRUD() && !f.getBoolean("form_field") && bean.isNull(field.getName()) && !f.isNull("default_value")) {
						String defaultVal = f.getString("default_value");
						if(defaultVal.startsWith("{")){
							JSONObject job = new JSONObject(defaultVal);
							if(!job.isNull("id")){
								defaultVal = job.getString("id");
							}
						}
						bean.put(field.getName(), PlaceHolderUtil.autoFill(defaultVal, field, EntityOperation.ADD));
					}
					if (f.optBoolean("mandatory") && bean.isNull(field.getName())) {
						throw new SDPAPIException(4012, field.getName());
					}
				}
				// Bulk operations give every id its own bean, each built from the same input.
				if(apiRequest.isBulkOperation()) {
					Long[] entityIDs = apiRequest.inputData.getEntityIDs();
					EntityBeanObject[] eboArray = new EntityBeanObject[entityIDs.length];
					for(int i = 0; i < entityIDs.length; i++) {
						EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity, bean);
						eboArray[i] = ebo;
					}
					apiRequest.inputData.setEntityBeanObjects(eboArray);
				}
				else {
					EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity, bean);
					apiRequest.inputData.setEntityBeanObject(ebo);
				}
				if (apiRequest.operation == EntityOperation.UPDATE) {
					edit(apiRequest);
				}
				else {
					add(apiRequest);
				}
				if(UserAuditUtil.getInstance().isUserAuditListenerExists(apiRequest.entity)){
					SDModuleUtil.addUserAuditLogEntryForCustomAPIOperation(apiRequest);
				}
				return new APIResult(apiRequest.er);
			}
			else if(apiRequest.operation == EntityOperation.GET) 
			{
				// GET custom operations replace the input with the operation's custom input.
				// Operations with an id return one record, those without return a list, and any
				// mismatch gives 4007.
				JSONObject input = operation.getCustomInput();
				apiRequest.inputData = InputData.getInputDataForCustomOperation(input, entity, apiRequest.entityId);
				if (operation.isWithoutID() == false && apiRequest.entityId != null) 
				{
					return getEntity(apiRequest.entityId, apiRequest);
				}
				else if (operation.isWithoutID() == true && apiRequest.entityId == null) 
				{
					return new APIResult(getList(apiRequest.inputData.listInfoObj, apiRequest));
				}
				else{
					throw new SDPAPIException(4007);
				}
			}
			else if(apiRequest.operation == EntityOperation.DELETE)
			{
				throw new SDPAPIException("Delete operation not supported", 4004, operation.getName());
			}
		}
		}
		
		  return super.handleOperation(apiRequest);
	    }


	/**
	 * For export, rewrites fields_required into the list of exportable fields. It defaults to
	 * list-view fields when none were given and always adds the identifier. It drops attachment
	 * and media references and HTML fields, and, for the defaults, fields unfit for list view.
	 * Dynamic fields are prefixed with their holder's name.
	 */
	@Override
	protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
		fieldsRequired = super.getModifiedFieldsRequired(fieldsRequired);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && "export".equals(apiRequest.convenienceOperationName)) {
			List<String> fieldsForExport = new ArrayList<>();
			
			boolean isFieldsReqPresent = true;
			boolean hasDynamicTextField = false;
			if(fieldsRequired == null || fieldsRequired.isEmpty()) {
				isFieldsReqPresent = false;
				// For defaults, isFieldsReqPresent stays false. That also drops reference fields
				// without a reference field and fields that lack a display key or are internal.
				fieldsRequired = EntityFields.getDefaultFieldsForListView(entity).stream().map(field -> field.getName()).collect(Collectors.toList());
			}
			Field identifierField = apiRequest.entity.getIdentifierField();
			if(identifierField != null) {
				String idField = identifierField.getName();
				if(!fieldsRequired.contains(idField)) {
					fieldsRequired.add(idField);
				}
			}
			// Only request exports track dynamic text fields. That flag later makes getRange read
			// the udfCharRowsLimit setting.
			boolean isUDFTextLimitRequired = "request".equals(apiRequest.entity.getName());

			for (String fieldName : fieldsRequired) {
				try {
					// Names that are not fields of the entity fail inside this try, and the empty
					// catch leaves them out of the export list.
					Field field = EntityFields.getFieldByName(entity, fieldName);
					
					FieldType fieldType = field.getFieldType();
					
					boolean isAllowedFieldForExport = true;
					if(fieldType == FieldType.REFERED_FIELD) {
						String refEntityName = field.getRefEntityName();
						if("attachment".equals(refEntityName) || "media".equals(refEntityName)){
							isAllowedFieldForExport = false;
						}
						else if (! isFieldsReqPresent && field.getReferenceField() == null) {
							isAllowedFieldForExport = false;
						}
					}
					
					if(field.isHtml()) {
						isAllowedFieldForExport = false;
					}else if(!isFieldsReqPresent && (!field.isFieldForListView() || field.getDisplayKey() == null || field.isInternal())) {
						isAllowedFieldForExport = false;
					}

					if(isAllowedFieldForExport && isUDFTextLimitRequired && field.isDynamicField() && field.getFieldType() == FieldType.STRING) {
						hasDynamicTextField = true;
					}
					
					if(isAllowedFieldForExport && !fieldsForExport.contains(fieldName)) {
						if(field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
							String udfHolderName = ((DynamicField) field).getUdfHolder().getName();
							// For example, field txt_1 under holder udf_fields becomes
							// udf_fields.txt_1, while an already prefixed name is kept.
							if(!fieldName.startsWith(udfHolderName+".")) {
								fieldsForExport.add(udfHolderName + "." + fieldName);
							}
							else {
								fieldsForExport.add(fieldName);
							}
						}
						else {
							fieldsForExport.add(fieldName);
						}
					}
				}
				catch (Exception ex) {
					
				}
			}
			// getRange reads this flag and then clears it, so it must be set here before the range
			// is computed.
			apiRequest.setTransientValue("export_has_dynamic_text_fields", hasDynamicTextField);
			// The list info is updated too, so the list query requests the same fields the export
			// writes.
			apiRequest.inputData.listInfoObj.setFieldsRequired(fieldsForExport);
			fieldsRequired = fieldsForExport;
		}
		return fieldsRequired;
	}
	
	/**
	 * For export this returns true without running the superclass logic.
	 */
	@Override
	protected boolean removeInvalidFieldsFromFieldsRequired(List<String> fieldsRequired) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && "export".equals(apiRequest.convenienceOperationName)) {
			return true;
		}
		return super.removeInvalidFieldsFromFieldsRequired(fieldsRequired);
	}

	/**
	 * Combines module details, layout and metainfo. The entity must be an SDModule, which
	 * handleOperation checks before calling.
	 */
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		JSONObject metadataJson = new JSONObject();
		SDModule module  = (SDModule) entity;
		metadataJson.put("module_details", module.getModuleDetailAsJSON());
		metadataJson.put("layout", CustomModuleUtil.getLayoutForEntity(module));
		metadataJson.put("metainfo", getMetaInfoFor(apiRequest));
		return metadataJson;
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		boolean isEnabled = SDPAPIUtil.validateLicenseForEntity(entity.getName());
		if(!isEnabled) {
			// An entity disabled by license is still allowed for internal calls while
			// SAMPLE_ENTRIES is set in the thread's additional info.
			if(apiRequest != null && apiRequest.isInternalCall() && MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null) {
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	/**
	 * Replaces the raw time object with a client date-time object built from its value.
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		if(historyJson != null && historyJson.getJSONObject("time") != null && historyJson.getJSONObject("time").get("value") != null){
			historyJson.put("time",SDPAPIUtil.getClientDateTimeObj(historyJson.getJSONObject("time").get("value")));
		}
		return historyJson;
	}
	
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity childEntity, DataObject entityDO,
			Object idValue, EntityOperation ep) throws Exception {
		//mapping rows are not added here for the media sub-entity
		if (!"media".equals(childEntity.getName())) {
			super.addMappingRowsForSubEntity(navigationInfo, childEntity, entityDO, idValue, ep);
		}
	}
	
	/**
	 * Post-save HTML processing for a record: inline media in HTML fields, then image fields, then
	 * moving HTML saved as attachments into files. The old value comes from the auth info's old
	 * bean when there is one. The record id is the identifier value from the data object.
	 */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest,
			Map<String, FieldDiff> fieldDiff) throws Exception {
		Field identifierField = EntityFields.getIdentifierField(entity);
		Long entityId = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());

		processInlineMediaFiles(entityJSON, entityId, dobj, apiRequest, fieldDiff);
		processImageFields(entityJSON, entityId, apiRequest, fieldDiff);
		List<Field> fields = EntityFields.getHtmlFields(entity);
		// HTML fields saved as attachments
		for (Field field : fields) {
			if (field.saveAsAttachment()) {
				String oldValue = (apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null)? apiRequest.authInfo.oldBean.optString(field) : null;
				AttachmentAPIUtil.getInstance().moveContentToFile(entity, field, oldValue, dobj, apiRequest.operation);
			}
		}
	}

	/**
	 * The Inline Images are handled here.
	 *
	 * @param entityJSON
	 * @param entityId
	 * @param dobj
	 * @param apiRequest
	 * @param fieldDiff
	 * @throws Exception
	 */
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {

		// Fields are non-dynamic HTML fields plus UDF HTML fields that support inline images. For
		// templates they are taken from the templated entity.
		final String templateEntityName;
		List<Field> htmlFields = null;
		if (entity.isDescendantOf(Entity.getByName("template"))) {
			templateEntityName = ((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate();
			htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName)).stream()// No I18N
					.filter(f -> !f.isDynamicField())// No I18N
					.collect(Collectors.toList());
			htmlFields.addAll(AdditionalFieldUtil.getHtmlUDFFieldsWhichSupportInlineImage(Entity.getByName(templateEntityName)));
		} else {
			templateEntityName = null;
			htmlFields = EntityFields.getHtmlFields(entity).stream()// No I18N
					.filter(f -> !f.isDynamicField())// No I18N
					.collect(Collectors.toList());
			htmlFields.addAll(AdditionalFieldUtil.getHtmlUDFFieldsWhichSupportInlineImage(entity));
		}

		if(!htmlFields.isEmpty()) {
			for (Field field : htmlFields) {
				String content = null;

				// Content is read from the template's nested object, the field's group object, the
				// raw dynamic value, or the top level, in that order.
				if (templateEntityName != null) {
					content = entityJSON.getJSONObject(templateEntityName).optString(field.getName());
				}
				else if(field.getGroup() != null && !entityJSON.isNull(field.getGroup())) {
					content = entityJSON.getJSONObject(field.getGroup()).optString(field.getName());
				}
				else if(field.isDynamicField()) {
					Object object = entityJSON.opt(field);
					content = object != null && object != JSONObject.NULL ? object.toString() : null;
				}
				else {
					content = entityJSON.optString(field.getName());
				}

				if(StringUtils.isNotEmpty(content)) {
					// The request path is used for plain calls; otherwise the path is rebuilt from
					// navigation info. For adds, bulk, pathless or convenience calls the record id
					// is appended, so /requests with id 42 gives /requests/42, and /requests/
					// gives the same.
					String path = apiRequest.reqPath != null && apiRequest.convenienceOperationName == null ? apiRequest.reqPath : SDPAPIUtil.constructPath(apiRequest.navigationInfo, entity, null, "", "", true);
					if(apiRequest.operation == EntityOperation.ADD || apiRequest.isBulkOperation() || apiRequest.reqPath == null || apiRequest.convenienceOperationName != null) {
						path = path.endsWith("/") ? (path+entityId) : (path + "/" + entityId);
					}
					String result = InlineImageUtil.handleHTMLContent(dobj, entity, entityId, field, apiRequest.userId.longValue(), content, path);

					// Template values are also stored in TemplateFieldValues under the field id
					// from the module's field map. The original content, not the processed result,
					// is what goes into DEFAULT_VALUE there.
					if (templateEntityName != null) {
						entityJSON.getJSONObject(templateEntityName).put(field.getName(), result);
						Long moduleId = TemplateUtil.getTemplatingEntityId(entity.getName());
						BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
						Long fieldId = entityFieldMap.getKey(field.getName());
						// comparator 0: equal
						Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), entityId, 0);// No I18N
						criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));// No I18N
						Row templateFieldValuesRow = dobj.getRow("TemplateFieldValues", criteria);

						if (templateFieldValuesRow == null) {
							templateFieldValuesRow = new Row("TemplateFieldValues");// No I18N
							templateFieldValuesRow.set("TEMPLATE_ID", entityId);// No I18N
							templateFieldValuesRow.set("FIELD_ID", fieldId);// No I18N
							templateFieldValuesRow.set("DEFAULT_VALUE", content);// No I18N
							dobj.addRow(templateFieldValuesRow);
						} else {
							templateFieldValuesRow.set("DEFAULT_VALUE", content);// No I18N
							dobj.updateRow(templateFieldValuesRow);
						}
					} else {
						entityJSON.put(field.getName(), result);
					}
				}
			}
			// On ADD the changed data object is saved here; for other operations the changes stay
			// in dobj.
			if(apiRequest.operation.equals(EntityOperation.ADD)) {
				DataAccessUtil.getInstance().update(dobj);
			}
		}
	}

	/**
	 * Reconciles media ids for image fields. New ids are marked associated, and get mapping rows
	 * when the field's table differs from the images field's table. On update, old ids missing
	 * from the new value are flagged ISDELETED in MediaDetails. For example, old [1, 2] and new
	 * [2, 3] associate 3 and mark 1 deleted.
	 */
	public void processImageFields(EntityBeanObject entityJSON, Long entityId, APIRequest apiRequest, Map<String , FieldDiff> fieldDiff) throws Exception {
		List<Field> imageFields = InlineImageUtil.getInstance().getImageTypeFields(entity);
		if(!imageFields.isEmpty())
		{
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();

			List<Long> idsToBeAssociated = new ArrayList<>();
			List<Long> idsToBeMarkedAsDeleted = new ArrayList<>();
			List<Long> oldIds = new ArrayList<>();
			List<Long> newIds = new ArrayList<>();

			for(Field field : imageFields)
			{
				FieldDiff diff = fieldDiff.get(field.getName());

				//storing the old media ID of the previous media field
				if(diff != null && field.isCollection() && apiRequest.operation == EntityOperation.UPDATE)
				{
					JSONArray oldValues = (JSONArray) diff.getOldValue();
					for (int index = 0; index < oldValues.length(); index++)
					{
						Long oldImageId = oldValues.getJSONObject(index).getLong("id"); // No I18N
						oldIds.add(oldImageId);
					}
				}
				// A field is handled on ADD when the bean has a value for it, and on any operation
				// when the diff map contains it.
				if ((apiRequest.operation == EntityOperation.ADD && !entityJSON.isNull(field)) || fieldDiff.containsKey(field.getName()))
				{
					JSONArray jsonArray = null;
					if(field.isCollection())
					{
						jsonArray = (JSONArray) entityJSON.get(field);
					}
					else
					{
						jsonArray = new JSONArray();
						if(!entityJSON.isNull(field))
						{
							jsonArray.put((Object) entityJSON.get(field));
						}
					}
					for(int index = 0; index < jsonArray.length(); index++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						long newId = jsonObject.getLong("id"); // No I18N
						newIds.add(newId);
						if (!oldIds.contains(newId)){
							idsToBeAssociated.add(newId);
							String imagesFieldName = getImagesFieldName(apiRequest, field);
							if(!field.getTableName().equals(entity.getFieldByName(imagesFieldName).getTableName())) {
								InlineImageUtil.getInstance().populateMappingTable(dataObject, entity, entityId, newId, imagesFieldName);
							}
						}
					}

					if(apiRequest.operation == EntityOperation.UPDATE)
					{
						if(field.isCollection())
						{
							for(long oldImageId : oldIds) {
								if (!newIds.contains(oldImageId)) {
									idsToBeMarkedAsDeleted.add(oldImageId);
								}
							}
						}
						else
						{
							// A single-valued field queues its old id from the diff for deletion.
							Long oldValue = (Long) diff.getOldValue();
							idsToBeMarkedAsDeleted.add(oldValue);
						}
					}
				}
			}

			if(!idsToBeAssociated.isEmpty())
			{
				InlineImageUtil.getInstance().markAsAssociated(idsToBeAssociated);
			}
			if(!idsToBeMarkedAsDeleted.isEmpty())
			{
				UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");

				// comparator 8: in
				updateQuery.setCriteria(new Criteria(new Column("MediaDetails","MEDIAID"), idsToBeMarkedAsDeleted.toArray(), 8));//No I18N
				updateQuery.setUpdateColumn("ISDELETED", true);// No I18N

				DataAccessUtil.getInstance().update(updateQuery);
			}
			if(!dataObject.isEmpty())
			{
				DataAccessUtil.getInstance().update(dataObject);
			}
		}
	}

	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		return InlineImageUtil.getInstance().canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	/**
	 * Unknown source modules are refused. With a source id, the URL
	 * /<plural>/<id>/<field>/<attachment id> must validate for that record, and any exception
	 * means false. Without a source id, the attachment row's MODULE must equal the source module.
	 */
	public boolean canCopyAttachment(Long attachmentId, Row attachmentRow, Long userId, String sourceModule,
			Long sourceEntityId, Field attachmentField) throws Exception {
		Entity sourceEntity = Entity.getByName(sourceModule);
		if (sourceEntity == null) {
			return false;
		}
		if (sourceEntityId != null) { //When SourceEntityId is present, validate the attachment URL of the source entity.
			try {
				NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/" + sourceEntity.getPluralName() + "/" + sourceEntityId + "/"+attachmentField.getName()+"/" + attachmentId);// No I18N
				APIFrameworkUtil.validateURL(navInfo, sourceEntity, new Long[] {sourceEntityId});
			}
			catch (Exception e) {
				return false;
			}
		}
		else {
			//without a source entity id, only attachments stored for the same module can be copied
			String attachmentModule = attachmentRow.getString("MODULE");// No I18N
			if(attachmentModule == null || !attachmentModule.equals(sourceModule)) {
				return false;
			}
		}
		return true;
	}

	public boolean isImageAPIToStaticUrlConversionAllowed(Row imageRow, String apiUrl, String staticDestinationPath) {
		return true;
	}

	protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
		return false;
	}

	/**
	 * Hook that gates primary-image handling in convertToDO, updateDOForEdit and
	 * skipFieldDiffValidationForUpdate; it returns false here.
	 */
	protected boolean isPrimaryImageMarkingNeeded() {
		return false;
	}

	/**
	 * Removes the record's inline HTML content, then deletes the HTML attachments whose ids are
	 * passed in.
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) throws Exception {
		InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, id);
		//ATTACHMENT HANDLER FOR INLINE IMAGE
		AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachmentIds);
	}

	protected boolean isAuthorizedToViewMediaInNonLogin(AuthInfo info, JSONArray definedRoles, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
		return true;
	}

	/**
	 * Files are marked deleted, using the current entity id from the input, before the superclass
	 * deletes the record.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException,Exception {
		markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), entity);
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * Marks the files associated with the given entity record as deleted.
	 * @param id
	 * @param entity
	 * @throws Exception 
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
		InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(id, entity);
	}
	
	/**
	 * Static map from entity name to recent-item settings, shared by all handlers and filled on
	 * first use. The empty check and load run under a lock on the map.
	 */
	private static final HashMap<String,HashMap<String,String>> RECENT_ITEM_CONFIG=new HashMap<String,HashMap<String,String>>(); // No I18N


    /**
     * Each entry gives the bean field used as title, a URL prefix the record id is appended to,
     * and a module name. Only request sets image.
     */
    private void loadRecentItemConfig() {
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("title_field", "subject");
        reqMap.put("url", "WorkOrder.do?woMode=viewWO&woID=");
        reqMap.put("module_name", "Request");
        reqMap.put("image", "");
        RECENT_ITEM_CONFIG.put("request", reqMap);

        HashMap<String, String> solMap = new HashMap<>();
        solMap.put("title_field", "title");
        solMap.put("url", "ui/solutions?mode=detail&entity_id=");
        solMap.put("module_name", "Solution");
        RECENT_ITEM_CONFIG.put("solution", solMap);

        HashMap<String, String> prbMap = new HashMap<>();
        prbMap.put("title_field", "title");
        prbMap.put("url", "ui/problems?mode=detail&entity_id=");
        prbMap.put("module_name", "Problem");
        RECENT_ITEM_CONFIG.put("problem", prbMap);

        HashMap<String, String> cngMap = new HashMap<>();
        cngMap.put("title_field", "title");
        cngMap.put("url", "ui/changes?mode=detail&entity_id=");
        cngMap.put("module_name", "Change");
        RECENT_ITEM_CONFIG.put("change", cngMap);

        HashMap<String, String> relMap = new HashMap<>();
        relMap.put("title_field", "title");
        relMap.put("url", "ui/releases?mode=detail&entity_id=");
        relMap.put("module_name", "Release");
        RECENT_ITEM_CONFIG.put("release", relMap);

        HashMap<String, String> prjMap = new HashMap<>();
        prjMap.put("title_field", "title");
        prjMap.put("url", "ProjectAction.do?submitaction=ViewProject&projectid=");
        prjMap.put("module_name", "Project");
        RECENT_ITEM_CONFIG.put("project", prjMap);

        HashMap<String, String> poMap = new HashMap<>();
        poMap.put("title_field", "title");
        poMap.put("url", "PurchaseOrder.do?module=view&sectionLoad=false&poID=");
        poMap.put("module_name", "PurchaseOrder");
        RECENT_ITEM_CONFIG.put("purchase_order", poMap);

        HashMap<String, String> prMap = new HashMap<>();
        prMap.put("title_field", "title");
        prMap.put("url", "PurchaseRequest.do?task=viewPR&sectionLoad=false&requestId=");
        prMap.put("module_name", "PurchaseRequest");
        RECENT_ITEM_CONFIG.put("purchase_request", prMap);

        HashMap<String, String> conMap = new HashMap<>();
        conMap.put("title_field", "title");
        conMap.put("url", "ContractDef.do?contractMode=viewContract&contractID=");
        conMap.put("module_name", "Contract");
        RECENT_ITEM_CONFIG.put("contract", conMap);

        HashMap<String, String> astMap = new HashMap<>();
        astMap.put("title_field", "name");
        astMap.put("url", "ViewWSDetails.do?wsId=");
        astMap.put("module_name", "Asset");
        RECENT_ITEM_CONFIG.put("asset", astMap);

        HashMap<String, String> wsMap = new HashMap<>();
        wsMap.put("title_field", "name");
        wsMap.put("url", "ViewWSDetails.do?wsId=");
        wsMap.put("module_name", "Workstation");
        RECENT_ITEM_CONFIG.put("workstation", wsMap);

        HashMap<String, String> ciMap = new HashMap<>();
        ciMap.put("title_field", "name");
        ciMap.put("url", "ViewCIDetails.do?ciId=");
        ciMap.put("module_name", "CI");
        RECENT_ITEM_CONFIG.put("ci", ciMap);

        HashMap<String, String> uciMap = new HashMap<>();
        uciMap.put("title_field", "name");
        uciMap.put("url", "ViewCIDetails.do?ciId=");
        uciMap.put("module_name", "CMDBUser");
        RECENT_ITEM_CONFIG.put("user_ci", uciMap);

        HashMap<String, String> usrMap = new HashMap<>();
        usrMap.put("title_field", "name");
        usrMap.put("url", "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=");
        usrMap.put("module_name", "AdminUser");
        RECENT_ITEM_CONFIG.put("user", usrMap);

        HashMap<String, String> techMap = new HashMap<>();
        techMap.put("title_field", "name");
        techMap.put("url", "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId=");
        techMap.put("module_name", "AdminUser");
        RECENT_ITEM_CONFIG.put("technician", techMap);


        HashMap<String, String> maintenanceMap = new HashMap<>();
        maintenanceMap.put("title_field", "name");
        maintenanceMap.put("url", "ui/maintenances?mode=details&id=");
        maintenanceMap.put("module_name", "Maintenance");
        RECENT_ITEM_CONFIG.put("request_maintenance", maintenanceMap);

    }

    /**
     * Records the viewed record in the user's recent items when its entity is in the table. For
     * example, change 42 with emergency true becomes module EmergencyChange with URL
     * ui/changes?mode=detail&entity_id=42.
     */
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
        synchronized (RECENT_ITEM_CONFIG) {
            if (RECENT_ITEM_CONFIG.isEmpty()) {
                loadRecentItemConfig();
            }
        }
        if (RECENT_ITEM_CONFIG.containsKey(entity.getName())) {
            HashMap<String, String> riConf = RECENT_ITEM_CONFIG.get(entity.getName());
            Long entityId = ebo.getId();
            String title = ebo.getString(riConf.get("title_field"));
            String module = riConf.get("module_name");
            String image = riConf.get("image");
            String url = riConf.get("url") + entityId.toString();
            // Release and Change beans must carry emergency, since getBoolean is used on them. For
            // entries without image, null is passed.
            if ((module.equals("Release") || module.equals("Change")) && ebo.getBoolean("emergency")) {
                module = "Emergency" + module;
            }
            ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
        }
    }

    /**
     * Removes recent items for a record of the given entity, for the user taken from the API
     * context.
     */
    public void deleteRecentItems(Long id, Entity entity) throws Exception {
        synchronized (RECENT_ITEM_CONFIG) {
            if (RECENT_ITEM_CONFIG.isEmpty()) {
                loadRecentItemConfig();
            }
        }
        if (RECENT_ITEM_CONFIG.containsKey(entity.getName())) {
            HashMap<String, String> riConf = RECENT_ITEM_CONFIG.get(entity.getName());
            String module = riConf.get("module_name");
            ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), module);
        }
    }

    /**
     * The user object comes from partial data of the user entity. An SDPAPIException falls back to
     * the superclass.
     */
    @Override
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        try {
            Entity userEntity = Entity.getByName("user");
            return APIFrameworkUtil.getRefEntityPartialData(userEntity, userId);
        } catch (SDPAPIException sdpAPIException) {
            return super.getUserObject(dobj, userId);
        }
    }


    /**
     * Loads a referred record only if it passes the allowed-values criteria. When it does not, an
     * id-only query tells the cases apart: no record gives 4007, and a record outside the allowed
     * set gives 4002. Collection fields are filled only for entities without a personality name.
     */
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB,APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(referredEntityId);
        Criteria idCriteria = query.getCriteria();
        Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB,apiRequest, query);
        query.setCriteria(APIFrameworkUtil.mergeCriteria(idCriteria, criteria));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (dobj.isEmpty()) {
            query.setCriteria(idCriteria);
            dobj = DataAccessUtil.getInstance().get(query);
            if (dobj.isEmpty()) {
                throw new SDPAPIException(4007);
            } else {
                throw new SDPAPIException(4002);
            }
        }

        if(entity.getPersonalityName() == null) {
           fillDOForCollectionFields(dobj, referredEntityId);
        }

        return dobj;
    }



    /**
     * Turns a reference search such as {"name": "Lab"} into criteria on the referring column, with
     * keys joined by AND. No search object means the column is null. The identifier key compares
     * the column directly. Other keys become an IN sub-query of referenced ids, testing string
     * columns with 12 and others with 0, and joined through foreign keys when the field lives in
     * another table.
     */
    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        if (refEntityJson == null || refEntityJson == JSONObject.NULL) {
            Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
            return new Criteria(column, null, 0);
        }

        Criteria crit = null;
        Iterator keys = refEntityJson.keys();
        Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
        while (keys.hasNext()) {
            Criteria tmpcrit = null;
            String refEntityFieldName = (String) keys.next();
            String value = null;
            if (!refEntityJson.isNull(refEntityFieldName)) {
                value = refEntityJson.optString(refEntityFieldName);
            }
            if (refEntityFieldName.equals(refEntityIdField.getName())) {
                Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
                tmpcrit = new Criteria(column, value, 0);
            } else {
                Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
                Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
                query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
                Criteria tmpcrit1 = null;
                // Values for numeric types are validated before use; a null value skips validation
                // and stays null.
                value = value == null ? null : validateAndTransformSearchString(value, field);

                if (field.isStringInDB()) {
                    tmpcrit1 = new Criteria(col, value, 12, false);
                } else {
                    tmpcrit1 = new Criteria(col, value, 0);
                }
                query.setCriteria(tmpcrit1);
                if (!refEntityIdField.getTableName().equals(field.getTableName())) {
                    Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
                    while (foreignKeys.hasNext()) {
                        ForeignKeyDefinition fkd = foreignKeys.next();
                        String[] fkref = new String[fkd.getFkRefColumns().size()];
                        String[] fk = new String[fkd.getFkColumns().size()];
                        Join join = null;
                        if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
                            join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), (String[]) fkd.getFkRefColumns().toArray(fkref), (String[]) fkd.getFkColumns().toArray(fk), 2);
                        } else if (field.getTableName().equals(fkd.getMasterTableName())) {
                            join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), (String[]) fkd.getFkColumns().toArray(fk), (String[]) fkd.getFkRefColumns().toArray(fkref), 2);
                        }
                        if (join != null)
                            query.addJoin(join);
                    }
                }
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
                tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
            }
            if (crit == null) {
                crit = tmpcrit;
            } else {
                crit = crit.and(tmpcrit);
            }
        }

        return crit;
    }

    protected boolean isTemplatableField(Field field) {
        return true;
    }

    /**
     * For date and datetime fields, wraps the column in LONG_TO_DATE with a format for day, date,
     * dayname, month, year, hour and week. count wraps the year form in COALESCE2 with - and then
     * COUNT, and any other function falls back to the year form. The alias is field:function,
     * prefixed by the UDF holder, such as udf_fields.due:year. Other types use the superclass.
     */
    @Override
    protected Column getFunctionalColumn(Field field, String fun) {
        Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
        if (fun != null) {
            FieldType fieldType = field.getFieldType();

            if (fieldType == FieldType.DATETIME || fieldType == FieldType.DATE) {
                if (fun.equals("day")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "dd", new Function.ReservedParameter("dd")});
                    toRet.setType(-5);
                } else if (fun.equals("date")) {
                    toRet = Column.createFunction("LONG_TO_DATE_2", new Object[]{toRet, "dd/MM/yyyy"});
                    toRet.setType(1);
                } else if (fun.equals("dayname")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "D", new Function.ReservedParameter("dw")});
                    toRet.setType(1);
                } else if (fun.equals("month")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "mm", new Function.ReservedParameter("mm")});
                    toRet.setType(-5);
                } else if (fun.equals("year")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet.setType(-5);
                } else if (fun.equals("hour")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "hh24", new Function.ReservedParameter("hh")});
                    toRet.setType(1);
                } else if (fun.equals("week")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "IW", new Function.ReservedParameter("isoww")});
                    toRet.setType(1);
                } else if (fun.equalsIgnoreCase("count")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet = Column.createFunction("COALESCE2", new Object[]{toRet, "-"});
                    toRet = Column.createFunction("COUNT", new Object[]{toRet});
                    toRet.setType(1);
                } else {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet.setType(1);
                }
                String holderName = null;
                if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
                    holderName = ((DynamicField) field).getUdfHolder().getName();
                }
                if (holderName == null) {
                    toRet.setColumnAlias(field.getName() + ":" + fun);
                } else {
                    toRet.setColumnAlias((holderName + "." + field.getName()) + ":" + fun);
                }
            } else {
                toRet = super.getFunctionalColumn(field, fun);
            }
        }

        return toRet;
    }

    protected void preHookForChildHistory(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        //to be overwritten by child entity handlers
    }

    /**
     * Rules run against the entity that the current bean refers to, per getRefferedEntity. When
     * that differs from the processing entity, the processing entity's name becomes the rule
     * context.
     */
    public RuleValidator getRuleValidatorInstance(Entity processingEntity, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        Entity ruleEntity = processingEntity;
        String ruleContext = null;
        if (currentBean != null) {
            ruleEntity = ((PreDefaultEntityHandler) processingEntity.getHandlerInstance()).getRefferedEntity(currentBean);
            if (!processingEntity.equals(ruleEntity)) {
                ruleContext = processingEntity.getName();
            }
        }

        return new DefaultRuleValidator(ruleEntity, currentBean, ruleContext);
    }

    /**
     * When the entity has a search-enabled module, global search matches identifier ids returned
     * by the search index using comparator 8. Otherwise the superclass builds the criteria.
     */
    @Override
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria criteria = null;
        if ((input != null) && (input.getGlobalSearchString() != null) && !("").equals(input.getGlobalSearchString())) {
            LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
            Long searchModuleId = luceneIndexUtil.getSearchEnabledModuleID(entity);
            if (searchModuleId != null) {
                Field identifierField = entity.getIdentifierField();
                List<Long> ids = luceneIndexUtil.search(searchModuleId, input.getGlobalSearchString());
                Column col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
                criteria = new Criteria(col, ids.toArray(), 8);
                return criteria;
            }
        }
        return super.getGlobalSearchCriteria(input, query);
    }

    /**
     * An empty filter name is replaced by the internal name of the filter whose id is in
     * filter_by.
     */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)throws SDPAPIException{
        Criteria crit = super.getFilterCriteria(sq,input,navigationInfo);

        if(input.getFilterName() != null && input.getFilterName().equals("")) {
            input.setFilterName(CustomFilterUtil.getInstance().getInternalNameForFilterID(entity.getName(), new JSONObject(input.getFilterBy()).optLong("id")));
        }


        return crit;
    }

    public long getDescriptionSize() throws Exception{
        return ServiceDeskUtil.getInstance().getDescriptionSize();
    }

    /**
     * Collects the entity fields that a rule expression tests, walking logical operators. A dotted
     * name uses the part before the first dot, so site.name adds the site field, and each field is
     * added once.
     */
    protected void extractFieldsFromExpression(Expression expression, List<Field> fields) {
        ConditionalOperator conditionalOperator = null;
        if (expression instanceof LogicalOperator logicalOperator) {
            // Fields are added from the right subtree first, then the left, and a conditional
            // right operand last.
            if (logicalOperator.getRightOperand() instanceof ConditionalOperator) {
                conditionalOperator = (ConditionalOperator) logicalOperator.getRightOperand();
            } else {
                extractFieldsFromExpression(logicalOperator.getRightOperand(), fields);
            }
            extractFieldsFromExpression(logicalOperator.getLeftOperand(), fields);
        } else if (expression instanceof ConditionalOperator) {
            conditionalOperator = (ConditionalOperator) expression;
        }
        if (conditionalOperator!= null) {
            Variable v = (Variable) conditionalOperator.getLeftOperand();
            if (v.getName().contains(".")) {
                Field field = entity.getFieldByName(v.getName().substring(0, v.getName().indexOf(".")));
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
            else {
                Field field = entity.getFieldByName(v.getName());
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }

        }
    }

    /**
     * Allowed when the policy skips authorization, or when the import module lists this entity for
     * the user and allows the import wizard for the given parent. Any exception means not allowed.
     */
    public boolean isAuthorizedForImport(APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        try {
            String entity = apiRequest.entity.getName();
            String module = apiRequest.inputData.getInputJSON().optString("module");
            if (ImportUtil.getInstance().userAllowedEntities(module).containsKey(entity)) {
                JSONObject inputFromClient = apiRequest.inputData.getInputJSON();

                if (ImportUtil.getModuleInstance(module).isAuthorizedToViewImportWizard(inputFromClient.optString("parentEntity"), inputFromClient.optLong("parentEntityId"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }


    // history related methods

    private String getHistoryAttachmentPath(Long entityId) throws Exception {
        // Path layout: <attachment home>/fileAttachments/<portal path>History/<entity>/<folder for
        // id>/<id>. The server home replaces the attachment home when that directory does not
        // exist.
        String fileRange =  AttachmentUtil.getInstance().getFolderNameForID(entityId);
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
    if (!new File(attachmentPathHome).exists()) { attachmentPathHome = ServiceDeskUtil.getInstance().getServerHomeDir(); }
        String filePath = attachmentPathHome + File.separator + "fileAttachments"  + File.separator + portalBasedPath + "History" + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(entity.getName()) + File.separator + fileRange   ;
        filePath = filePath + File.separator + entityId  ;
        return filePath ;
    }
    /**
     * Writes the new and previous HTML to files under the record's history folder, in a subfolder
     * named after the lowercased field or column name. It records a diff whose values are
     * #HISTORY_IN_FILE#- followed by each file name. Names are a MM_dd_yyyy_HH_mm_ss_SSS timestamp
     * plus _CURRENT.html or _PREV.html. Nothing happens when newContent is null.
     */
    protected void createHistoryDiffFiles(String oldContent , String newContent , Long entityId , Field field,List<FieldDiff> diffForHistory) throws Exception {
			if(newContent != null){
				try
				{
					String filePath = getHistoryAttachmentPath(entityId)  ;
                    filePath = filePath + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(getColumnNameForHistoryDiff(field).toLowerCase()) ;

					String date = new SimpleDateFormat ("MM_dd_yyyy_HH_mm_ss_SSS").format (Long.valueOf (new Date ().getTime ()));

				//Current version
					File file = new File(filePath);
					// mkdirs also creates missing parent folders and simply returns false when the
					// folder already exists.
					file.mkdirs();
					String cfileName=date+"_CURRENT.html";
					try (BufferedWriter out = new BufferedWriter(new FileWriter(filePath+ File.separator +cfileName))) {
						out.write(newContent);
					}

				//Previous version
					String pfileName=date+"_PREV.html";
					try (BufferedWriter oldOut = new BufferedWriter(new FileWriter(filePath+ File.separator +pfileName))) {
						oldOut.write(oldContent);
					}

					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), "#HISTORY_IN_FILE#-"+pfileName, "#HISTORY_IN_FILE#-"+cfileName ));
				}
				catch (Exception ex)
				{
					throw ex ;
				}
			}
		}

    /**
     * Finds the diff row of the given history id whose old value, tested with comparator 12, holds
     * #HISTORY_IN_FILE#. Both file contents are returned as old_val and new_val, and no such row
     * gives 4001 on history_id. The history id comes from the input JSON, and the entity id
     * locates the folder.
     */
    protected APIResult getHistoryAttachments(Long entityId) throws Exception {
        APIResult response = null ;

        Long historyId = APIContext.getAPIRequest().inputData.getInputJSON().getLong("id") ;

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history_attachmnet") ;
        JSONObject historyObj = new JSONObject() ;

        if(entity.getHistoryDiffTable() != null ){
        	String hisdiff = entity.getHistoryDiffTable();
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(hisdiff));
            sq.addSelectColumn(new Column(entity.getHistoryDiffTable(), "*"));
            
            Criteria criteria = new Criteria(Column.getColumn(hisdiff,"HISTORYID"), historyId, 0); 
            Criteria criteria1 = new Criteria(Column.getColumn(hisdiff,historyDiffColumns.get("old_value")), "#HISTORY_IN_FILE#", 12);
            sq.setCriteria(criteria.and(criteria1));
		
		
            DataObject obj = DataAccessUtil.getInstance().get(sq);

            if (obj.isEmpty()) {
                throw new SDPAPIException(4001, "history_id");
            }

            Row r = obj.getFirstRow(entity.getHistoryDiffTable());

            String fieldName = (String) r.get(historyDiffColumns.get("field"));

            String oldValue = (String) r.get(historyDiffColumns.get("old_value"));
            String newValue = (String) r.get(historyDiffColumns.get("new_value"));

            String oldContent = getHistoryContentFromFile(fieldName, entityId, oldValue);
            String newContent = getHistoryContentFromFile(fieldName, entityId, newValue);

            historyObj.put("old_val", oldContent) ;
            historyObj.put("new_val", newContent) ;

            er.setData(historyObj);
            }

        er.addMessages(new EntityMessages()) ;
        response = new APIResult(er) ;

        return response ;
    }

    /**
     * Takes the file name after the first hyphen of the stored value, so
     * #HISTORY_IN_FILE#-<stamp>_PREV.html gives <stamp>_PREV.html. Field and file names are
     * cleaned of directory traversal characters before the path is built.
     */
    private String getHistoryContentFromFile(String fieldName,Long entityId,String fileName) throws Exception{

    	fieldName=SecurityUtil.getInstance().removeDirectoryTraversalChars(fieldName);
    	fileName=SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
    	String filePath = getHistoryAttachmentPath(entityId) + File.separator + fieldName;
    	filePath = filePath + File.separator + fileName.substring(fileName.indexOf('-')+1,fileName.length());

    	String content = CommonUtil.getInstance().readFile(filePath);
    	return content;
    }

    /**
     * Collects, for the current record, the HTML attachment ids and the history files to delete.
     */
    protected  void getAttachmentstoDelete( ArrayList <Long> htmlAttchments, ArrayList <File> historyAttachments) throws Exception {
        getFileIds(new ArrayList<Long>(Arrays.asList(APIContext.getAPIRequest().inputData.getCurrentEntityID())),entity,htmlAttchments,historyAttachments);
    }

    /**
     * For fields saved as attachments, adds the record's history files and attachment ids. For
     * standalone or add-ref sub-entities listed in getSubEntitiesWithSaveAsAttachment, it recurses
     * with the sub-entity ids.
     */
    private void getFileIds(ArrayList<Long> entityIds, Entity entity,  ArrayList <Long> htmlAttchments, ArrayList <File> historyAttachments) throws Exception {
        List<Field> fields = new ArrayList<>() ;
        fields.addAll(EntityFields.getStandaloneCrudFields(entity)) ;
        fields.addAll(EntityFields.getHtmlFields(entity));
        for(Field field : fields){
            PreDefaultEntityHandler hdlr = (PreDefaultEntityHandler) field.getEntity().getHandlerInstance() ;
            if(field.saveAsAttachment()){
                for(Long entityId:entityIds){
                    historyAttachments.addAll(getHistoryAttachmentsToDelete(entity.getName(), entityId));
                }
                htmlAttchments.addAll(getEntityIds(entityIds,field.getTableName(),field.getAttachmetColumnName(),entity.getIdentifierField().getColumnName(),entity));

            }
            else if((field.isStandaloneCRUD() || field.isAddRefEntityEnabled()) && field.getTableName()!=null && hdlr.getSubEntitiesWithSaveAsAttachment().contains(field)){
                ArrayList<Long >  subentityIds= getEntityIds(entityIds,field.getTableName(),field.getColumnName(),entity.getIdentifierField().getColumnName(),entity);
                if(!subentityIds.isEmpty()) { getFileIds(subentityIds,field.getRefEntity(),htmlAttchments,historyAttachments); }

            }
        }
    }


    /**
     * Selects distinct non-null values of a column for rows whose criterion column is in the ids.
     * When the table lacks that column, the local column of a suitable foreign key to the entity's
     * table is used instead.
     */
    private ArrayList<Long> getEntityIds(ArrayList<Long> entityIds,String tableName,String columnName, String critColumnName,Entity entity) throws DataAccessException {

        if(!(new Row(tableName).getColumns().contains(critColumnName))){
            ForeignKeyDefinition fk  = QueryConstructor.getSuitableFK(tableName,entity.getIdentifierField().getTableName());
            critColumnName = ((ForeignKeyColumnDefinition)fk.getForeignKeyColumns().get(0)).toJSON().getString("localcolumnname");
        }

        ArrayList <Long> ids=new ArrayList<>();

        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName,columnName));
        sq.addSelectColumn(Column.getColumn(tableName,critColumnName));
        Criteria c = new Criteria(Column.getColumn(tableName,critColumnName), entityIds.toArray(), 8);
        sq.setCriteria(c);

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Iterator it = dob.getRows(tableName);
        while (it.hasNext()) {
            Row r = (Row)it.next();
            Long attachmentId = r.getLong(columnName);
            if(attachmentId != null && !ids.contains(attachmentId))
                ids.add(attachmentId);
        }
        return ids;
    }

    /**
     * Recursively lists every file under the record's history folder. The entity name and folder
     * range are cleaned of traversal characters first.
     */
    protected List<File> getHistoryAttachmentsToDelete (String entityName,Long entityId) throws Exception {
        String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
        if (!new File(rootDir).exists()) { rootDir = ServiceDeskUtil.getInstance().getServerHomeDir(); }
        String fileRange = AttachmentUtil.getInstance().getFolderNameForID(entityId);
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        entityName=SecurityUtil.getInstance().removeDirectoryTraversalChars(entityName);
        fileRange=SecurityUtil.getInstance().removeDirectoryTraversalChars(fileRange);

        String targetFolderPath = rootDir + File.separator + "fileAttachments"
                + File.separator + portalBasedPath + "History" + File.separator + entityName + File.separator +  fileRange    + File.separator + entityId;

        File file = new File(targetFolderPath);
        List<File> historyAttachment = new ArrayList<> ();
        getDirectoryContents(file, historyAttachment);
        return historyAttachment;
    }

    /**
     * listFiles returns null for a missing folder or an I/O error, which ends that branch quietly.
     */
    private  void getDirectoryContents(File directory, List<File> historyAttachment) throws Exception {
        File[] files = directory.listFiles();
        if(files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                getDirectoryContents(file, historyAttachment);
            } else {
                historyAttachment.add(file);
            }
        }
    }

    // other custom methods


    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        // Adds the translated column for the entity before the superclass modifies the list query.
        TranslationUtil.getInstance().addTranslatedColumn(apiRequest, query, entity);

        return super.modifyListQuery(input, query, apiRequest);
    }
    /**
     * The translated column added after the superclass builds the query is for the referring
     * entity.
     */
    @Override
    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity,Field referringField ,List<String> partialFieldsRequired) throws Exception {

        SelectQuery sq = super.getSelectQueryForPartialData(referringEntity,referringField,partialFieldsRequired);

        APIRequest apiRequest = APIContext.getAPIRequest();

        TranslationUtil.getInstance().addTranslatedColumn(apiRequest, sq, referringEntity);

        return sq;
    }

    /**
     * Only trashable entities are looked up; others always give false.
     */
    public boolean isTrashedInstance(Long entityId) throws Exception {

        if(this.isTrashable()) {
            return isTrashedInstance(this.get(entityId));
        }

        return false;
    }

    public void attachmentPostDBOperation(EntityBeanObject parentBean, EntityOperation operation, EntityEvent event) throws Exception {
        //No default implementation
    }
    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception{
        //No default implementation
    }
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean , APIRequest apiRequest) {
        return false ;
    }

    public boolean isAuthorizedForMiscFileDownload(EntityBeanObject ebo, APIRequest apiRequest) {
        return false;
    }
   /**
    * Custom field display types hidden from metainfo in the udf_refer_entity_fields and
    * associations contexts.
    */
   private static final List<CustomModuleConstants.CustomFieldType> IGNORED_TYPES_FOR_FILTER = Arrays.asList(CustomModuleConstants.CustomFieldType.HTML, CustomModuleConstants.CustomFieldType.ATTACHMENT, CustomModuleConstants.CustomFieldType.EMAIL,
           CustomModuleConstants.CustomFieldType.URL, CustomModuleConstants.CustomFieldType.COLOR, CustomModuleConstants.CustomFieldType.PHONE, CustomModuleConstants.CustomFieldType.DATE,
           CustomModuleConstants.CustomFieldType.DATE_TIME);
    private static final String FILTER_RANGE_CRITERIA = "FILTER_RANGE_CRITERIA";


    /**
     * Filters metainfo fields by context param. reports hides encrypted, attachment and HTML
     * fields. udf_refer_entity_fields and associations hide HTML fields and dynamic fields of
     * ignored types, and udf_refer_entity_fields also hides the inactive field. import hides
     * fields restricted for the import module. Elsewhere, associations hides non-form and HTML
     * fields, and association fields show only when the user may GET the referenced entity.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field , InputData inputData , NavigationInfo parentInfo){
        String contextParam = null ;
        if(inputData != null && inputData.getContextParam()!= null){
            contextParam = inputData.getContextParam() ;
        }
        if("reports".equals(contextParam) && (field.isEncrypted() || (field.getRefEntity() != null && field.getRefEntityName().equals("attachment")) || FieldType.ATTACHMENT.equals(field.getFieldType()) || FieldType.HTML.equals(field.getFieldType()))) {
            return false;
        }
        if(("udf_refer_entity_fields".equals(contextParam) || "associations".equals(contextParam)) && (FieldType.HTML.equals(field.getFieldType()) || (field.isDynamicField() && field.getDisplayType() != null && IGNORED_TYPES_FOR_FILTER.contains(CustomModuleConstants.CustomFieldType.getFieldType(field.getDisplayType()))))){
            return false;
        }
        if("udf_refer_entity_fields".equals(contextParam) && APIFrameworkUtil.getInactiveField(entity) != null && APIFrameworkUtil.getInactiveField(entity).getName().equals(field.getName()) ){
            return false;
        }
        if("import".equals(contextParam)) {
            if(inputData != null && inputData.getInputJSON() != null){
                String module = inputData.getInputJSON().optString("import_module");
                if (ImportUtil.getInstance().isRestrictedFieldForImport(field, module, entity.getName())) {
                    return  false;
                }
            }
        }else {
            if (field.isDynamicField() && "attachment".equals(field.getRefEntityName())) {
                return true;
            }
            if ("associations".equals(contextParam) && (!field.isFormField() || (field.isFormField() && "html".equals(field.getType())))) {
                return false;
            }

            if (AssociationUtil.getInstance().isAssociationField(field)) {
                if("import".equals(contextParam)) {
                    return false ;
                }
                AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(field.getRefEntity(), EntityOperation.GET, null, null, true);
                APIRequest apiRequest = APIContext.getAPIRequest();
            try {
                    APIRequest subReq = APIRequest.getInstance(apiRequest.inputData, new NavigationInfo(entity, apiRequest.entityId, field, null), false, EntityOperation.GET);
                    return ((AbstractEntityHandler) field.getRefEntity().getHandlerInstance()).isAuthorized(authInfo, null, null, subReq);
                }catch(Exception e){
                    return false;
                }
            }

        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * Before the standard flow, MSP adds and updates on entities in accountGroupFieldMap load
     * account ids from account groups. Plain GETs without a convenience operation are logged for
     * user audit.
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception {

        if(ServiceDeskUtil.isMSPLicense() && accountGroupFieldMap.containsKey(request.entity.getName()) &&
                (request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE))) {
            /*
             *  Loading account ids based on the account group ids of add and update requests
             */
            MSPFactory.getAccountUtil().loadAccIdsOfAccGroups(request);
        }

        if(request.operation == EntityOperation.GET && request.convenienceOperationName == null){
            UserAuditUtil.getInstance().logUserAuditforGetCall(request);
        }

        super.handleAPICall(request);
    }

    /**
     * In the reports context, child fields marked as partial for reports are always included.
     */
    @Override
    protected boolean  includeChildFields(Field f,Field childfield, InputData inputData){
        String contextParam = inputData.getContextParam() ;
        if("reports".equals(contextParam)  && childfield.isPartialFieldForReports()){
            return true ;
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    /**
     * Turns each entry in a workflow history's details into a display object. It holds a localized
     * field name, the current value from getDisplayValueFromHistoryJSON, and a filter entity taken
     * from the entry or chosen by operation. A failure is logged, and entries already added stay
     * in diffArray.
     */
    protected void populateWorkFlowHistory(String operation, JSONObject historyJSON , JSONArray diffArray){

        try{

            if(historyJSON.has("details")){

                JSONArray detailsArr = historyJSON.getJSONArray("details");

                for( Object detail : detailsArr){
                    new JSONObject();

                    JSONObject detailJSON = (JSONObject)detail;

                    JSONObject displayObj = new JSONObject();
                    JSONObject fieldObj = new JSONObject();

                    //filter field name
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString(detailJSON.getString("field")));
                    fieldObj.put("name", detailJSON.getString("field"));
                    displayObj.put("field", fieldObj);


                    String currentValue =  getDisplayValueFromHistoryJSON(detailJSON);
                    displayObj.put("current_value",currentValue);

                    if(detailJSON.has("filter_entity")){
                        displayObj.put("filter_entity", SDPAPIUtil.getI18NString(detailJSON.getString("filter_entity")));
                    }else {
                        // An operation outside the listed ones leaves the key empty, and the empty
                        // key is still passed through localization.
                        String filterEntityStr = "";
                        switch (operation) {
                            case "WORKFLOW_CUSTOM_MENU":
                                filterEntityStr = "common.custom.menu";
                                break;
                            case "WORKFLOW_NEGATE":
                                filterEntityStr = "request.history.operationdenied";
                                break;
                            case "WORKFLOW_EXTERNAL_ACTION":
                                filterEntityStr = "external.action";
                                break;
                            case "WORKFLOW_E_MAIL_NOTIFICATION":
                                filterEntityStr = "sdp.admin.security.settings.email.notification";
                            break;
                            case "WORKFLOW_SMS_NOTIFICATION":
                                filterEntityStr = "notification.sms.action";
                                break;
                            case "WORKFLOW_WEBHOOK":
                                filterEntityStr = "common.webhook";
                                break;
                            case "WORKFLOW_TIMER_ACTION":
                                filterEntityStr = "timer.action";
                                break;
                            case "WORKFLOW_SDP_ACTION":
                                filterEntityStr = "sdp.action";
                                break;
                            case "WORKFLOW_MODIFIED_FLOW_BUILDER":
                                filterEntityStr = "common.workflow.label";
                              break;
                        }
                        filterEntityStr = SDPAPIUtil.getI18NString(filterEntityStr);
                        displayObj.put("filter_entity", filterEntityStr);
                    }


                    diffArray.put(displayObj);
                }

            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e, () -> String.format("Exception while constructing workflow history for the entity:%s ", entity.getName()));
        }

    }

	
	/**
	 * With primary-image marking on, it returns true only if some media field other than images
	 * keeps the same primary image id as before; if several are marked primary, the last one
	 * counts. MSP internal calls on entities in accountGroupFieldMap return false. Every other
	 * case returns true.
	 */
	protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges){
		if(isPrimaryImageMarkingNeeded()){
			List<Field> imageFields = EntityFields.getRefEntityFields(entity).stream().filter(field -> InlineImageUtil.getInstance().isApiMediaField(field) && !"images".equals(field.getName())).collect(Collectors.toList());
			for(Field field : imageFields){
				JSONArray withChangesJSONArray=withChanges.optJSONArray(field.getName());
				Long withChangesId=null;
				if(withChangesJSONArray != null && !withChangesJSONArray.isEmpty()){
					for(Object obj : withChangesJSONArray){
						JSONObject jsonObjectobj = (JSONObject) obj;
						if (jsonObjectobj.has("primary") && jsonObjectobj.getBoolean("primary")) {
							withChangesId = jsonObjectobj.getLong("id");
						}
					}
				}

				if(withChangesId != null){
					JSONArray oldBeanJSONArray = oldBean.optJSONArray(field.getName());
					if(oldBeanJSONArray != null && !oldBeanJSONArray.isEmpty()) {
						for (Object obj : oldBeanJSONArray) {
							JSONObject jsonObjectobj = (JSONObject) obj;
							if (jsonObjectobj.has("primary") && jsonObjectobj.getBoolean("primary") && jsonObjectobj.getLong("id") == withChangesId) {
								return true;
							}
						}
					}
				}
			}
			return false;
		}
		else if(ServiceDeskUtil.isMSPLicense() && accountGroupFieldMap.containsKey(entity.getName()) && APIContext.getAPIRequest().isInternalCall()){
			return false;
		}
		return true;
	}

	/**
	 * Fallback order: the SDModule's declared primary field, then name, then title; null when none
	 * exist.
	 */
	@Override
	public Field getPrimaryField(Entity entityObj) {
		Field field = null;

		if (entityObj instanceof SDModule) {
			field = EntityFields.getFieldByName(entityObj, ((SDModule) entityObj).getPrimaryField());
		}

		if (field == null) {
			field = EntityFields.getFieldByName(entityObj, "name");
		}
		if (field == null) {
			field = EntityFields.getFieldByName(entityObj, "title");
		}

		return field;
	}
	
	/**
	 * value_key is localized, with value_params as arguments when present. Otherwise a params
	 * array is localized item by item and joined with ", ", so [a, b] gives localized a, then
	 * localized b. Any other params value is used as text.
	 */
	private String getDisplayValueFromHistoryJSON(JSONObject detailJSON) {
		//value_key has highest priority
		String currentValue = "";
		if(detailJSON.has("value_key")) {
			if(detailJSON.has("value_params")) {
				currentValue = SDPAPIUtil.getI18NString(detailJSON.getString("value_key"),detailJSON.getJSONArray("value_params").toList().toArray());
			}
			else {
				currentValue = SDPAPIUtil.getI18NString(detailJSON.getString("value_key"));
			}
		}
		else if(detailJSON.has("value_params")) {
			Object params = detailJSON.get("value_params");
			if(params instanceof JSONArray) {
				JSONArray values = (JSONArray)params;
				for(Object val: values)
				{
					if(!currentValue.isEmpty()) {
						currentValue+=", ";
					}
					currentValue += SDPAPIUtil.getI18NString(val.toString());
				}
			}
			else {
				currentValue = params.toString();
			}							
		}		
		return currentValue;
	}
	
	
	/**
	 * Hook read by addHistoryForChildEntity; it returns false here.
	 */
	protected boolean diffEntryNeeded(Entity childEntity) {
		return false;
	}
	
	/**
	 * Translated placeholder fields switch to the first translated field of their entity and its
	 * translated column name. The table alias and column alias given are kept.
	 */
	protected final Column getFieldColumn(Entity entity, Field field, String tabAlias,String colAlias) throws Exception {
		String columnName = field.getColumnName();
		if (field.isTranslatedPlaceHolder()) {
			field = (Field) EntityFields.getTranslatedFields(field.getEntity()).get(0);
			columnName = TranslationUtil.getInstance().getTranslatedColumn(entity.getName(), field.getEntity(), field).getColumnName();
		}
		
		return Column.getColumn(tabAlias, columnName, colAlias);
	}
	
	
	/**
	 * For references the translation layer handles, a collection returns its translated values
	 * joined with ", ". A single value is looked up in the referenced entity by primary field
	 * equal to the value, and the translated primary value is returned. In any other case, or when
	 * no record matches, the value is returned unchanged.
	 */
	public Object getTranslatedValueForHistory(Field diffField, Object value) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		String baseEntityName = apiRequest != null ? apiRequest.entity.getName() : entity.getName();
		Entity refEntity = diffField.getRefEntity(); 
		if(refEntity != null && TranslationUtil.getInstance().canPerformTranslation(baseEntityName, diffField.getRefEntityName())){
			if(diffField.isCollection()) {
				List<String> transValues = TranslationUtil.getInstance().getTranslatedValuesForCollectionField(diffField, value, baseEntityName);
				return String.join(", ", transValues);
			}
			PreDefaultEntityHandler apiHandler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
			JSONObject existing_users = new JSONObject();
			existing_users.put("field", apiHandler.getPrimaryField(refEntity).getName());
			existing_users.put("value", value);
			existing_users.put("condition", "is");
			Rule rule = RuleParser.getRule(existing_users);  
			EntityBeanObject obj = apiHandler.searchAndGet(rule);
			if(obj != null) {
				return TranslationUtil.getInstance().getTranslatedValueFormBean(entity.getName(), obj, EntityFields.getFieldByName(refEntity, getPrimaryField(refEntity).getName()));
			}
		}
		
		return value;
	}
	
	/**
	 * When preferred columns are enabled and view_info is given, resolves the view id and writes
	 * it back into view_info and filter_by. For a positive id it loads the custom view and puts
	 * its criteria in the filterCriteria transient value for getCriteriaForFilter. For custom
	 * views it also takes sort, range rule and fields from the view unless the request set them.
	 * Any failure becomes 4001 on list_info.view_info.
	 */
	@Override
	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
		if(CustomFilterUtil.isPreferredColumnsEnabled(module) && listInfo!=null && listInfo.getViewInfo()!=null) {
			try {
				JSONObject viewInfo = listInfo.getViewInfo();
				long viewId = getViewOrFilterId(viewInfo,module);
				// -1, the trash filter, passes through. -2, meaning neither id nor name was given,
				// is rejected.
				if (viewId < -1L) {
					throw new SDPAPIException(4001, "list_info.view_info");
				}
				viewInfo.put("id", viewId);
				listInfo.setFilterBy(viewInfo.toString());
				
				if(viewId > 0){				
					HashMap<String, String> transientObj=new HashMap<String, String>();
					transientObj.put("module", module);	
					APIRequest apiRequest1 = SDPAPIUtil.invokeGetAPI("custom_view", viewId, null, null, false,false, false, transientObj);
					Object resJSON = apiRequest1.result.er.getData();
					if (resJSON == null) {
						throw new SDPAPIException(4001, "list_info.view_info");						
					}
					JSONObject customViewData = (JSONObject)resJSON;
					Object criteriaObj;
					JSONArray tempCri = customViewData.optJSONArray("criteria");
					if(tempCri!= null && !tempCri.isEmpty()) {
						criteriaObj = tempCri;
					}
					else {
						criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(customViewData, module);
					}
					apiRequest.setTransientValue("filterCriteria",criteriaObj);
					if (customViewData.optBoolean("is_custom_view")) {
						if (listInfo.getSortField() == null) {
							listInfo.setSortField(customViewData.getJSONObject("sort_info").getString("sort_field"));
						}
						String sortOrder;
						// An explicit sort_order in list info wins over the view's own, and any
						// value other than asc sorts descending.
						if (listInfo.getListInfo().has("sort_order")) {
							sortOrder = listInfo.getListInfo().optString("sort_order");
						}
						else {
							sortOrder = customViewData.getJSONObject("sort_info").getString("sort_order");
						}
						listInfo.setAscending(("asc".equals(sortOrder)));
					
						if (listInfo.getRangeRule() == null) {
							JSONArray rangeCriteria = customViewData.optJSONArray("range_criteria");
							if (rangeCriteria != null && !rangeCriteria.isEmpty()) {
								listInfo.setRangeRule(RuleParser.getRule(rangeCriteria));
								listInfo.getListInfo().put("range_criteria", rangeCriteria);
							}
						}
						if (listInfo.getRequiredFields() == null) {
							setFieldsRequiredFromCustomView(listInfo, customViewData, module);
						}
					}
				}
				else if(viewId == 0L) {
					JSONObject dynamicFilters = CustomFilterUtil.getInstance().getModuleInstance(module).getDynamicFilters();
					if(dynamicFilters.isEmpty()){
						throw new SDPAPIException(4001, "list_info.view_info");
					}
				}
				
			} catch (Exception e) {
				throw new SDPAPIException(4001, "list_info.view_info");
			}
		}
		return super.modifyListInfo(listInfo, apiRequest, module);
	}
	/**
	 * fields_required is stored in the view as a JSON array string. Names are deduplicated in
	 * order, so ["a","b","a"] gives [a, b]. For custom modules, a missing primary field is
	 * appended, so primary title gives [a, b, title].
	 */
	protected void setFieldsRequiredFromCustomView(ListInfo listInfo, JSONObject customViewData, String module) {
		JSONArray columns = new JSONArray(customViewData.optString("fields_required"));
		List<String> fieldsRequired = new ArrayList<>();
		boolean isCustomModule = false;
		String primaryField = null;
		boolean hasPrimaryFieldInFldsReq = false;
		int length = columns.length();
		if(entity instanceof SDModule && ((SDModule) entity).isCustomModule()){
			isCustomModule = true;
			primaryField = SDModuleUtil.getModuleDetails(module).getPrimaryField();
		}
		if(length > 0) {
			for (int i = 0; i < length; i++) {
				String fieldName = columns.getString(i);
				if(isCustomModule && !hasPrimaryFieldInFldsReq && fieldName.equals(primaryField)){
					hasPrimaryFieldInFldsReq = true;
				}
				if(!fieldsRequired.contains(fieldName)) {
					fieldsRequired.add(fieldName);
				}
			}
		}
		//primary field is always required in list info results for custom modules
		if(isCustomModule && !hasPrimaryFieldInFldsReq && primaryField != null){
			fieldsRequired.add(primaryField);
		}
		listInfo.getListInfo().put("fields_required", fieldsRequired);
		listInfo.setFieldsRequired(fieldsRequired);
	}
	/**
	 * Returns the explicit id, -1 for the trash filter name on trashable entities, the id of a
	 * named filter from CustomFilterUtil, or -2 when neither id nor name is present.
	 */
	private long getViewOrFilterId(JSONObject viewOrFilterInfo,String module) {
        if (viewOrFilterInfo.has("id")) {
            return viewOrFilterInfo.getLong("id");
        } else if (viewOrFilterInfo.has("name")) {
        	if (isTrashable() && viewOrFilterInfo.optString("name").equals(getTrashFilterName())) {
        		return -1;
        	}
            return Long.parseLong(CustomFilterUtil.getInstance().getFilterIDFromName(module,viewOrFilterInfo.getString("name")));
        } else {
            return -2;
        }
    }
	
	/**
	 * The request's own range rule is used first; the view's range criteria apply only when it
	 * yields no criteria.
	 */
	protected Criteria getRangeCriteria(SelectQuery sq, ListInfo input, String module) throws Exception
	{
		Criteria rangeCriteria=null;
		
		if (input.getRangeRule() != null) {
			rangeCriteria = getCriteria(input.getRangeRule(), sq);
		}
		
		if(rangeCriteria==null){
		
			rangeCriteria = getRangeCriteriaFromCustView(input,sq,module);
		
		}

		return rangeCriteria;
    }
	
	/**
	 * Resolves a view from view_info when preferred columns are enabled, else a filter from
	 * filter_by for custom view or custom filter modules. That record's range_criteria becomes a
	 * criterion, and filter_by may be JSON or a bare name.
	 */
	protected Criteria getRangeCriteriaFromCustView(ListInfo listInfo,SelectQuery sq,String module) throws Exception
	{
		Criteria rangeCriteria=null;

		long viewOrFilterId = -2L;
		String filterEntityName = "custom_view";
		if(CustomFilterUtil.isPreferredColumnsEnabled(module) && listInfo!=null && listInfo.getViewInfo()!=null) {
			viewOrFilterId = getViewOrFilterId(listInfo.getViewInfo(), module);
			if (viewOrFilterId < -1L) {
				throw new SDPAPIException(4001, "list_info.view_info");
			}
		}
		else if((CustomFilterUtil.isCustomViewFeatureEnabled(module) || CUSTOM_FILTER_MODULES.contains(module)) && listInfo!=null && listInfo.getFilterBy()!=null) {			
			// Custom filter modules read list_view_filter records; other modules read custom_view.
			filterEntityName = CUSTOM_FILTER_MODULES.contains(module) ? "list_view_filter" : "custom_view";
			
			JSONObject filterBy;
			try{
				filterBy = new JSONObject(listInfo.getFilterBy());
			}
			catch(JSONException ex) {
				// a plain filter name is taken as the name of the filter
				filterBy = new JSONObject();
				filterBy.put("name", listInfo.getFilterBy());
			}
			viewOrFilterId = getViewOrFilterId(filterBy, module);
			if (viewOrFilterId < -1L) {
				throw new SDPAPIException(4001, "list_info.filter_by");
			}
		}
		
		if(viewOrFilterId > 0)
		{
			HashMap<String, String> transientObj=new HashMap<String, String>();
			transientObj.put("module", module);	
			APIRequest apiRequest1 = SDPAPIUtil.invokeGetAPI(filterEntityName, viewOrFilterId, null, null, false,false, false, transientObj);	
			JSONObject customViewObj = (JSONObject)apiRequest1.result.er.getData();
			if (customViewObj == null) {
				throw new SDPAPIException(4001, "list_info.view_info");	
			}
			// range_criteria may already be a Criteria, or a JSON rule parsed with a validator in
			// the FILTER_RANGE_CRITERIA context.
			if(customViewObj.has("range_criteria"))
			{
				Object critObj = customViewObj.get("range_criteria");
				
				if(!JSONObject.NULL.equals(critObj)){
					if(critObj instanceof Criteria){
						rangeCriteria = (Criteria) critObj;
					}
					else{
						Rule rule=null;
						try {
							RuleValidator ruleValidator = getRuleValidatorInstance(entity, null, null, "FILTER_RANGE_CRITERIA");
							
							if(critObj instanceof JSONObject){
								rule=RuleParser.getRule((JSONObject)critObj, ruleValidator);
							
							}else {
								rule=RuleParser.getRule((JSONArray)critObj, ruleValidator);
							
							}
						} catch (RuleParserException e1) {
						
						}
						
						rangeCriteria = getCriteria(rule, sq);
					}
				}
			}
		}
		
		return rangeCriteria;
	}
	
	/**
	 * Export ranges give no range when the helpdesk is -1 or the entity is an asset CMDB module.
	 * Otherwise they use the configured limit, udfCharRowsLimit when dynamic text fields were
	 * flagged and maxRowsLimit otherwise, capped at 100000 plus one when oneExtraRow. For example,
	 * 250000 with an extra row gives Range(1, 100001). Failures fall back to 10000 or 10001.
	 */
	@Override
	protected Range getRange(ListInfo input, boolean oneExtraRow) {
		if ("export".equals(APIContext.getAPIRequest().convenienceOperationName)) {
			try{
				if ((MDHThreadLocal.getHelpdesk() == -1L) || ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(entity.getName())) {
					return null;
				}
				APIRequest apiRequest=APIContext.getAPIRequest();
				// The flag set by getModifiedFieldsRequired is cleared once read, so a later range
				// call in the same request uses maxRowsLimit.
				Boolean hasDynamicTextFields = (Boolean) apiRequest.getTransientValue("export_has_dynamic_text_fields");
				apiRequest.setTransientValue("export_has_dynamic_text_fields", null);
				int limit;
				if(Boolean.TRUE.equals(hasDynamicTextFields)){
					limit = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("udfCharRowsLimit", "ReportRows")); 		// NO I18N
				}else{
					limit = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("maxRowsLimit", "ReportRows")); 				// NO I18N
				}
				if (limit > 100000){
					limit = 100000;
				}
				if(oneExtraRow){
					limit = limit + 1;
				}
				return new Range(1, limit);
			} catch(Exception e){
				return new Range(1, (oneExtraRow) ? 10001 : 10000);
			}
		}
		return super.getRange(input, oneExtraRow);
	}
	
	/**
	 * Selects every column of the table named by the bean's table_name.
	 */
	protected SelectQuery getSelectQueryForSubEntityRecordsDelete(APIRequest apiRequest, EntityBeanObject entityJSON) {
		String tableName = entityJSON.getString("table_name");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(new Column(tableName, "*")); 		// NO I18N
		return selectQuery;
	}
	
	/**
	 * Hook for getDynamicFields; a module name returned here adds that module's fields to the set
	 * loaded.
	 */
	protected String getAdditionalEntitiesForUDFLoading(){
		return null;
	}
	
	/**
	 * Name of the field whose table processImageFields compares with each image field's table
	 * before adding mapping rows; images by default.
	 */
	protected String getImagesFieldName(APIRequest apiRequest, Field field) throws Exception
	{
		return "images"; 				// NO I18N
	}
	
	/**
	 * For external calls on entities with a user audit listener, logs an audit entry with the
	 * action, admin flag, module or parent module and sub-module with their ids, and the error
	 * message and code. A failure while auditing is only logged.
	 */
	protected void handleError(APIRequest apiRequest,SDPAPIException exception) {
		try {
			if (UserAuditUtil.getInstance().isUserAuditListenerExists(apiRequest.entity) && !apiRequest.isInternalCall()) {
				JSONObject userAuditObj=new JSONObject();
				
				EntityOperation action=EntityOperation.getOperationForMethod(apiRequest.operation.getHttpMethod());
				boolean isAdminEntity="Admin".equals(apiRequest.entity.getSysLogModule());
				String entityName=apiRequest.entity.getName();
				Long entityId=apiRequest.entityId;
				boolean isSubEntity=apiRequest.navigationInfo!=null;
				
				userAuditObj.put("action",action);
				userAuditObj.put("isAdminEntity",isAdminEntity);
				if (isSubEntity) {
					userAuditObj.put("module", apiRequest.navigationInfo.getParentEntity().getName());
					userAuditObj.put("module_id", apiRequest.navigationInfo.getParentId());
					userAuditObj.put("sub_module", entityName);
					userAuditObj.put("sub_module_id", entityId);
				} else {
					userAuditObj.put("module", entityName);
					userAuditObj.put("module_id", entityId);
				}
				userAuditObj.put("name",exception.getMessage());
				userAuditObj.put("status_code",exception.getErrorCode());
				UserAuditUtil.getInstance().addUserAuditLogs(userAuditObj,null);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception capturing audit for error case", e);
		}
	}
}
