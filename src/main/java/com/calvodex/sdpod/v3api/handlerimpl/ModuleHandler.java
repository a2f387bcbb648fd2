/*
 * Serves API requests for module definitions and narrows what they may return. Query hooks add
 * category, customizable and field-ownership criteria to select queries. The "fields"
 * allowed-value lookup applies the same kind of narrowing. Convenience operations build form,
 * new-form, module-list, feature-config and UDF-metric responses; any other request falls through
 * to CachedEntityHandler. History hooks rewrite diff rows and operation labels for comment,
 * entity_feature and entity_operation records. getCategoryName returns null here, and every
 * category-dependent branch keys off it, so an overriding subclass changes scoping and form
 * resolution together.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.ConfigField;
import com.calvodex.servicedesk.utils.ConfigurationMetaUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleHandler extends CachedEntityHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ModuleHandler.class.getName());
	
	/**
	 * Roles checked by isFeatureAllowed; holding any one of them is enough. The set is filled once
	 * by the static block below and shared by all instances and subclasses.
	 */
	protected static final Set<String> ADMIN_ROLE_SET = new HashSet<>();

	static {

		ADMIN_ROLE_SET.add("SDAdmin");
		ADMIN_ROLE_SET.add("SDOrgAdmin");
		ADMIN_ROLE_SET.add("HelpdeskConfig");
		ADMIN_ROLE_SET.add("SDSiteAdmin");
		ADMIN_ROLE_SET.add("SDSpaceAdmin");
	}

	public ModuleHandler(Entity entity) {

		super(entity);
	}
	
	/**
	 * A null result skips category scoping in applyEntityScope and
	 * modifyCriteriaForReferEntityAllowedValues. It also sends the form operation to its
	 * parent-based branches. Subclasses return a category name to scope themselves.
	 */
	protected String getCategoryName()
	{
		return null;
	}
	
	@Override
	public void applyEntityScope(SelectQuery query)
	{
		// With a category, the query becomes CATEGORY_ID equal to that category's id, ANDed in
		// front of whatever criteria the query already had. With no category, the query is left as
		// it was.
		String categoryName=getCategoryName();
		if(categoryName!=null){

			Long catId=CustomModuleUtil.getCategoryId(categoryName);
			Criteria crit=query.getCriteria();
			Criteria scopeCrit=new Criteria(Column.getColumn("EntityDefinition","CATEGORY_ID"),catId,QueryConstants.EQUAL);
			query.setCriteria(scopeCrit.and(crit));
		}
	}
	
	public boolean isSubReqErrorMsgNeeded()
	{
		return true;
	}
	
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception
	{
		
		// The superclass criteria are the starting point. Extra narrowing is added only when the
		// referring field is "fields"; every other field gets the superclass result unchanged.
		Criteria crit=super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins,apiRequest);
		
		
		if(referringField.getName().equals("fields")){
			
			Long catId=null;
			String catName=getCategoryName();
			// Limits candidate fields to ColumnAliases rows of this handler's category. With no
			// category name, catId stays null and this filter is skipped.
			if(catName!=null)
			{
				catId=CustomModuleUtil.getCategoryId(catName);
				Criteria catCrit=new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"),catId,QueryConstants.EQUAL);
				crit=SDPAPIUtil.mergeCriteria(crit, catCrit);
				
			}
			
			
			
			// Only an explicit FALSE triggers the ownership filter below. A null or TRUE config
			// value leaves fields shared across entities.
			Boolean isFieldSharable=(Boolean)AdditionalFieldUtil.getConfig(catName, "field_shareable");
			String[] base={"COLUMNALIASESID"};
			String[] derived={"FIELD_ID"};
			
			if(Boolean.FALSE.equals(isFieldSharable))
			{
				// The join is added only when the caller supplied a join list. The ENTITY_ID
				// criteria below refers to EntityFieldMapping either way.
				if(joins!=null)
				{
					Join entityfieldMappingJoin=new Join("ColumnAliases","EntityFieldMapping",base,derived,1);
					joins.add(entityfieldMappingJoin);
				}

				
				// Allowed fields are those mapped to this module or to any of its parents. For
				// example, module 12 with parents 3 and 1 yields ENTITY_ID IN (12, 3, 1). A Set
				// drops repeats.
				Set<Long> ids = new HashSet<>(); 

				ids.add(id);
				ids.addAll(SDModuleUtil.getAllParentDetails(id).stream().map(x -> x.getId()).collect(Collectors.toList()));
				
				Criteria entityCriteria=new Criteria(Column.getColumn("EntityFieldMapping","ENTITY_ID"),ids.toArray(), QueryConstants.IN);
				crit=SDPAPIUtil.mergeCriteria(crit,entityCriteria);


			}

			
			// The form customizer may only pick ColumnAliases rows flagged as form fields.
			if("form_customizer".equals(apiRequest.inputData.getContextParam()))
			{
				Criteria formFieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "FORM_FIELD"), true, QueryConstants.EQUAL); 
				crit = SDPAPIUtil.mergeCriteria(crit, formFieldCriteria);
			}
			
			
			//for lookup fields in udf
			
			Field identifierField = EntityFields.getIdentifierField(referEnt);
			Field nameField = EntityFields.getFieldByName(referEnt, "name");
			
			// JSONObject.NULL.equals is true for both the NULL sentinel and a Java null. So a
			// missing or null value skips the lookup-field narrowing entirely.
			JSONArray inputUdfArray = (JSONArray)referEntData;
			
			if(!JSONObject.NULL.equals(inputUdfArray))
			{
				int len = inputUdfArray.length();
				
				List<Long> idList = new ArrayList<>(); 
				List<String> nameList = new ArrayList<>();
				
				// An element's id wins over its name. Elements with neither are ignored. For
				// example, [{id:5},{name:"Cost"}] gives idList [5] and nameList ["Cost"].
				for(int i=0; i<len; i++)
				{
					EntityBeanObject udfBean = (EntityBeanObject) inputUdfArray.getJSONObject(i);
					Long thisEntityId = udfBean.getId();
					
					if(thisEntityId!=null)
					{
						idList.add(thisEntityId);
					}
					else if(!udfBean.isNull(nameField)) //if id is not available then the name field is used
					{
						nameList.add(udfBean.getString(nameField.getName()));
					}
				}
				
				Criteria crit1 = null;
				
				if(!idList.isEmpty())
				{
					crit1 = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), idList.toArray(), QueryConstants.IN);
				}
				
				if(!nameList.isEmpty())
				{
					// The name criteria is merged into the id criteria with the third argument
					// false. crit1 may still be null here when no ids were given.
					crit1	= SDPAPIUtil.mergeCriteria(crit1, new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), nameList.toArray(), QueryConstants.IN), false);
				}
				
				crit = SDPAPIUtil.mergeCriteria(crit, crit1); //for multi lookup fields

			}
			
			
			
			// Gathers the field ids already placed on the parent modules' default layouts. With no
			// id, a list stored earlier in the request's transient values under
			// "parent_layout_fields" is used instead.
			List<Long> ids = new ArrayList<>();

			
			// SDModuleUtil.getEntityName resolves the module id to an entity name. The cast
			// requires that entity to be a DynamicEntity.
			if(id != null)
			{
				String entityName = SDModuleUtil.getEntityName(id); 
				
				DynamicEntity dynamicEntity = (DynamicEntity) Entity.getByName(entityName);
				
				JSONArray layouts=getParentLayouts(dynamicEntity);
				
				int len =layouts.length();
				
				for(int i=0;i<len;i++)
				{
					ids.addAll(Layout.parse(layouts.getJSONObject(i)).getFields().stream().map(field -> field.getId()).collect(Collectors.toList()));
				}
			}
			else if(apiRequest.getTransientValue("parent_layout_fields") != null)
			{
				ids = (List<Long>)apiRequest.getTransientValue("parent_layout_fields");
			}
			
			// exclude fields already present in the parent layouts
			if(!ids.isEmpty())
			{
				// Fields already on a parent layout are excluded with NOT_IN, so the same field is
				// not offered twice.
				Criteria crit1 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids.toArray(), QueryConstants.NOT_IN);
				crit =SDPAPIUtil.mergeCriteria(crit, crit1);
			}
			
			
			

		}
		return crit;
	}
	
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{

		// Handles the "form" convenience operation: it resolves a target entity name, then returns
		// its meta info, layouts, allowed values, sub-entities and features.
		if("form".equals(apiRequest.convenienceOperationName))
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(
					"form", false);
			
			JSONObject inputJSON=apiRequest.inputData.getInputJSON();
			// Only the nested "form" object is read. optJSONObject yields null when the key is
			// absent or is not an object.
			inputJSON = inputJSON!=null?inputJSON.optJSONObject("form"):null;
			String categoryName=getCategoryName();
			
			String entityName;
			// The entity name is resolved in this order. First, an explicit entityId. Second, none
			// for the custom_module category. Third, the "parent" given in the input, when there
			// is no category. Last, the record found by a rule matching parent equal to null.
			if(apiRequest.entityId!=null)
			{
				entityName=SDModuleUtil.getEntityName(apiRequest.entityId);
			}
			else if("custom_module".equals(categoryName))	
			{
				entityName=null;
			}
			else if(categoryName==null && !JSONObject.NULL.equals(inputJSON))
			{
				EntityBeanObject bean=entity.getBeanObject(inputJSON.getJSONObject("parent"));
				
				// Validates the supplied parent against this entity's allowed values for "parent"
				// and returns its id. That id is then mapped back to an entity name.
				Long parentId = checkAllowedValueAndGetID(entity, entity.getFieldByName("parent"), null, bean, null);
				entityName=SDModuleUtil.getEntityName(parentId);
			}
			else
			{
				JSONObject crit=RuleParser.getCriteriaObject("parent", null, QueryConstants.EQUAL);
				Rule rule=new Rule.Builder().withExpression( RuleParser.fromJSONObject(crit)).build();
				EntityBeanObject parentBean=searchAndGet(rule);
				entityName=(parentBean!=null?parentBean.getString("name"):null);
			}
			
			
			
			
			

			
		
			JSONObject returnJson = new JSONObject();

			if(entityName != null)
			{
				
				
				
				Entity dynamicEntity=Entity.getByName(entityName); 
				
				JSONObject allowedValues = new JSONObject();

				// The dynamic entity is cast to SDModule to read its meta info. An
				// "allowed_values" section inside that meta info is copied out and then removed,
				// so it appears only once, under its own key.
				JSONObject metaInfoForDynamicEntities = CustomModuleUtil.getMetaInfoForDynamicEntities((SDModule) dynamicEntity);
				if(!metaInfoForDynamicEntities.isNull("allowed_values"))
				{
					Iterator<String> allowedValuesKeys = metaInfoForDynamicEntities.getJSONObject("allowed_values").keys();
					JSONObject allowedValuesObj = metaInfoForDynamicEntities.getJSONObject("allowed_values");
					while(allowedValuesKeys.hasNext())
					{
						if(allowedValues == null)
							allowedValues = new JSONObject();

						String key = allowedValuesKeys.next();

						allowedValues.put(key,allowedValuesObj.get(key));
					}
					//Removing Allowed values from default metainfo
					metaInfoForDynamicEntities.remove("allowed_values");
		
					

				}
				
				returnJson.put("meta_info", metaInfoForDynamicEntities);

				
				// Layouts are added only for dynamic entities. For other entities the response
				// simply lacks those two keys.
				if(dynamicEntity.isDynamicEntity())
				{
					returnJson.put("default_layout", getDefaultLayout((DynamicEntity)dynamicEntity));
					returnJson.put("parent_layouts", getParentLayouts((DynamicEntity)dynamicEntity));
				}
				
				
				returnJson.put("allowed_values", allowedValues);
												
				
				//Getting sub modules
				
				Long entityId=((SDModule)dynamicEntity).getId();
				// Sub-entities and features are listed only when the module has an id.
				if(entityId != null) {
					returnJson.put("sub_entities", getSubEntitiesList(entityId));
					returnJson.put("features", getFeaturesList(entityId));
				}
				
				
			}
			else
			{	
				// Without a resolved entity, empty values keep the same keys as the populated
				// response. sub_entities and features are not added here.
				returnJson.put("meta_info", new JSONObject());
				returnJson.put("default_layout", new JSONObject());
				returnJson.put("parent_layouts", new JSONArray());
				returnJson.put("allowed_values", new JSONObject());
			}
			
			er.setData(returnJson);

			EntityMessages em = new EntityMessages();
			er.addMessages(em);
			return new APIResult(er);
		}
		else if("new_form".equals(apiRequest.convenienceOperationName) || "_new_form".equals(apiRequest.convenienceOperationName))
		{
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(
					"new_form", false);
			
			JSONObject inputJSON=apiRequest.inputData.getInputJSON();
			inputJSON = inputJSON!=null?inputJSON.optJSONObject("new_form"):null;
			
			String entityName = null;
			if(apiRequest.entityId!=null)
			{
				entityName=SDModuleUtil.getEntityName(apiRequest.entityId);
			}
			else if(!JSONObject.NULL.equals(inputJSON))
			{
				EntityBeanObject bean=entity.getBeanObject(inputJSON.getJSONObject("parent"));
				
				Long parentId = checkAllowedValueAndGetID(entity, entity.getFieldByName("parent"), null, bean, null);
				entityName=SDModuleUtil.getEntityName(parentId);
			}
			else
			{
				JSONObject crit=RuleParser.getCriteriaObject("parent", null, QueryConstants.EQUAL);
				Rule rule=new Rule.Builder().withExpression( RuleParser.fromJSONObject(crit)).build();
				EntityBeanObject parentBean=searchAndGet(rule);
				entityName=(parentBean!=null?parentBean.getString("name"):null);
			}
			
			// The empty response is used only when both the name and the request id are absent.
			if(entityName == null && apiRequest.entityId == null)
			{
				// Empty placeholders keep the response shape when no entity is resolved.
				JSONObject emptyJson = new JSONObject();
				emptyJson.put("name", "");
				emptyJson.put("meta_info", new JSONObject());
				emptyJson.put("default_layout", new JSONObject());
				emptyJson.put("parent_layouts", new JSONArray());
				emptyJson.put("allowed_values", new JSONObject());
				er.setData(emptyJson);
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
			
			DynamicEntity dynamicEntity=(DynamicEntity) Entity.getByName(entityName);
			
			// Meta info is fetched through the entity's own "metainfo" operation in
			// form-customizer context. The parent operation name goes in as a transient value, so
			// that operation can tell it was called from here.
			JSONObject inputData = new JSONObject().put("for", "form_customizer");
			
			HashMap transientMap = new HashMap();
			transientMap.put("parent_convenience_operation_name", apiRequest.convenienceOperationName);
			
			APIRequest req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, inputData, null, "metainfo", (HashMap)null, true, false, false, false, transientMap, false);
			
			// Only the "fields" part of the returned metainfo is kept. The chained getJSONObject
			// calls throw if either key is missing.
			JSONObject metaInfo = req.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
			
			req = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, null, null, "allowed_values_for_fields", (HashMap)null, true, false, false, false, null, false);
			
			JSONObject allowedValues = req.result.er.getResultJSON(EntityOperation.GET).optJSONObject("allowed_values");

			
			JSONObject returnJson = new JSONObject();
			
			returnJson.put("name", "");
			returnJson.put("meta_info", metaInfo);
			returnJson.put("default_layout", getDefaultLayout((DynamicEntity)dynamicEntity));
			returnJson.put("parent_layouts", getParentLayouts((DynamicEntity)dynamicEntity));
			returnJson.put("allowed_values", allowedValues);
			
			JSONObject moduleObj = null;
			
			// Existing module details are attached only for an id-based request whose GET finishes
			// with SUCCESS. On any other status the key is just left out.
			if(apiRequest.entityId != null)
			{
				APIRequest getRequest = SDPAPIUtil.invokeGetAPI(entity.getName(), apiRequest.entityId, (HashSet)null, apiRequest.userId, false, false, true, null);
				if(getRequest.er.getFinalStatus() == MessageType.SUCCESS)
				{
					moduleObj = getRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entity.getName());
					returnJson.put("module_details", moduleObj);

				}
			}
			
			er.setData(returnJson);

			EntityMessages em = new EntityMessages();
			er.addMessages(em);
			return new APIResult(er);
		}
		else if("get_all_modules".equals(apiRequest.convenienceOperationName))
		{
			return getDynamicModuleDetails(apiRequest);
		}
		else if("get_feature_config".equals(apiRequest.convenienceOperationName))
		{
			// Authorization is computed first but only enforced at the combined check below.
			// Because of this, a request with no input still fails with 4012 rather than 4002.
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			boolean isAuthorized = isAuthorized(authInfo, null, null, apiRequest);
	
			SDModule sdModule = SDModuleUtil.getModuleDetails(apiRequest.entityId);
			
			// Input must look like {"get_feature_config": {"name": ...}}. A missing wrapper object
			// raises 4012 naming the "name" field.
			if(apiRequest.inputData.getInputJSON() == null || apiRequest.inputData.getInputJSON().optJSONObject(apiRequest.convenienceOperationName) == null) {
				LOGGER.log(Level.INFO, ":::::: Feature name was not provided :::::::"); 
				throw new SDPAPIException(4012, "name");
			}
			JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.convenienceOperationName);
			String feature = inputJson.getString("name");
			
			// All four checks must pass, evaluated left to right with short-circuiting. These are:
			// the caller is authorized, the module has the feature enabled, the feature is allowed
			// for the user, and its product flag is on. Otherwise the result is 4002.
			if(!isAuthorized || !sdModule.isFeatureEnabled(feature) || !isFeatureAllowed(sdModule, sdModule.getFeatureMap().get(feature)) || !isCMFeatureFlagEnabled(feature)) {
				throw new SDPAPIException(4002);
			}
			
			EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
			// The response data is the stored JSON of the module's own mapping for the requested
			// feature.
			entityOrRelationshipResponse.setData(sdModule.getFeatureMap().get(feature).getFeatureJSON());
			return new APIResult(entityOrRelationshipResponse);
		}
		else if(EntityOperation.GET.equals(apiRequest.operation) && "udf_metrics".equals(apiRequest.convenienceOperationName) && apiRequest.entityId != null) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("udf_metrics", false);
			JSONObject returnJson = new JSONObject();
			AdditionalFieldUtil.getUDFTypeWiseCount(apiRequest.inputData.getInputJSON(),returnJson);
			er.setData(returnJson);
			er.addMessages(new EntityMessages());
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}

	
	/**
	 * The module and feature arguments are not used here. The result depends only on whether the
	 * current user holds any role in ADMIN_ROLE_SET. A failure while checking roles is logged and
	 * surfaced as 4004. Subclasses may override this to use the arguments.
	 */
	protected boolean isFeatureAllowed(SDModule sdModule, SDFeature sdFeature) throws SDPAPIException {
		
		try 
		{
			for (String role : ADMIN_ROLE_SET) 
			{
				if(ServiceDeskUtil.getInstance().isUserContainsRole(role))
				{
					return true;
				}
			}
				
			
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.SEVERE, "Unable to check user roles", exception);
	
			throw new SDPAPIException(4004);
		}
		return false;
	}

	

	/**
	 * Builds the "modules" list for get_all_modules. Each module is filtered by the user's
	 * authorisation and an optional category, sorted by display name, and serialized with its
	 * status, category and permitted features. Errors other than SDPAPIException become 4004.
	 */
	private APIResult getDynamicModuleDetails(APIRequest apiRequest) throws SDPAPIException {
		try
		{
	        Long userId = apiRequest.userId;
	        AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			apiRequest.authInfo = authInfo;
			// The "headers" context asks for a lighter listing, where every module's features
			// object stays empty.
			boolean forHeaders = "headers".equals(apiRequest.inputData.getContextParam())  ? true : false;
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("modules", false);
			Predicate<SDModule> sdModulePredicate = SDModuleUtil.getAuthorisationFilter(userId,apiRequest);
			if (apiRequest.inputData.getInputJSON() != null && !apiRequest.inputData.getInputJSON().isNull("category")) //filter by the requested category
			{
				JSONObject inputData =  apiRequest.inputData.getInputJSON();

				JSONObject jsonObject = (JSONObject) inputData.getJSONObject("category");

				// The requested category is validated as an allowed value of the module entity's
				// "category" field. The predicate is then narrowed to modules in that category.
				EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject);
				Long categoryId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("module"), Entity.getByName("module").getFieldByName("category"), null, entityBeanObject, null);
				sdModulePredicate = sdModulePredicate.and(m -> categoryId.equals(m.getCategoryId()));
			}
			// Sorting a copy leaves the list returned by SDModuleUtil in its original order.
			List<SDModule> modules = new ArrayList<SDModule>(SDModuleUtil.getAllModuleListByPredicate(sdModulePredicate));
			JSONObject[] moduleArray = new JSONObject[modules.size()];
			int size =0;
			
			// The comparison ignores case, so "assets" sorts before "Changes".
			Collections.sort(modules, (o1, o2) -> o1.getDisplayValue().compareToIgnoreCase(o2.getDisplayValue()));
           
            for(SDModule sdModule : modules) {
            	JSONObject sdModuleJson = new JSONObject();
		   	sdModuleJson.put("id", sdModule.getId());
		   	sdModuleJson.put("name", sdModule.getName());
		   	sdModuleJson.put("api_plural_name", sdModule.getApiPluralName());
		   	sdModuleJson.put("display_name", sdModule.getDisplayValue());
		   	sdModuleJson.put("display_plural_name", sdModule.getDisplayPluralName());
		   	sdModuleJson.put("entity_type", sdModule.getModuleEntityType());
		   	sdModuleJson.put("is_default", sdModule.isDefault());
		   	sdModuleJson.put("description", sdModule.getDescription());
		   	// An icon is sent only when one is set. It carries a cache content URL built from the
		   	// "modules" key, the module id and the icon id.
		   	if(sdModule.getIcon() != null) {
                String iconURL = InlineImageUtil.getInstance().getCacheContentURL("modules", sdModule.getId(), sdModule.getIcon());
                sdModuleJson.put("icon", new JSONObject().put("content-url", iconURL).put("id", sdModule.getIcon()));
            }
		   	
		   	JSONObject statusJson = new JSONObject();
		   	statusJson.put("id", sdModule.getStatusId());
		   	statusJson.put("internal_name", CustomModuleUtil.getStatusName(sdModule.getStatusId()));
           	sdModuleJson.put("status", statusJson);
           	
           	JSONObject categoryJson = new JSONObject();
		   	categoryJson.put("id", sdModule.getCategoryId());
		   	categoryJson.put("name", sdModule.getCategoryName());
           	sdModuleJson.put("category", categoryJson);
        
           	sdModuleJson.put("primary_field", sdModule.getPrimaryField());

           	String status = CustomModuleUtil.getStatusName(sdModule.getStatusId());

           	JSONObject featuresJson = new JSONObject(); 
           	// Suspended and retired modules always get an empty features object, as do header
           	// listings.
           	if(!forHeaders && !"suspended".equals(status) && !"retired".equals(status)) // suspended and retired modules will not have any features
           	{
               for(SDFeature sdFeature : sdModule.getFeatureMap().values()) {
               	// A feature is listed only if the user may see it and its product-level flag is
               	// on.
               	if(!isFeatureAllowed(sdModule, sdFeature) || !isCMFeatureFlagEnabled(sdFeature.getName())) {
               		continue;
               	}
		        JSONObject featureJson = new JSONObject();
		        featureJson.put("id", sdFeature.getMappingId());
		        featureJson.put("display_name", sdFeature.getDisplayName());
		        featuresJson.put(sdFeature.getName(), featureJson);
		    }
		   }
		   sdModuleJson.put("features" ,featuresJson);
			moduleArray[size++] = sdModuleJson;
            }
            // size counts the filled slots. Each module fills exactly one, so the trimmed copy
            // holds every module in sorted order.
            JSONObject[] moduleArray1 = new JSONObject[size];
            System.arraycopy(moduleArray, 0, moduleArray1, 0, size);
			er.setData(moduleArray1);
			EntityMessages em = new EntityMessages();
			er.addMessages(em);
			return new APIResult(er);
		}
			catch(SDPAPIException e) {
			throw e;
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, ":::::::::::::: Error while fetching module config ::::::::::::::::", e);
			throw new SDPAPIException(4004);
			
		}
	}
	
	protected JSONObject getDefaultLayout(DynamicEntity dynamicEntity) throws Exception
	{
		// A sub-module id, when present, takes precedence over the module id. The same rule is
		// used in getParentLayouts.
		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();
		
		
		return SDModuleUtil.getDefaultLayout(entity, moduleId);
	}
	
	/**
	 * Returns the default layout of each parent module, in the order getParentModules gives them.
	 * Each layout is tagged with partial data for that parent under "entity". Parents without a
	 * default layout are skipped, so the array can be shorter than the parent list.
	 */
	protected JSONArray getParentLayouts(DynamicEntity dynamicEntity) throws Exception
	{
		JSONArray parentLayouts = new JSONArray();
		
		Long moduleId = dynamicEntity.getSubModuleId() != null ? dynamicEntity.getSubModuleId() : dynamicEntity.getModuleId();

		
		ArrayList<Long> parentModules = SDModuleUtil.getParentModules(moduleId);
		
		int size=parentModules.size(); 

		for(int i=0; i<size; i++)
		{
			JSONObject parentLayout = SDModuleUtil.getDefaultLayout(entity, parentModules.get(i));

			if(parentLayout != null)
			{
				parentLayout.put("entity", SDPAPIUtil.getRefEntityPartialData(entity, parentModules.get(i)));
				parentLayouts.put(parentLayout);
			}

		}
		
	
		return parentLayouts;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		
		// Only the "module" entity is restricted here, to definitions that are customizable and
		// loaded from the database. This override applies no scoping rules to other entity names.
		if(entity.getName().equals("module"))
		{
			Criteria crit = new Criteria(Column.getColumn("EntityDefinition", "IS_CUSTOMIZABLE"), true, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("EntityDefinition", "LOAD_FROM_DB"), true, QueryConstants.EQUAL));
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), crit));
		}
	}

	/**
	 * Lists the sub-entities to show under a module; a null id gives an empty array. A sub-form
	 * parent gets none. A SUB_ENTITY parent gets only sub-form children. A CONFIGURATION parent
	 * gets only the attachment sub-form. Any other parent gets every candidate except media,
	 * task_dependency and scheduled_timer.
	 */
	protected JSONArray getSubEntitiesList(Long parentEntityId) {
		if(parentEntityId==null) {
			return new JSONArray();
		}
		SDModule moduleDetail = SDModuleUtil.getModuleDetails(parentEntityId);
		String entityName = moduleDetail.getName();
		
		if(moduleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
			return new JSONArray(); // no sub-entities are required for user defined sub-forms/line-items
		}
		
		// Candidates come from the categories of all sub-entity and sub-form modules, plus the
		// category of the parent module itself.
		List<SDModule> subEntities = SDModuleUtil.getSubEntities(getSubEntitiesCategoryIds(moduleDetail));
		JSONArray subEntitiesArray = new JSONArray();
		for (SDModule sdModule : subEntities) {
			if(sdModule.getName().equals("media") || sdModule.getName().equals("task_dependency") || sdModule.getName().equals("scheduled_timer")) {
				continue; // media, task_dependency and scheduled_timer are not exposed as sub-entities
			}
			if(entityName != null && moduleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY) {
				if(sdModule.getCustomEntityType()==CustomModuleConstants.CustomEntityType.SUB_FORM ) {
						setTypeAndSectionId(sdModule, subEntitiesArray, parentEntityId);
						continue;
				}
				continue; //for our custom entities we need to show only line items.
			} else if(entityName != null && moduleDetail.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION) {
				if(sdModule.getCustomEntityType()==CustomModuleConstants.CustomEntityType.SUB_FORM && sdModule.getName().equals("attachment")) {
					setTypeAndSectionId(sdModule, subEntitiesArray, parentEntityId);
				}
				continue; 
			}
			setTypeAndSectionId(sdModule, subEntitiesArray, parentEntityId);

		}
		return subEntitiesArray;
	}

	
	
	/**
	 * Appends the JSON for one sub-entity. The attachment sub-form also gets its SectionConfig
	 * section id. SUB_ENTITY modules get configuration meta and a removable flag. Any other module
	 * is appended as its plain detail JSON.
	 */
	private void setTypeAndSectionId(SDModule sdModule, JSONArray subEntitiesArray, Long parentEntityId) {
		if (sdModule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM && sdModule.getName().equals("attachment")){
			Long entityId = sdModule.getId();
			// The section id is cached under one global key. A cache hit is reused whatever
			// attachment id is passed. On a miss, the value is cached with SectionConfig as its
			// dependency table.
			Long sectionId = (Long) CacheUtil.getFromCache("ATTACHMENT_SECTION_ID");
			if(sectionId==null)
			{
				Criteria criteria = new Criteria(new Column("SectionConfig", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
				try {
					// If the lookup throws, the trace is printed and sectionId stays null. In that
					// case the attachment entry is not appended at all.
					sectionId = DataAccessUtil.getInstance().get("SectionConfig", criteria).getFirstRow("SectionConfig").getLong("SECTION_ID");
					CacheUtil.addToCache("ATTACHMENT_SECTION_ID",sectionId,Arrays.asList("SectionConfig"));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(sectionId != null) {
				subEntitiesArray.put(sdModule.getModuleDetailAsJSON().put("section_id", sectionId));
			}
			}
		else { 
			try {		
				if(sdModule.getCustomEntityType()==CustomModuleConstants.CustomEntityType.SUB_ENTITY) {
					JSONObject entityJSON = sdModule.getModuleDetailAsJSON();
					boolean is_removable = true;
					// cm_notification gets a max_limit from global config, defaulting to "1000",
					// and is marked not removable. A value that Long.valueOf cannot parse throws,
					// and the catch below then drops this entry.
					if(sdModule.getName().equals("cm_notification")) {
						Long max_records_limit = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("cm_notification_max_records_limit","Notification", "1000"));
						entityJSON.put("max_limit",max_records_limit);
						is_removable = false;
					}
					// configuration_metainfo may be null when getSubEntityConfigurationMeta finds
					// nothing to describe.
					JSONObject configMeta = getSubEntityConfigurationMeta(sdModule.getId(), parentEntityId);
					subEntitiesArray.put(entityJSON.put("configuration_metainfo", configMeta).put("is_removable", is_removable));
				}
				else {	
				subEntitiesArray.put(sdModule.getModuleDetailAsJSON());
				}
		} catch (Exception e) {
				LOGGER.info("Exception in getting metainfo");
				e.printStackTrace();
			}

		}
	}

	/**
	 * Category ids may repeat, because several modules can share a category. The moduleDetail
	 * category is appended by adding the module to the list SDModuleUtil returned.
	 */
	protected List<Long> getSubEntitiesCategoryIds(SDModule moduleDetail)
	{
		List<Long> categoryIds = new ArrayList<>();
	
		Predicate<SDModule> predicate = modules -> modules.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY || modules.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM;
		List<SDModule> allModuleListByPredicate = SDModuleUtil.getAllModuleListByPredicate(predicate);
		allModuleListByPredicate.add(moduleDetail);
		for(SDModule m: allModuleListByPredicate) {
			categoryIds.add(m.getCategoryId());
		}
		return categoryIds;
	}
	
	
	/**
	 * Returns null for custom modules and for sub-entities with no config fields. Otherwise it
	 * builds configuration meta for those fields relative to the parent entity.
	 */
	private JSONObject getSubEntityConfigurationMeta(Long entityId, Long parentEntityId) throws Exception
	{
		SDModule subEntity = SDModuleUtil.getModuleDetails(entityId);

		if(subEntity.isCustomModule()) return null;
		
		List<ConfigField> fieldConfigList = new ArrayList<>(ConfigurationMetaUtil.getSubEntityConfigFieldMap(entityId).values());
		if (fieldConfigList.isEmpty())
			return null;

		return ConfigurationMetaUtil.getConfigurationMetaInfo(fieldConfigList , parentEntityId);
	}
	
	
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
	
		// For comments, one diff row is written per field diff, always labelled "comments". The
		// superclass is not called for this entity. A null or empty diff list writes nothing.
		if("comment".equals(entityObj.getName()) && historyDiffValues!=null) {
		
		if(!historyDiffValues.isEmpty())
		{
			for(FieldDiff fieldDiff :historyDiffValues )
			{
				Row diffRow = new Row(hisDiff);
				Object oldVal =  fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();
					diffRow.set(historyDiffColumns.get("old_value"), oldVal);
				diffRow.set(historyDiffColumns.get("new_value"), newVal);
				diffRow.set(historyDiffColumns.get("field"), "comments");
				diffRow.set((String) historyColumns.get("id"), historyRow.get(historyColumns.get("id")));

				newDO.addRow(diffRow);
			}
		}
	}
		else if("entity_feature".equals(entityObj.getName())) {
			// For entity_feature, the superclass rows are written first. Then, only on UPDATE, one
			// extra "features" row is added for each "configuration" diff.
			super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
			// The operation is read from the API request currently held by APIContext, not from
			// the method arguments.
			if(EntityOperation.UPDATE.equals(APIContext.getAPIRequest().operation))
			{
				for(FieldDiff fieldDiff :historyDiffValues )
				{
					if(fieldDiff.getFieldOrColName().equals("configuration"))
					{
						Row diffRow = new Row(hisDiff);
						Object newVal = fieldDiff.getNewValue();
							diffRow.set(historyDiffColumns.get("old_value"), null);
						// The new value recorded is the feature's name, taken from
						// getPrimaryFieldValue, not the raw configuration. The old value is left
						// null.
						diffRow.set(historyDiffColumns.get("new_value"), getPrimaryFieldValue(entityObj, newDO, historyDiffValues));
						diffRow.set(historyDiffColumns.get("field"), "features");
						diffRow.set((String) historyColumns.get("id"), historyRow.get(historyColumns.get("id")));

						newDO.addRow(diffRow);
					}
				}
			}
		}
		else if("entity_operation".equals(entityObj.getName())) {
			
			// For entity_operation, only diffs on "name" produce rows. Each row records the new
			// name with a null old value, and the superclass is not called.
			for(FieldDiff fieldDiff :historyDiffValues )
			{
				if(fieldDiff.getFieldOrColName().equals("name"))
				{
					Row diffRow = new Row(hisDiff);
					Object newVal = fieldDiff.getNewValue();
					diffRow.set(historyDiffColumns.get("old_value"), null);
					diffRow.set(historyDiffColumns.get("new_value"), fieldDiff.getNewValue());
					diffRow.set(historyDiffColumns.get("field"), "name");
					diffRow.set((String) historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
					newDO.addRow(diffRow);
				}
			}
		}
		else
		{
			super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		}
	}
	
	
	@Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue,boolean isEncrypted) throws Exception
	{
		// Configuration diffs are turned into null here instead of being transformed by the
		// superclass.
		if("configuration".equals(fieldOrColumnName))
		{
			return null;
		}
		
		return 	super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue,isEncrypted);
	}
	

	
	/**
	 * The feature name is upper-cased to find its enum constant; for example, "nonlogin" maps to
	 * NONLOGIN. Only NONLOGIN and LUCENE depend on product flags; every other feature is enabled.
	 * A name with no matching constant makes valueOf throw IllegalArgumentException.
	 */
	private boolean isCMFeatureFlagEnabled(String featureName) {
		SDFeatureEnum feature = SDFeatureEnum.valueOf(featureName.toUpperCase());
		
		if(SDFeatureEnum.NONLOGIN.equals(feature) && !FeatureConfigurator.IS_CM_NONLOGIN_ENABLED) {
			return false;
		}
		if(SDFeatureEnum.LUCENE.equals(feature) && !FeatureConfigurator.IS_CM_GLOBAL_SEARCH_ENABLED) {
			return false;
		}
		return true;
	}
	
	private JSONArray getFeaturesList(Long entityId) throws Exception{
		// Outside the ESM directory context, this lists every non-internal feature that supports
		// the module's custom entity type and passes the flag check. Otherwise the result is an
		// empty array.
		if(!MDHThreadLocal.isESMDirectory() && entityId != null) {
			SDModule module = SDModuleUtil.getModuleDetails(entityId);
			JSONArray featuresList = new JSONArray();
			for(SDFeatureEnum feature : SDFeatureEnum.values()) {
				if (feature.isInternal())
					continue;
				if(feature.getSupportedModules().contains(module.getCustomEntityType()) && isCMFeatureFlagEnabled(feature.name().toLowerCase())) {
					JSONObject jobj = new JSONObject();
					jobj.put("id", feature.getFeatureId());
					jobj.put("name", feature.name().toLowerCase());
					jobj.put("display_name", SDPAPIUtil.getI18NString(feature.getDisplayName()));
					jobj.put("description", SDPAPIUtil.getI18NString(feature.getDescription()));
					// Modules whose handler is a HierarchicalEntityHandler get the feature entry
					// without configuration_metainfo.
					if(!(module.getHandlerInstance() instanceof HierarchicalEntityHandler)) {//in case of hierarchical modules this metainfo should not be sent
						jobj.put("configuration_metainfo", ConfigurationMetaUtil.getConfigurationMetaInfo(new ArrayList<>(feature.getFeatureFieldMap().values()), entityId));
					}
					featuresList.put(jobj);
				}
			}
			return featuresList;
		}
		return new JSONArray();
	}
	
	@Override
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {

        // For entity_feature, the primary value is the feature name. It is found by reading the
        // feature id from the new row and looking it up in SDConfigurationUtil's feature name map.
        if(entityObj.getName().equals("entity_feature")) {
        		Field field = EntityFields.getFieldByName(entityObj, "feature");
        
                Row newRow = dataObject.getRow(field.getTableName());
                Long id = (Long) newRow.getLong(field.getColumnName());
                return (String) SDConfigurationUtil.getFeatureNameMap().get(id);
        }

        return super.getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
    }
	
	@Override
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)  
	{
		String entityName=entityObj.getName();
		String operationName=operation;
		
		// Comment operations are suffixed, so an operation "add" becomes "add_comment".
		// transformHistoryJson relies on exactly these suffixed names.
		if("comment".equals(entityName))
		{
			 operationName = operation + "_comment";
			return operationName;
		}
		return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
	}
		
		@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson,Row historyRowData) throws Exception
		{
			// For the three comment operations, the plain operation string is replaced by an
			// object holding the original name and a localized display name. The JSON is then
			// handed to the superclass.
			if((historyJson!=null )&&(historyJson.getString("operation") != null)){

				String operationDisplayName=historyJson.getString("operation");

				if(operationDisplayName.equals("add_comment") || operationDisplayName.equals("edit_comment") || operationDisplayName.equals("delete_comment"))
				{
					JSONObject operationJSON = new JSONObject();
					operationJSON.put("name", operationDisplayName);

					switch(operationDisplayName){

					case "add_comment" :
						operationDisplayName = SDPAPIUtil.getI18NString("sdp.admin.survey.history.comment.added");
						break;
						
					case "edit_comment" :
						operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentupdated0");
						break;
						
					case "delete_comment" :
						operationDisplayName = SDPAPIUtil.getI18NString("sdp.project.history.taskcommentdelete0");
						break;
	        	}
	        	operationJSON.put("display_name", operationDisplayName);
	        	historyJson.put("operation", operationJSON);
			}
		}
		return super.transformHistoryJson(historyJson, historyRowData);
	}
}
