/*
 * Builds list-view filters for service desk modules and answers permission questions about them.
 * Filter lists come from an internal show_all API call, and filter criteria JSON is turned into
 * query Criteria through the module entity's handler. Permission checks, dynamic values and
 * role-based view settings go to a per-module implementation, which is loaded by reflection and
 * cached in INSTANCES. Field metadata is turned into criteria field descriptions for the filter
 * editor, and each field gets a UI type and its allowed values. Date criteria are rewritten so
 * that a single date covers the whole day in the user's time zone.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Operation.Conditions;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has a protected constructor, so getInstance can return a configured subclass in place of this
 * class.
 */
public class CustomFilterUtil {

	/**
	 * Scope names for view groups; nothing in this class reads them.
	 */
	public final static String ALL_SYSTEM_VIEWS = "all_system_views";
	public final static String ALL_MY_VIEWS = "all_my_views";
	public final static String ALL_PRIVATE = "all_private";
	public final static String ALL_PUBLIC = "all_public";
	public final static String ALL_SHARED = "all_shared";
	public final static String ALL_VIEWS = "all_views";
	public final static String LIST_VIEW_FILTER = "list_view_filter";
	
	public static final String CUSTOM_VIEWS_FEATURE = "custom_views";
	/**
	 * Most failures here are logged at FINE or SEVERE and then swallowed, so a caller sees a null
	 * or empty result rather than an exception.
	 */
	private static Logger logger = Logger.getLogger(CustomFilterUtil.class.getName());

	/**
	 * Lazily created singleton returned by getInstance; once set, it is never replaced.
	 */
	private static CustomFilterUtil filterUtil = null;
	/**
	 * Tag passed to EntityRuleValidator so that criteria are validated as filter criteria.
	 */
	private static final String FILTER_CRITERIA = "filter_criteria";

	/**
	 * Module-to-class mappings read from a properties file on first need; used only when the
	 * custom views feature is off for the module.
	 */
	private static final Properties PROPERTIES = new Properties();
	/**
	 * One filter implementation per module name. Access is synchronized on the map itself, and a
	 * module whose entity is missing is not stored, so the next call tries again.
	 */
	private static final HashMap<String, CustomFilterModuleInterface> INSTANCES = new HashMap<>();
	
    /**
     * Keys are referenced entity names. A field that looks up one of these gets field type #HREF,
     * and its allowed values become this lookup path with the module appended as an entity
     * parameter.
     */
    protected static final Map<String, String> HREF_MAP;

    /**
     * Maps placeholder tokens to i18n keys for getI18NValueForPlaceHolders.
     */
    private static final Map<String, String> I18N_MAP;

	/**
	 * Placeholder tokens offered for each field name; every token listed has an entry in I18N_MAP.
	 */
	public static final Map<String, List<String>> PLACEHOLDERS;

	/**
	 * Scope codes compared against the int scope in the isAllowed methods; any value other than
	 * PUBLIC or CLOSELY_SHARED is treated like PRIVATE when adding.
	 */
	public static final Integer PRIVATE = 1;
	public static final Integer PUBLIC = 2;
	public static final Integer CLOSELY_SHARED = 3;

    /**
     * Key name exposed for callers; this class does not read it.
     */
    public static final String IS_ALLOWED_FILTER = "is_allowed_filter";

	static {
		HREF_MAP = new HashMap<>();
		HREF_MAP.put("user", "/servlet/Select2Servlet?module=customfilter_user");
		HREF_MAP.put("department", "/servlet/Select2Servlet?params={module:customfilter_department}&module=customfilter_department");
		HREF_MAP.put("support_group", "/servlet/Select2Servlet?params={module:customfilter_supportGroup}&module=customfilter_supportGroup");
		HREF_MAP.put("technician", "/servlet/Select2Servlet?module=customfilter_technician");
		HREF_MAP.put("site", "/servlet/Select2Servlet?params={module:customfilter_site}&module=customfilter_site");
		HREF_MAP.put("project_member", "/servlet/Select2Servlet?module=customfilter_user");
	}

	static {
		I18N_MAP = new HashMap<>();
		I18N_MAP.put("is_pending", "sdp.common.allpending");
		I18N_MAP.put("is_completed", "sdp.common.allcompleted");
		I18N_MAP.put("is_cancelled", "sdp.common.cancelled");
		I18N_MAP.put("approved", "sdp.common.status.approved");
		I18N_MAP.put("unapproved", "sdp.common.status.unapproved");
		I18N_MAP.put("my_group", "sdp.requests.listview.allmyqueues");
		I18N_MAP.put("my_site", "sdp.common.site.allmysite");
		I18N_MAP.put("none", "common.none");
		I18N_MAP.put("my_department", "sdp.common.department.mydepartment");
		I18N_MAP.put("logged_in_user", "sdp.common.loggedinuser");
		I18N_MAP.put("system_user", "common.systemuser");				//No I18N
		I18N_MAP.put("my_sites", "sdp.common.mysite");
		I18N_MAP.put("last_week", "sdp.common.lastweek");
		I18N_MAP.put("this_week", "sdp.common.thisweek");
		I18N_MAP.put("next_week", "sdp.common.nextweek");
		I18N_MAP.put("last_month", "sdp.common.lastmonth");
		I18N_MAP.put("this_month", "sdp.common.thismonth");
		I18N_MAP.put("next_month", "sdp.common.nextmonth");
		I18N_MAP.put("this_year", "sdp.common.thisyear");
		I18N_MAP.put("today", "sdp.common.today");
		I18N_MAP.put("tomorrow", "sdp.common.tomorrow");
		I18N_MAP.put("yesterday", "sdp.common.yesterday");
		I18N_MAP.put("current_time", "sdp.common.currenttime");
		// These four keys are added only when isMSPOrSCP is true at class-load time, so on other
		// editions those placeholders have no i18n key.
		if (ServiceDeskUtil.isMSPOrSCP()) {
			I18N_MAP.put("last_30_days", "sdp.common.last30days");
			I18N_MAP.put("next_7_days", "sdp.home.globalview.next7days");
			I18N_MAP.put("next_30_days", "sdp.home.globalview.next30days");
			I18N_MAP.put("next_90_days", "sdp.common.next90days");
		}
		I18N_MAP.put("my_changes", "sdp.change.listview.mychanges");
		I18N_MAP.put("current_user", "sdp.common.loggedinuser");
		I18N_MAP.put("user_department", "sdp.admin.notificationrules.customize.notify.template.department");
		I18N_MAP.put("user_site", "common.requester.sites");
		I18N_MAP.put("open_status", "sdp.dashboard.open");
		I18N_MAP.put("closed_status", "sdp.requests.history.closed");
		I18N_MAP.put("pending_approval_status", "common.pending.approvalstatuses");						//No I18N
		I18N_MAP.put("OLA_TIMER", "common.ola.timer");					//No I18N
		I18N_MAP.put("OLA_STATUS", "common.ola.isviolated");
	}

	static {
		// The second put for user replaces the first, so user ends with logged_in_user,
		// system_user and none.
		PLACEHOLDERS = new HashMap<>();
		PLACEHOLDERS.put("user", Arrays.asList("logged_in_user", "none"));
		PLACEHOLDERS.put("user", Arrays.asList("logged_in_user", "system_user", "none"));
		
		PLACEHOLDERS.put("technician", Arrays.asList("logged_in_user", "none"));
		PLACEHOLDERS.put("department", Arrays.asList("my_department", "none"));
		PLACEHOLDERS.put("site", Arrays.asList("my_site", "none"));
		PLACEHOLDERS.put("project_type", Arrays.asList("none"));
		PLACEHOLDERS.put("support_group", Arrays.asList("my_group", "none"));
		PLACEHOLDERS.put("project_status", Arrays.asList("is_pending", "is_completed"));
		PLACEHOLDERS.put("priority", Arrays.asList("none"));
		PLACEHOLDERS.put("task_type", Arrays.asList("none"));
		PLACEHOLDERS.put("status", Arrays.asList("is_pending", "is_completed"));
		PLACEHOLDERS.put("type", Arrays.asList("none"));
		PLACEHOLDERS.put("change_type", Arrays.asList("none"));
		PLACEHOLDERS.put("urgency", Arrays.asList("none"));
		PLACEHOLDERS.put("change_closure_code", Arrays.asList("none"));
		PLACEHOLDERS.put("queue", Arrays.asList("my_group", "none"));
		PLACEHOLDERS.put("item", Arrays.asList("none"));
		PLACEHOLDERS.put("workflow", Arrays.asList("none"));
		PLACEHOLDERS.put("impact", Arrays.asList("none"));
		PLACEHOLDERS.put("service_category", Arrays.asList("none"));
		PLACEHOLDERS.put("cmdb", Arrays.asList("none"));
		PLACEHOLDERS.put("reason_for_change", Arrays.asList("none"));
		PLACEHOLDERS.put("risk", Arrays.asList("none"));
		PLACEHOLDERS.put("category", Arrays.asList("none"));
		PLACEHOLDERS.put("subcategory", Arrays.asList("none"));
	}

	protected CustomFilterUtil() {
	}
	
	/**
	 * Asks ServiceDeskUtil for a configured CUSTOM_FILTER_UTIL class first. If it returns null or
	 * any exception is thrown, the plain base class is used instead.
	 */
	public static CustomFilterUtil getInstance() {
		try 
		{
			if (filterUtil == null) 
			{
				ServiceDeskUtil.getInstance();
                filterUtil = (CustomFilterUtil)ServiceDeskUtil.getUtilClassInstance("CUSTOM_FILTER_UTIL", null);
                if (filterUtil == null)
                {
                	filterUtil = new CustomFilterUtil();
                }
			}
        } 
		catch(Exception ex) 
		{
        	filterUtil = new CustomFilterUtil();
        }
		return filterUtil;
	}

	/**
	 * Checks if the "Can create preferred column custom views" configuration is enabled for the specified module.
	 *
	 * @param entity the name of the module for which the configuration is being checked.
	 * @return {@code true} if configuration is enabled otherwise {@code false}.
	 */
	public static Boolean isPreferredColumnsEnabled(String entity) {
		// Both conditions must hold: the feature is enabled and the
		// can_create_views_with_preferred_columns flag is true. Any exception while reading the
		// configuration gives false.
		try {
			return isCustomViewFeatureEnabled(entity) && SDConfigurationUtil.getFeatureConfigurations(entity, CUSTOM_VIEWS_FEATURE).optBoolean("can_create_views_with_preferred_columns");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Checks if the custom view feature is enabled for the specified entity.
	 *
	 * @param entity the name of the entity for which the feature is being checked.
	 * @return {@code true} if the feature is enabled otherwise  {@code false}.
	 */
	public static Boolean isCustomViewFeatureEnabled(String entity) {
		return SDConfigurationUtil.isFeatureEnabled(entity, CUSTOM_VIEWS_FEATURE);
	}

	/**
	 * PUBLIC and CLOSELY_SHARED are checked with their own create operations, and every other
	 * scope uses ADD_FILTER. Each answer comes from the module implementation's isUserPermitted.
	 */
	public boolean isAllowedToAddFilter(Long userId, String module, int scope) {
		CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
		Boolean isAllowed;
		if(scope == PUBLIC) {
			isAllowed = isAllowedToCreatePublicFilter(userId, module);
		}
		else if(scope == CLOSELY_SHARED) {
			isAllowed = isAllowedToCreateCloselySharedFilter(userId, module);
		}
		else {
			isAllowed = moduleInstance.isUserPermitted(userId, FilterOperation.ADD_FILTER, null);
		}
		return isAllowed;
	}

	public boolean isAllowedToCreatePublicFilter(Long userId, String module) {
		CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.CREATE_PUBLIC_FILTER, null);
	}

	private Boolean isAllowedToCreateCloselySharedFilter(Long userId, String module) {
		CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.CREATE_CLOSELY_SHARED_FILTER, null);
	}
	
	/**
	 * Permission to update needs two checks. A public or closely shared scope must first pass the
	 * matching create check, and then UPDATE_FILTER is checked against the old bean. A private
	 * scope needs only the update check.
	 */
	public boolean isAllowedToUpdateFilter(Long userId, String module, EntityBeanObject oldBean, int scope) {
		Boolean isAllowed = true;
		CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
		if(scope == PUBLIC) {
			isAllowed = isAllowedToCreatePublicFilter(userId, module);
		}
		else if(scope == CLOSELY_SHARED) {
			isAllowed = isAllowedToCreateCloselySharedFilter(userId, module);
		}
		if(isAllowed) {
			isAllowed = moduleInstance.isUserPermitted(userId, FilterOperation.UPDATE_FILTER, oldBean);
		}
		return isAllowed;
	}
	
	public boolean isAllowedToDeleteFilter(Long userId, String module, EntityBeanObject oldBean) { 
		CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.DELETE_FILTER, oldBean);
	}
	
	public boolean isAllowedToViewFilter(Long userId, String module, EntityBeanObject bean) { 
		CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
		return moduleInstance.isUserPermitted(userId, FilterOperation.VIEW_FILTER, bean);
	}

	/**
	 * Reads the stored filter row by id, takes its module and criteria array, and hands both to
	 * the module-level overload.
	 */
	public Criteria getFilterCriteria(Long filterId, SelectQuery query) throws Exception {
		Entity filterEntity = Entity.getByName(LIST_VIEW_FILTER);
		JSONObject listBean = SDPAPIUtil.getRefEntityPartialData(filterEntity, filterId);
		String module = listBean.get("module").toString();
		JSONArray criteriaJSON = listBean.getJSONArray("criteria");
		return getFilterCriteria(module, criteriaJSON, query);
	}

	/**
	 * Returns null when the criteria array is null or empty, so that case means no restriction.
	 * Otherwise the JSON is parsed into a Rule, validated against the module entity, and converted
	 * with the entity handler's criteria convertor, which is bound to the given query.
	 */
	public Criteria getFilterCriteria(String module, JSONArray criteriaJSON, SelectQuery query) throws Exception {
		Entity entity = Entity.getByName(module);
		DefaultEntityHandler referredEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
		if (criteriaJSON != null && criteriaJSON.length() > 0) {
			Rule searchRule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null, FILTER_CRITERIA));
			return searchRule.getAsCriteria(referredEntityHandler.new EntityCriteriaRuleConvertor(entity, query, null));
		}
		return null;
	}
	
	/**
	 * Maps each filter id to its display name; if an id repeats, the later display name wins.
	 */
	@Deprecated
	public Map<String, String> getFilterAsMap(String module) throws Exception {
		JSONObject[] data = getFilterAsJson(module);
		Map<String, String> filterAsMap = new HashMap<String, String>();

		for(JSONObject filterObj : data) {
			String filerId = filterObj.optString("id");
			String display_name  = filterObj.optString("display_name");
			filterAsMap.put(filerId, display_name);
		}
		return filterAsMap;
	}

	public JSONObject[] getFilterAsJson(String module) throws Exception {
		return getFilterAsJson(module, false, false);
	}

	/**
	 * Sends the request {show_all: {module, includeAllFields}} as the current user. The target
	 * entity is custom_view when preferred columns are enabled, and list_view_filter otherwise.
	 * The result data is cast straight to a JSONObject array.
	 */
	public JSONObject[] getFilterAsJson(String module, boolean skipAuthorization, boolean includeAllFields) throws Exception {
		String convenienceOperationName = "show_all";
		JSONObject moduleObj = new JSONObject();
		moduleObj.put("module", module);
		moduleObj.put("includeAllFields",includeAllFields);
		JSONObject showAll = new JSONObject();
		showAll.put(convenienceOperationName, moduleObj);
		String entityName = isPreferredColumnsEnabled(module) ? "custom_view" : "list_view_filter";
		APIRequest internalRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET,
				showAll, ServiceDeskUtil.getInstance().getUserId(), convenienceOperationName, null,
				skipAuthorization, false, true, false, null, false);

		return (JSONObject[])internalRequest.result.er.getData();
	}
	
	public Object getDynamicFilterCriteria(JSONObject filterDetails,String module) throws Exception{
		return getModuleInstance(module).getDynamicFilterCriteria(filterDetails,ServiceDeskUtil.getInstance().getUserId());
	}
	
	/**
	 * Scans all filters with authorization skipped and returns the id of the first one whose name
	 * matches. Any exception while fetching is swallowed and leaves the id null.
	 */
	public String getFilterIDFromName(String module, String internalName)
	{
		String filterID=null;
		try
		{
			JSONObject[] data = getFilterAsJson(module,true,false);
			for(JSONObject filterObj : data) {
				String intName = filterObj.optString("name");
				if(intName.equals(internalName))
				{
					filterID = filterObj.optString("id");
					break;
				}
			}
		}
		catch(Exception e){}
		// For example, module request with internal name all_requests gives "0" when no stored
		// filter matched.
		if(filterID==null && internalName.equals("all_"+module+"s")) //Default filters which are not fetched from list_view_filter
		{
			return "0";
		}
		return filterID;
	}
	
	/**
	 * Hook for subclasses to change the fields metadata before getCriteriaFieldDetails walks it;
	 * here it does nothing.
	 */
	protected void modifyFieldsObjectforMSP(String module, JSONObject fieldsObject) throws Exception {
	}

	/**
	 * Fetches the module's metainfo as seen for list_view_filter, lets the hook change it, and
	 * then builds one description per usable field. Group holders are expanded into their member
	 * fields, and udf fields are expanded inside putInFieldJson.
	 */
	public JSONArray getCriteriaFieldDetails(String module) throws Exception {
		Entity entity = Entity.getByName(module);
		JSONObject inputJson = new JSONObject();
		inputJson.put("for", LIST_VIEW_FILTER);
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(module, null, EntityOperation.GET, inputJson, null,
				"metainfo", true, null, false, null);
		JSONObject meta_Object = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
		JSONObject fieldsObject = meta_Object.getJSONObject("fields");

		modifyFieldsObjectforMSP(module, fieldsObject);

		Map<String, ArrayList<Field>> groupFieldsMap = EntityFields.getGroupFieldsWithGroupName(entity);
		
		JSONArray returnArr = new JSONArray();
		for (Iterator<String> fields = fieldsObject.keys(); fields.hasNext();) {
			String fieldName = fields.next();
			JSONObject fieldMeta = fieldsObject.getJSONObject(fieldName);
			Field field = EntityFields.getFieldByName(entity, fieldName);	
			// A group holder contributes only those member fields that have their own entry under
			// its fields metadata; members without metadata are skipped.
			if(field.isGroupHolder()) {
				ArrayList<Field> groupFields = groupFieldsMap.get(fieldName);
				for(Field groupField : groupFields) {
					if(fieldMeta.has("fields")){
						JSONObject groupFieldsMetaJson = fieldMeta.getJSONObject("fields");
						if(groupFieldsMetaJson.has(groupField.getName())){
							JSONObject groupFieldMeta = groupFieldsMetaJson.getJSONObject(groupField.getName());
							putInFieldJson(returnArr, module, groupField, groupFieldMeta);
						}
					}
				}
			}
			else {
				putInFieldJson(returnArr, module, field, fieldMeta);
			}
		}
		return returnArr;
	}
	
	/**
	 * Non-udf fields add at most one entry. A udf field adds one entry per key under its fields
	 * metadata, and each key is matched to a dynamic field of the holder.
	 */
	private void putInFieldJson(JSONArray jsonArray, String module, Field field, JSONObject fieldMeta) throws Exception
	{
		JSONObject json;
		String fieldType = fieldMeta.getString("type");
		if(!"udf".equals(fieldType)) {
			json = getFilterFieldJSON(module, field, fieldMeta);
			if(json!=null)
				jsonArray.put(json);
		}
		else {
			JSONObject udfJson = fieldMeta.getJSONObject("fields");
			Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
			for (Iterator<String> keys = udfJson.keys(); keys.hasNext();) {
				String udfFieldName = keys.next();
				JSONObject udfFieldMeta =udfJson.getJSONObject(udfFieldName);
				Field udfField = udfFields.get(udfFieldName);
				json = getFilterFieldJSON(module, udfField, udfFieldMeta);
				if(json!=null) {
					jsonArray.put(json);
				}
			}
		}
	}

	/**
	 * Fields whose metadata has no display_name return null, and the caller leaves them out of the
	 * result.
	 */
	private JSONObject getFilterFieldJSON(String module, Field field, JSONObject fieldMetaJSON) throws Exception {
		if (!fieldMetaJSON.has("display_name")) {
			return null;
		}
		JSONObject json = new JSONObject();
		String fieldName = field.getName();
		// Udf fields get the name holder.field, which is the same dotted form that
		// modifyDateFieldCriteria splits on.
		if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
			fieldName = ((DynamicField) field).getUdfHolder().getName() + "." + fieldName;
		}
		else if ("members".equals(fieldName)) {
			fieldName = "members.user";
		}

		json.put("field", fieldName);
		json.put("display_value", fieldMetaJSON.getString("display_name"));
		json.put("values", getAllowedValuesForField(field, module));
		String fieldType = fieldMetaJSON.getString("type");
		// Values are put before the type is computed because getFieldType looks at them. For
		// example, an int field that has allowed values becomes long and then select.
		json.put("field_type", getFieldType(field, fieldType, json.opt("values")));
		return json;
	}

	/**
	 * Lookups are checked first: a referenced entity listed in HREF_MAP gives #HREF, and any other
	 * lookup gives select. Then come selectable fields, then the renames string or html to text,
	 * datetime to date and int to long. Any non-null values force select, except for #HREF.
	 */
	private String getFieldType(Field field, String fieldType, Object values) {
		if (fieldType.equals("lookup")) {
			if(HREF_MAP.containsKey(field.getRefEntityName())) {
				fieldType = "#HREF";
			}
			else {
				fieldType = "select";
			}
		} else if (field.isSelectable()) {
			fieldType = "select";
		} else if (fieldType.equals("string") || fieldType.equals("html")) {
			fieldType = "text";
		} else if (fieldType.equals("datetime")) {
			fieldType = "date";
		} else if (fieldType.equals("int")) {
			fieldType = "long";
		}
		if (values != null && !"#HREF".equals(fieldType)) {
			fieldType = "select";
		}
		return fieldType;
	}
	
	/**
	 * The result is either a lookup path string, for entities in HREF_MAP, or a JSONArray fetched
	 * from the allowed_values operation, or null. In the first two cases the module
	 * implementation's dynamic values may be appended or may stand alone.
	 */
	private Object getAllowedValuesForField( Field field, String module) {
		
		Object returnObj = null; 
		
		if(field.getRefEntityName()!=null&&HREF_MAP.containsKey(field.getRefEntityName()))
		{
			// On an SCP license the task owner and marked_owner fields use the technician lookup
			// rather than the one for their referenced entity.
			if(ServiceDeskUtil.isSCPLicense() && module.equals("task") && (field.getName().equals("owner")||field.getName().equals("marked_owner")))
			{
				returnObj = HREF_MAP.get("technician")+"&entity="+module; 
			}
			else
			{
				returnObj = HREF_MAP.get(field.getRefEntityName())+"&entity="+module;
			}
			// Returning here means module dynamic values are never added to HREF fields.
			return returnObj;
		}
		else if(field.getRefEntityName()!=null||(field.isDynamicField() && field.isSelectable()))
		{
			JSONObject listInfo = new JSONObject().put("row_count", 100);
			listInfo.put("start_index", 1);
			JSONObject input = new JSONObject().put("list_info", listInfo);
			boolean isUdf = (field.isDynamicField() && field.isSelectable());
			String operationName = "allowed_values";				//No I18N
			JSONArray allowedValues = new JSONArray();
			try {
				// Fetches at most 10 pages of 100 values each
				for (int i = 0; i < 10; i++) {
					NavigationInfo navInfo = new NavigationInfo(field.getEntity(), null, field, null);
					// Fields without a referenced entity, such as selectable udf fields, are
					// fetched through the option entity.
					APIRequest request = SDPAPIUtil.invokeAPICall((field.getRefEntity() == null ? "option"/* No I18N*/ : field.getRefEntityName()), null /*id*/,
							EntityOperation.GET, input, navInfo, operationName, null,
							true, true, false, null, true, null, false);
					JSONObject resultObj = request.result.er.getResultJSON(EntityOperation.GET);
					JSONArray temp = resultObj.getJSONArray(field.getName());
					int len = temp.length();
					for (int index = 0; index < len; index++) {
						JSONObject obj = temp.optJSONObject(index);
						allowedValues.put(obj);
					}
					boolean fetchMore = resultObj.getJSONObject("list_info").optBoolean("has_more_rows");
					if (!fetchMore) {
						break;
					}
					// The next page starts 100 after the start_index that was returned, so 1 is
					// followed by 101 and then 201.
					int next = resultObj.getJSONObject("list_info").getInt("start_index") + 100;
					listInfo.put("start_index", next);
				}
				// If any page throws, the error is logged and returnObj stays null, so values
				// already gathered are dropped.
				returnObj = allowedValues;
			} catch (Exception ex) {
				logger.severe(ex.getMessage());
			}
		}
		CustomFilterModuleInterface instance = getModuleInstance(module);
		JSONArray addlAllowedValues = instance.getDynamicValues(field);
		// A fetched array is extended with the dynamic values even when there are none. Without a
		// fetched array, the dynamic values are used only when they are non-empty.
		if(returnObj!=null && returnObj instanceof JSONArray && addlAllowedValues != null) {
			putAllinJSONArray((JSONArray)returnObj,addlAllowedValues);
		}else if(addlAllowedValues !=null && addlAllowedValues.length() > 0){
			returnObj = addlAllowedValues;	
		}
		
		return returnObj;
	}
	
	/**
	 * Appends every element of the second array to the first, in order; the first array is changed
	 * in place.
	 */
	private void putAllinJSONArray(JSONArray allowedValues, JSONArray addlAllowedValues) {
		int i=0;
		while(i< addlAllowedValues.length()) {
			allowedValues.put(addlAllowedValues.get(i));
			i++;
		}
	}

	/**
	 * Payload for the filter editor: the criteria field descriptions plus whether the user may
	 * create public filters.
	 */
	public JSONObject getAllowedValues(String module, Long userId) throws Exception
	{
		JSONObject allowedValues = new JSONObject();
		allowedValues.put("criteria_field_details", getCriteriaFieldDetails(module));
		allowedValues.put("can_create_public", isAllowedToCreatePublicFilter(userId, module));
		return allowedValues;
	}
	
	/**
	 * With the custom views feature on, the class name comes from the feature's agent setting. If
	 * that is blank, it falls back to the custom-module or default implementation, and the result
	 * is always inside the customfilter.module package. With the feature off, the name comes from
	 * the properties file, which is a different file for asset builds.
	 */
	private String getClassName(String module) throws IOException {
		if(isCustomViewFeatureEnabled(module)) {
			String className =  SDConfigurationUtil.getFeatureConfigurations(module,CUSTOM_VIEWS_FEATURE).optString("agent");
			if (className == null || className.isEmpty()) {
				boolean isCustomModule = false;
				try {
					isCustomModule = SDModuleUtil.getModuleDetails(module).isCustomModule();
				} catch (Exception e) {}
				className = isCustomModule ? "CustomModuleFilterImpl" : "DefaultFilterImpl";
			}
			return 	"com.calvodex.servicedesk.customfilter.module." + className;

		}
		else {
			// The file is read only while PROPERTIES is empty, so a failed read is tried again on
			// the next call.
			if (PROPERTIES.isEmpty()) {
				FileInputStream fileInput = null;
	            try
	            {
					String path = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator;
	            	if(!ServiceDeskUtil.getInstance().isAssetBuild())
					{
						fileInput = new FileInputStream(new File(path + "CustomFilterSDPModuleMapper.properties"));
					}
					else
					{
						fileInput = new FileInputStream(new File(path + "CustomFilterAEModuleMapper.properties"));
					}
	            	PROPERTIES.load(fileInput);
	            }
	            catch (Exception e)
	            {
	                logger.log(Level.FINE, "Error Occurred while getting className");
	                e.printStackTrace();
	            }
				finally
				{
					if (fileInput != null)
						fileInput.close();
				}
			}
			String className = PROPERTIES.getProperty(module);
			// A custom module with no mapping keeps a null name here. Class.forName then throws in
			// getModuleInstance, which logs the error and returns null.
			if (className == null) {
				boolean isCustomModule = SDModuleUtil.getModuleDetails(module) != null
						? SDModuleUtil.getModuleDetails(module).isCustomModule() : false;
				if (!isCustomModule) {
					className = "com.calvodex.servicedesk.customfilter.module.DefaultFilterImpl";
				}
			}
			return className;
		}
	}
	
	/**
	 * Creates the implementation through its (Entity, String) constructor the first time a module
	 * is asked for, and afterwards returns the cached one. Returns null when the class cannot be
	 * resolved or the entity is not found.
	 */
	public CustomFilterModuleInterface getModuleInstance(String module) {
		synchronized (INSTANCES) {
		try {
			if(!INSTANCES.containsKey(module)) {
				Class impl = Class.forName(getClassName(module));
				Constructor constructor = impl.getConstructor(new Class[]{Entity.class,String.class});
				Entity entity = Entity.getByName(module);
				if(entity!=null)
				{
					INSTANCES.put(module, (CustomFilterModuleInterface)constructor.newInstance(new Object[] {entity, module}));
				}
				else
				{
					logger.log(Level.SEVERE, "{0} entity might not be initialized", module);
				}
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Error Occurred while getting className");
			e.printStackTrace();
		}
		return INSTANCES.get(module);
		}
	}
	
	/**
	 * Turns a placeholder token into its localized text through the i18n key held in I18N_MAP.
	 */
	public String getI18NValueForPlaceHolders(String placeholder) {
		return SDPAPIUtil.getI18NString(I18N_MAP.get(placeholder));
	}
	
	/**
	 * Reverse of getFilterIDFromName. Returns the internal name of the filter with the given id,
	 * or null when it is not found or the fetch fails.
	 */
	public String getInternalNameForFilterID(String module, Long id)
	{
		String filterName = null;
		try
		{
			JSONObject[] data = getFilterAsJson(module,true,false);
			for(JSONObject filterObj : data) {
				long filterID = filterObj.optLong("id");
				if(filterID == id)
				{
					filterName = filterObj.optString("name");
					break;
				}
			}
		}
		catch(Exception e){}
		return filterName;
	}


	/**
	 * Fetches the filters with all fields and authorization skipped. Returns an empty object
	 * rather than null when no id matches or the fetch fails.
	 */
	public JSONObject getFilterInfo(String module,Long id) {
		try
		{
			JSONObject[] data = getFilterAsJson(module,true,true);
			for(JSONObject obj : data) {
				long filterID = obj.optLong("id");
				if(filterID == id)
				{
					return obj;

				}
			}
		}
		catch(Exception e){}
		return new JSONObject(); 

	}
	
	/**
	 * Only the request module gets entries: the default requester filter, the default technician
	 * filter and trash. Each lookup fetches the whole filter list again. Other modules get an
	 * empty baseFilter object.
	 */
	public JSONObject getBaseFiltersForModule(String module)
	{
		JSONObject to_return = new JSONObject();
		JSONObject baseFilters = new JSONObject();
		
		if("request".equals(module))
		{
			baseFilters.put("defaultFilterRequester", CustomFilterUtil.getInstance().getFilterIDFromName(module,"All_Pending_Requester"));
			baseFilters.put("defaultFilterTechnician", CustomFilterUtil.getInstance().getFilterIDFromName(module,"Open_System"));
			baseFilters.put("trash", CustomFilterUtil.getInstance().getFilterIDFromName(module,"TRASH"));
		}
		
		to_return.put("baseFilter", baseFilters);
		return to_return;
	}
	
	/*
	* Rewrites date criteria so that a single date value covers the whole day in the user's time zone.
	* Fields in timeDiffTypeFields are left unchanged; child criteria are processed recursively.
	*/
	public static JSONObject modifyDateFieldCriteria(JSONObject fieldCrit, Entity entity, HashMap<String, Long> dateFieldEmptyValuesMap, ArrayList<String> timeDiffTypeFields) {
		JSONObject toRet = null;
		try {
			Field field = null;
			// The field name may be dotted, as holder.field. The first part is resolved on the
			// entity, and the second part is resolved as a udf dynamic field or as a group member.
			field = EntityFields.getFieldByName(entity, fieldCrit.getString("field").split("\\.")[0]);
			
			String condition = fieldCrit.getString("condition");
			
			if(field.isUDFFieldHolder()) {
				field = UDFValueHandler.getDynamicField(field, fieldCrit.getString("field").split("\\.")[1]);
			}
			else if(field.isGroupHolder()) {
				field = EntityFields.getFieldByName(entity, fieldCrit.getString("field").split("\\.")[1]);
			}
			// Only date fields not listed in timeDiffTypeFields are rewritten; all other criteria
			// are copied as they are.
			if(FieldType.isDate(field.getFieldType()) && !timeDiffTypeFields.contains(field.getName())) {
				Long dateInMillis = null;
				
				// A values array takes precedence over value, and only its first element is read;
				// an empty string counts as no date.
				if(fieldCrit.opt("values") != null && fieldCrit.opt("values") instanceof JSONArray) {
					JSONArray values = fieldCrit.optJSONArray("values");
					if(!values.optString(0).equals("")) {
						dateInMillis = Long.valueOf(values.optString(0));
					}
				}
				else if (fieldCrit.opt("value") != null && !fieldCrit.optString("value").equals("")) {
	        	 	dateInMillis = Long.valueOf(fieldCrit.optString("value"));
				}
				
				// Between and not-between criteria already give explicit bounds, so they are left
				// unchanged.
				if (dateInMillis != null && !Arrays.asList(Conditions.BETWEEN.getKey(), Conditions.NOT_BETWEEN.getKey()).contains(condition)) {
	        	 	Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
	        	 	Long startTime = getDayStartTime(dateInMillis, userId);
	        		Long endTime = getDayEndTime(dateInMillis, userId);
	        		
	        		JSONObject modifiedCrit = new JSONObject();
	        		modifiedCrit.put("field",fieldCrit.getString("field"));
	        		if(fieldCrit.has("logical_operator")) {
	            		modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
	            	}
	        		modifiedCrit.put("condition",condition);
	        		// For example, is on a 15:30 timestamp becomes between that day's 00:00:00.000
	        		// and 23:59:59.999 in the user's zone. Greater-than is moved past the end of
	        		// the day and greater-or-equal to its start. Less-or-equal becomes between 1
	        		// and the day end, and less-than becomes between 1 and the day start.
	        		if(Arrays.asList(Conditions.IS.getKey(), Conditions.IS_NOT.getKey()).contains(condition)) {
	        			modifiedCrit.put("condition", Conditions.IS.getKey().equals(condition) ? Conditions.BETWEEN.getKey() : Conditions.NOT_BETWEEN.getKey());
	        			modifiedCrit.put("values", new JSONArray().put(startTime.toString()).put(endTime.toString()));
	        		}
	            	else if(Conditions.GT.getKey().equals(condition)) {
	            		modifiedCrit.put("value", endTime);
	            	}
	        		else if(Conditions.GTE.getKey().equals(condition)) {
	        			modifiedCrit.put("value", startTime);
	            	}
	        		else if(Conditions.LTE.getKey().equals(condition)) {
	        			modifiedCrit.put("condition", Conditions.BETWEEN.getKey());
	        			modifiedCrit.put("values", new JSONArray().put("1").put(endTime.toString()));
	            	}
	        		else if(Conditions.LT.getKey().equals(condition)) {
	        			modifiedCrit.put("condition", Conditions.BETWEEN.getKey());
	        			modifiedCrit.put("values", new JSONArray().put("1").put(startTime.toString()));
	            	}
					toRet = modifiedCrit;
        		}
	        	else if(dateInMillis == null && dateFieldEmptyValuesMap.containsKey(field.getName())) {
	        		JSONObject modifiedCrit = new JSONObject();
			        modifiedCrit.put("field",fieldCrit.getString("field"));
			    	if(fieldCrit.has("logical_operator")) {
			    		modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
			    	}
			    	modifiedCrit.put("condition",condition);
			    	modifiedCrit.put("value",dateFieldEmptyValuesMap.get(field.getName()));
					toRet = modifiedCrit;
	        	}
	        	else if(dateInMillis == null && field.isDynamicField() && Arrays.asList(Conditions.IS.getKey(), Conditions.IS_NOT.getKey()).contains(condition)) {
	        		JSONObject modifiedCrit = new JSONObject();
	        		modifiedCrit.put("field",fieldCrit.getString("field"));
	        		if(fieldCrit.has("logical_operator")) {
	            		modifiedCrit.put("logical_operator", fieldCrit.getString("logical_operator"));
	            	}
	        		modifiedCrit.put("condition",Conditions.IS.getKey().equalsIgnoreCase(condition) ? Conditions.IN.getKey() : Conditions.NOTIN.getKey());
	        		modifiedCrit.put("values",new JSONArray().put("0").put(JSONObject.NULL));
					toRet = modifiedCrit;
	        	}
	        	else {
					toRet = new JSONObject(fieldCrit.toMap());
				}
			}
			else {
				toRet = new JSONObject(fieldCrit.toMap());
			}
			// Children are rewritten recursively with the same maps, and they replace the copied
			// children array.
			if(fieldCrit.has("children") && fieldCrit.optJSONArray("children") != null)
			{
				JSONArray childCrit= fieldCrit.getJSONArray("children");
				int childCritLen =childCrit.length();
				JSONArray childrenToRet = new JSONArray();
				for(int i=0;i<childCritLen; i++) {
					childrenToRet.put(modifyDateFieldCriteria(childCrit.getJSONObject(i),entity,dateFieldEmptyValuesMap,timeDiffTypeFields));
				}
				toRet.put("children",childrenToRet);
			}
			return toRet;
		}
		catch(Exception e) {
			return fieldCrit;
		}
	}

	/**
	 * Uses a calendar personalized for the user, so the zeroed fields give midnight in that user's
	 * time zone and not the server's.
	 */
	private static Long getDayStartTime(Long dateInMillis, Long userId) {
		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
	}

	/**
	 * Gives the last millisecond of the same day, so a between range built from the start and end
	 * times covers the whole day.
	 */
	private static Long getDayEndTime(Long dateInMillis, Long userId) {
		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
		cal.setTimeInMillis(dateInMillis);
		cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTimeInMillis();
	}

	/**
	 * Shorthand that checks permission to add a private filter.
	 */
	public boolean isAllowedToAddFilter(Long userId, String entity) {
		return isAllowedToAddFilter(userId, entity, PRIVATE);
	}

	/**
	 * Finds the first entry whose helpdesk_id equals the helpdesk of the current thread, and gives
	 * -1 for a null or empty array or when no entry matches.
	 */
	public int getUpdateInfoIndexForPortal(JSONArray updateInfoArray) {
		int index = -1;
		if(updateInfoArray == null || updateInfoArray.isEmpty()){
			return index;
		}
		long helpdesk = MDHThreadLocal.getHelpdesk();
		int length = updateInfoArray.length();
		for(int i =0; i < length; i++){
			if(updateInfoArray.getJSONObject(i).getLong("helpdesk_id") == helpdesk){
				index = i;
				return index;
			}
		}
		return index;
	}
	
	public boolean isActiveDefaultFilterInPortal(JSONArray defaultFilterStatus) {
		int index = CustomFilterUtil.getInstance().getUpdateInfoIndexForPortal(defaultFilterStatus);
		// A filter counts as active when the current portal has no entry, or when its entry has
		// inactive set to false.
		return index == -1 || !defaultFilterStatus.getJSONObject(index).getBoolean("inactive");
	}

	/**
	 * This method modifies the custom view configuration obtained from metadata based on the specified roles and module.
	 *
	 * @param apiRequest the API request containing role information.
	 * @param metadataJson the JSON object containing metadata.
	 */
	public void modifyCustomViewConfigurationsForModule(APIRequest apiRequest, JSONObject metadataJson) {
		String module = apiRequest.entity.getName();
		// The module implementation changes the metadata only when the custom views feature is
		// enabled for the module; otherwise the metadata is left as it is.
		if (isCustomViewFeatureEnabled(module)) {
			CustomFilterModuleInterface moduleInstance = getModuleInstance(module);
			moduleInstance.modifyCustomViewConfBasedOnRole(apiRequest, metadataJson);
		}
	}
}
