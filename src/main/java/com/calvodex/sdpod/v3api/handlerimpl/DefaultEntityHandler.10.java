package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any exception is logged and swallowed, so a failed audit write never hides the original API
 * error.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {
	
	private static final List<String> CUSTOM_FILTER_MODULES = new ArrayList<>(Arrays.asList("project", "task", "change", "release", "product", "all_modules_approval","request", "request_maintenance", "problem", "solution", "backup_approver", "milestone", "asset_computer", "accountcontract"));
	
	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());
	
	private Map<String, String> accountGroupFieldMap;
	
	/**
	 * Returns true when field diff validation can be skipped. With primary-image marking, that is
	 * only when the image marked primary in the update is already primary in the stored bean. If
	 * several entries are marked primary, the last one counts.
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

	@Override
	public Field getPrimaryField(Entity entityObj) {
		Field field = null;

		// Lookup order is the module's declared primary field, then "name", then "title". Null is
		// returned when none exists.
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
	 * value_key takes priority, formatted with value_params when present. Otherwise array params
	 * are each localised and joined with ", ", and a non-array param is used as text. With neither
	 * key the result is the empty string.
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
	
	
	protected boolean diffEntryNeeded(Entity childEntity) {
		return false;
	}
	
	protected final Column getFieldColumn(Entity entity, Field field, String tabAlias,String colAlias) throws Exception {
		String columnName = field.getColumnName();
		if (field.isTranslatedPlaceHolder()) {
			// A translated placeholder stands for the first translated field of its entity, and
			// its column comes from the translation layer.
			field = (Field) EntityFields.getTranslatedFields(field.getEntity()).get(0);
			columnName = TranslationUtil.getInstance().getTranslatedColumn(entity.getName(), field.getEntity(), field).getColumnName();
		}
		
		return Column.getColumn(tabAlias, columnName, colAlias);
	}
	
	
	public Object getTranslatedValueForHistory(Field diffField, Object value) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The entity of the running API request decides translation when one exists, otherwise
		// this handler's entity.
		String baseEntityName = apiRequest != null ? apiRequest.entity.getName() : entity.getName();
		Entity refEntity = diffField.getRefEntity(); 
		if(refEntity != null && TranslationUtil.getInstance().canPerformTranslation(baseEntityName, diffField.getRefEntityName())){
			if(diffField.isCollection()) {
				List<String> transValues = TranslationUtil.getInstance().getTranslatedValuesForCollectionField(diffField, value, baseEntityName);
				return String.join(", ", transValues);
			}
			PreDefaultEntityHandler apiHandler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
			JSONObject existing_users = new JSONObject();
			// Finds the referenced record whose primary field equals the value. With no match, or
			// no translation for this pair, the value is returned unchanged.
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
	 * View id meaning: above 0 is a saved view, 0 means dynamic filters, -1 is the trash filter,
	 * below -1 is rejected. Every failure inside, including the SDPAPIExceptions thrown here,
	 * surfaces as 4001 on list_info.view_info.
	 */
	@Override
	protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
		if(CustomFilterUtil.isPreferredColumnsEnabled(module) && listInfo!=null && listInfo.getViewInfo()!=null) {
			try {
				JSONObject viewInfo = listInfo.getViewInfo();
				long viewId = getViewOrFilterId(viewInfo,module);
				if (viewId < -1L) {
					throw new SDPAPIException(4001, "list_info.view_info");
				}
				// The resolved id is written back into filter_by so that
				// getRangeCriteriaFromCustView later reads the same view.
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
					// Stored criteria win. An absent or empty array falls back to criteria derived
					// from the view's dynamic filters.
					if(tempCri!= null && !tempCri.isEmpty()) {
						criteriaObj = tempCri;
					}
					else {
						criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(customViewData, module);
					}
					apiRequest.setTransientValue("filterCriteria",criteriaObj);
					// Only custom views supply defaults, and values already given in the request
					// take precedence. Any sort order other than "asc" means descending.
					if (customViewData.optBoolean("is_custom_view")) {
						if (listInfo.getSortField() == null) {
							listInfo.setSortField(customViewData.getJSONObject("sort_info").getString("sort_field"));
						}
						String sortOrder;
						if (listInfo.getListInfo().has("sort_order")) {
							sortOrder = listInfo.getListInfo().optString("sort_order");
						}
						else {
							sortOrder = customViewData.getJSONObject("sort_info").getString("sort_order");
						}
						listInfo.setAscending(("asc".equals(sortOrder)));
					
						if (listInfo.getRangeRule() == null) {
							JSONArray rangeCriteria = customViewData.optJSONArray("range_criteria");
							if (!rangeCriteria.isEmpty()) {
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
	 * Drops duplicates while keeping first-seen order. For custom modules a missing primary field
	 * is appended last. Example: ["a","b","a"] with primary "name" becomes ["a","b","name"].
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
	 * Returns the view id when "id" is given. A name resolves to -1 for the trash filter,
	 * otherwise to the parsed filter id. With neither key it returns -2, which callers treat as
	 * invalid. Long.parseLong throws if the name lookup gives a null or non-numeric value.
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
	 * A range rule given in the request takes precedence over the one stored on the selected view
	 * or filter.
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
	
	protected Criteria getRangeCriteriaFromCustView(ListInfo listInfo,SelectQuery sq,String module) throws Exception
	{
		Criteria rangeCriteria=null;

		long viewOrFilterId = -2L;
		String filterEntityName = "custom_view";
		// With preferred columns the id comes from view_info. Otherwise filter_by is used, for
		// modules with custom views or those in CUSTOM_FILTER_MODULES.
		if(CustomFilterUtil.isPreferredColumnsEnabled(module) && listInfo!=null && listInfo.getViewInfo()!=null) {
			viewOrFilterId = getViewOrFilterId(listInfo.getViewInfo(), module);
			if (viewOrFilterId < -1L) {
				throw new SDPAPIException(4001, "list_info.view_info");
			}
		}
		else if((CustomFilterUtil.isCustomViewFeatureEnabled(module) || CUSTOM_FILTER_MODULES.contains(module)) && listInfo!=null && listInfo.getFilterBy()!=null) {			
			// Modules in CUSTOM_FILTER_MODULES store their filters as list_view_filter records.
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
		
		// Ids 0 and -1, or no selection at all, add no range criteria here.
		if(viewOrFilterId > 0)
		{
			HashMap<String, String> transientObj=new HashMap<String, String>();
			transientObj.put("module", module);	
			APIRequest apiRequest1 = SDPAPIUtil.invokeGetAPI(filterEntityName, viewOrFilterId, null, null, false,false, false, transientObj);	
			JSONObject customViewObj = (JSONObject)apiRequest1.result.er.getData();
			if (customViewObj == null) {
				throw new SDPAPIException(4001, "list_info.view_info");	
			}
			if(customViewObj.has("range_criteria"))
			{
				Object critObj = customViewObj.get("range_criteria");
				
				if(!JSONObject.NULL.equals(critObj)){
					// Stored criteria are used as they are. JSON is parsed with the
					// FILTER_RANGE_CRITERIA validator as either a single rule or an array.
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
	 * Export caps rows from stability config at most 100000, plus one when oneExtraRow asks for a
	 * probe row. Example: a configured 250000 with oneExtraRow gives Range(1, 100001). Any
	 * failure, such as a non-numeric config value, falls back to 10000 or 10001.
	 */
	@Override
	protected Range getRange(ListInfo input, boolean oneExtraRow) {
		if ("export".equals(APIContext.getAPIRequest().convenienceOperationName)) {
			try{
				// A null range means no row limit for these cases.
				if ((MDHThreadLocal.getHelpdesk() == -1L) || ReportUtil.getInstance().getAssetCMDBModuleEntityNames().contains(entity.getName())) {
					return null;
				}
				APIRequest apiRequest=APIContext.getAPIRequest();
				Boolean hasDynamicTextFields = (Boolean) apiRequest.getTransientValue("export_has_dynamic_text_fields");
				// The flag is cleared once read so it does not carry over to a later range
				// computation in the same request.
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
	
	protected SelectQuery getSelectQueryForSubEntityRecordsDelete(APIRequest apiRequest, EntityBeanObject entityJSON) {
		String tableName = entityJSON.getString("table_name");
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(new Column(tableName, "*")); 		// NO I18N
		return selectQuery;
	}
	
	protected String getAdditionalEntitiesForUDFLoading(){
		return null;
	}
	
	protected String getImagesFieldName(APIRequest apiRequest, Field field) throws Exception
	{
		return "images"; 				// NO I18N
	}
	
	protected void handleError(APIRequest apiRequest,SDPAPIException exception) {
		try {
			// Only external calls to entities with an audit listener are audited. A sub-entity
			// error is recorded under its parent module and id, with the sub-entity as sub_module.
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
