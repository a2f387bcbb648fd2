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

public class DefaultEntityHandler extends PreDefaultEntityHandler {
	
	/**
	 * Mutable list returned as is by getCustomFilterModules, so callers' changes are shared by
	 * every handler.
	 */
	private static final List<String> CUSTOM_FILTER_MODULES = 
			new ArrayList<>(Arrays.asList("project", "task", "change", "release", "product",
					"all_modules_approval", "request", "request_maintenance", "problem", "solution", "backup_approver", "milestone", "asset_computer", "accountcontract"));
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	/**
	 * Starts empty; getCustomViewModules hands out this same list for callers to read or fill.
	 */
	private static final List<String> CUSTOM_VIEW_MODULES = new ArrayList<>();
	protected Map<String, String> historyDiffColumns;
	private Map<String, String> accountFieldMap;

	public static List<String> getCustomViewModules() {
		return CUSTOM_VIEW_MODULES;
	}

	public static List<String> getCustomFilterModules() {
		return CUSTOM_FILTER_MODULES;
	}

	private Map<String, String> allAccountsFieldMap = new HashMap<>();
	private Map<String, Boolean> includeNullMapping;
	private Map<String, Boolean> includeMSPAccountMapping;
	private Map<String, String> accountGroupFieldMap;
	HashMap<String, List<String>> entityMap;
	
	/**
	 * History keys map API names to table columns. The account maps stay empty unless the MSP
	 * license is active.
	 */
	public DefaultEntityHandler(Entity entity) {
		super(entity);
		historyColumns = new HashMap<String, String>();
		accountFieldMap = new HashMap<String,String>();
		includeNullMapping = new HashMap<String,Boolean>();
		includeMSPAccountMapping =new HashMap<String,Boolean>();
		accountGroupFieldMap = new HashMap<String,String>();
		entityMap = new HashMap<String, List<String>>();
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");
		historyColumns.put("integration_key_entity", "INTEGRATIONKEYID");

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
	private void populateAccountGroupfieldMap(){
		accountGroupFieldMap.put("category","associated_account_groups");
		accountGroupFieldMap.put("solution","associated_account_groups");
		accountGroupFieldMap.put("request_template","associated_account_groups");
	}
	/**
	 * Each entity names its "all accounts" flag differently, for example "checkall" for
	 * project_template and "is_global" for announcement.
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
	
	private void populateNullAccountMapping(){
		includeNullMapping.put("",true);
		includeNullMapping.put("scheduledreport",true);
		includeNullMapping.put("ffr",true);
	}
	
	private void populateMSPAccountMapping(){
		includeMSPAccountMapping.put("",true);
	}
	
	/**
	 * Adds an account check on top of the inherited result, only under an MSP license, only when
	 * super allowed access and the bean carries "account". The system user and login-based
	 * technician checks bypass it. Two request transient flags can short-circuit it. Otherwise the
	 * account id must be among the user's accounts, or error 4002 is thrown.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean returnValue = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (ServiceDeskUtil.isMSPLicense() && returnValue && eob != null && eob.has("account")) {
			if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !MSPFactory.getMSPDeskUtil().isTechnicianCheckBasedOnLogin()) {
				if(apiRequest != null && apiRequest.getTransientValue("skipAccountValidationForRequester") != null &&
						Boolean.parseBoolean(apiRequest.getTransientValue("skipAccountValidationForRequester").toString())){
					return true;
				}
				JSONObject accountObj = eob.optJSONObject("account");
				// A missing or JSON-null account passes only when the request explicitly allows it
				// through this transient flag.
				if((accountObj == null || accountObj == JSONObject.NULL) && apiRequest != null && apiRequest.getTransientValue("allowNullAccountForRequesterInValidation") != null
						&& Boolean.parseBoolean(apiRequest.getTransientValue("allowNullAccountForRequesterInValidation").toString())){
					return true;
				}
				Long accId = accountObj.getLong("id");
				Set userAccs = MSPFactory.getAccountUtil().getUserAccounts_ReadOnly(apiRequest.userId);
				if(!userAccs.contains(accId)){
					throw new SDPAPIException(4002);
				}
			}
		}
		return returnValue;
	}

	/**
	 * Attachment lookups are skipped when the row says the record has none. "attachments" is added
	 * to the excluded fields only for the duration of the super call. This applies only to reads
	 * and other non-ADD/UPDATE operations, or to internal requests. A caller's own exclusion of
	 * "attachments" is left untouched, because removeAttachment is set only when this method added
	 * it.
	 */
	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		boolean removeAttachment = false;
		
		if (apiRequest != null && ((apiRequest.operation != EntityOperation.UPDATE && apiRequest.operation != EntityOperation.ADD) || apiRequest.isInternalReq)) {
			Field hasAttachmentField = EntityFields.getFieldByName(entity, "has_attachments");
			
			if (hasAttachmentField != null) {
				Row row = dobj.containsTable(hasAttachmentField.getTableName()) ? dobj.getFirstRow(hasAttachmentField.getTableName()) : null;
				
				if (row != null) {
					Boolean hasAttachment = row.getBoolean(hasAttachmentField.getColumnName());
					
					if (hasAttachment != null && !hasAttachment) {
						List<String> excludedFields = apiRequest.inputData.getExcludedFields();
						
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
		
		// Undo the temporary exclusion so the request's input is left as it was. Put an empty
		// array so the response still has an "attachments" key rather than omitting it.
		if (removeAttachment) {
			apiRequest.inputData.getExcludedFields().remove("attachments");
			entityBeanObject.put("attachments", new JSONArray());
		}
			
		return entityBeanObject;
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject entityDO = super.convertToDO(apiRequest);
		// Grandparent mapping runs only when a subclass overrides isGrandparentMappingNeeded; the
		// default here returns false.
		if (apiRequest.navigationInfo != null && isGrandparentMappingNeeded(apiRequest.navigationInfo)) {
			NavigationInfo parentNaviInfo = apiRequest.navigationInfo.getGrandParentInfo();
			Field referringField = apiRequest.navigationInfo.getRefField();
			
			Row row = null;
			String gpMappingTable = null;
			String parrentMappingTable = referringField.getTableName();
			Long gpEntityId = parentNaviInfo.getParentId();
			Entity gpEntity = parentNaviInfo.getParentEntity();
			Field gpReferringField = EntityFields.getRelationshipField(gpEntity, entity);
			
			if (gpReferringField != null) {
				gpMappingTable = gpReferringField.getTableName();
				String referringColumnName = ((PreDefaultEntityHandler)gpEntity.getHandlerInstance()).getReferringColumnName(gpReferringField);
				
				// When the parent and grandparent links live in the same mapping table and a row
				// already exists, the grandparent id is set on that row. This avoids adding a
				// second mapping row. Otherwise a new child row is added.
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
	
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		APIResult apiResult = super.getEntity(id, apiRequest);
		// A failure fetching the summary is logged and the main entity result is still returned.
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
		// Missing description HTML files are reported as a warning on the first entity message
		// group. This expects getMessages to hold at least one entry.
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
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);

		if(isPrimaryImageMarkingNeeded()) {
			InlineImageUtil.getInstance().handlePrimaryImages(apiRequest, dobj);
		}
	}

	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		return false;
	}
	
	/**
	 * Operations map to action codes ADD=1, UPDATE=2, DELETE=3, and 0 for anything else. Nothing
	 * is logged unless the entity has system logging enabled.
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
	
	protected void fillUDFAllowedValues(Field udfHolder,EntityOrRelationshipResponse er,ListInfo info,List<String> fieldsRequired) throws Exception{
		if(udfHolder.isUDFFieldHolder()){
			APIRequest apiRequest = APIContext.getAPIRequest();
			DefaultEntityHandler handler = null;
			// Copied into a new map so putAll below does not alter the map returned for the
			// holder. Category-based fields replace dynamic fields that share a name.
			Map<String, Field> udfFields = new HashMap<String, Field>(UDFValueHandler.getDynamicFields(udfHolder));
			udfFields.putAll(AdditionalFieldUtil.getCategoryBasedFields(fieldsRequired));
			for(Map.Entry<String, Field> udfEntry : udfFields.entrySet()){
				Field udfField = udfEntry.getValue();
				// A null fieldsRequired means every selectable UDF gets allowed values.
				if(udfField.isSelectable() && (fieldsRequired == null || (fieldsRequired != null && fieldsRequired.contains(udfField.getName())))){
					// Fields without a referenced entity take their values from the option entity
					// tied to the UDF.
					if (udfField.getRefEntity() == null) {
						Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
						handler = (DefaultEntityHandler)optionEntity.getHandlerInstance();
					}
					else {
						handler = (DefaultEntityHandler)udfField.getRefEntity().getHandlerInstance();
					}
					// The list info is cloned through its JSON text for each field, so setting a
					// row count never changes the caller's info. Without a requested row_count,
					// each field is capped at 100 rows.
					String listInfoStr = info.getListInfo().toString();
					ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
					if(!info.getListInfo().has("row_count")){
						newListInfo.setRowCount(100);
					}
					AllowedValues allowedValues = handler.getAllowedValues(apiRequest.entity, udfField, apiRequest.entityId, null, null, newListInfo);
					if (allowedValues != null)
					{
						er.addAllowedValues(udfField.getName(),allowedValues,udfHolder.getName());
						er.addListInfoForAllowedValues(udfField.getName(),newListInfo);
					}
				}
			}
		}
	}
	@Override
	protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception{
		Entity referredEntity = referringField.getRefEntity();
		// Dynamic selectable fields with no referenced entity are answered by the "option"
		// entity's handler instead of this one.
		if(referredEntity == null && referringField.isDynamicField() && referringField.isSelectable()){
			referredEntity = Entity.getByName("option");
			DefaultEntityHandler handler = (DefaultEntityHandler)referredEntity.getHandlerInstance();
			return handler.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
		}else{
			APIResult apiResult = super.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
			
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			// Inline image links in template HTML fields are rewritten against the allowed-values
			// path. For template entities the fields sit under a nested object named by
			// getEntityNameForTemplate. Otherwise they sit on the bean itself.
			if(referringField.getName().equals("template") ){
				String templateEntityName = null;
				List<Field> htmlFields;
				if(entity.isDescendantOf(Entity.getByName("template"))){
					templateEntityName = ((TemplateHandler)entity.getHandlerInstance()).getEntityNameForTemplate();
					htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName));
				}else{
					htmlFields  = EntityFields.getHtmlFields(entity);
				}
				
				if(!htmlFields.isEmpty()){
					EntityBeanObject entityBeanObject = (EntityBeanObject)apiResult.er.getData();
					String reqPath = apiRequest.reqPath;
					// With a parent id present, the path is rebuilt from navigation info that has
					// the parent id set to null.
					if(navigationInfo.getParentId() != null) {
						NavigationInfo modifiedNavInfo = new NavigationInfo(navigationInfo.getParentEntity(), null, navigationInfo.getRefField(), navigationInfo.getGrandParentInfo());
						reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, entity, null, apiRequest.convenienceOperationParam, "", false);
					}
					for(Field field : htmlFields){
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
			if(hasImageTypeFieldInAllowedValue()){
				EntityBeanObject entityBeanObject = (EntityBeanObject)apiResult.er.getData();
				entityBeanObject.put("image_token", generateImageToken(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), apiRequest, false));
			}
			return apiResult;
		}
	}
	
	public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info)
	{
		//Adding Image Token to Allowed Values
		if(hasImageTypeFieldInAllowedValues())
		{
			APIRequest apiRequest = APIContext.getAPIRequest();
			String imageToken=null;
			// For allowed_values_for_fields the token is tied to the requested entity and id.
			// Otherwise it is tied to the navigation parent.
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
		// Only handlers that are DefaultEntityHandler can add extra data. An SDPAPIException from
		// them is printed and does not fail the allowed-values response.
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
}
