/*
 * Decides whether users who are not logged in may reach a custom-module API call, and trims what
 * they get back to the fields and records the module's "nonlogin" feature allows.
 * CMAuthorizedForNonLogin is the gate: it checks helpdesk state, the module's feature
 * configuration, whether a single record falls inside the configured view filters, and, for plain
 * list calls, whether the caller's list_info uses only allowed fields. modifyCMListInfo and
 * modifyCMInstanceResponse work as a pair on list calls in the same thread. The first prepends the
 * configured filters to search_criteria and records counts in MDHThreadLocal under
 * "cm_non_login_values", and the second reads them back to restore the caller's criteria in the
 * result. Field allow-lists come from the feature's "non_login_fields" configuration through
 * getNonLoginFields.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class NonLoginAPIUtil {

    /**
     * Returns true only when the global nonlogin switch is on, the current helpdesk is neither
     * retired nor license-expired, and the module exists, is active, is not a draft and has the
     * "nonlogin" feature enabled; every other path yields false.
     */
    public static boolean isAllowedForNonLogin(Long entityId) throws Exception {
        Boolean isAuthorized = false;
        if(!FeatureConfigurator.IS_CM_NONLOGIN_ENABLED) {
            return false;
        }
        if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            SDModule module = SDModuleUtil.getModuleDetails(entityId);
            if(module != null && module.isActive() && !module.isDraft() && module.isFeatureEnabled("nonlogin")) {
                isAuthorized = true;
            }
        }
        return isAuthorized;
    }

    /**
     * Filters a module's metadata response in place. It drops unsupported top-level keys, keeps
     * only allowed field ids in the first layout's sections and in the top-level "fields", and
     * adds an image token. Subform sections, sections without "fields", and sections left with no
     * fields are all omitted from the rebuilt list. For example, sections A (ids 1, 2), B
     * (subform) and C (id 3) with allowed ids {1} become just A holding field 1.
     */
    public static EntityBeanObject modifyResponseForNonLoginUsers(APIRequest apiRequest, Entity entity, Long id) throws Exception {
        EntityBeanObject entityJSON = (EntityBeanObject)apiRequest.result.er.getData();
        for(String fieldName : CustomModuleConstants.NON_LOGIN_NOT_SUPPORTED_FIELDS) { // API should remove the keys which are not supported to non login
            if(entityJSON.has(fieldName)) {
                entityJSON.remove(fieldName);
            }
        }
        // The response's own id is the module id here; only the key side (field ids) of this map
        // is consulted below.
        BidiMap<Long, String> nonLoginFieldMap = getNonLoginFields(entityJSON.getId());
        // Only layout 0 is filtered; any further layouts pass through untouched.
        if (entityJSON.has("layouts") && entityJSON.getJSONArray("layouts").getJSONObject(0).has("sections")) {
            JSONArray sectionArray = new JSONArray();
            int sectionArrayLength = entityJSON.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").length();
            for (int i = 0; i < sectionArrayLength; i++) {
                JSONObject jsonObject = entityJSON.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(i);
                if (!jsonObject.optBoolean("is_subform") && jsonObject.has("fields")) {
                    JSONArray fieldsArray = jsonObject.getJSONArray("fields");
                    JSONArray newFieldArray = new JSONArray();
                    int fieldArrayLength = fieldsArray.length();
                    for (int j = 0; j < fieldArrayLength; j++) {
                        if (nonLoginFieldMap.containsKey(fieldsArray.getJSONObject(j).getLong("id"))) {
                            newFieldArray.put(fieldsArray.getJSONObject(j));
                        }
                    }
                    entityJSON.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(i).put("fields", newFieldArray);
                    if (newFieldArray.length() > 0) {
                        sectionArray.put(entityJSON.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(i));
                    }
                }
            }
            entityJSON.getJSONArray("layouts").getJSONObject(0).put("sections", sectionArray);
        }
        if(entityJSON.has("fields")) {
            JSONArray fieldsArray = entityJSON.getJSONArray("fields");
            JSONArray newFieldArray = new JSONArray();
            for (int k = 0; k < fieldsArray.length(); k++) {
                if (nonLoginFieldMap.containsKey(fieldsArray.getJSONObject(k).getLong("id"))) {
                    newFieldArray.put(fieldsArray.getJSONObject(k));
                }
            }
            entityJSON.put("fields", newFieldArray);
        }
        // The entity's handler must be a CachedEntityHandler or this cast throws
        // ClassCastException.
        Object imageToken = ((CachedEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), id, apiRequest,false);
        entityJSON.put("image_token", imageToken);
        return entityJSON;
    }

    /**
     * Strips one record bean in place and returns the same object. A null bean raises 4001 and a
     * trashed one raises 4002, both before any module lookup.
     */
    public static EntityBeanObject modifyInstanceResponseForNonLoginUsers(EntityBeanObject eob, Entity entity, APIRequest apiRequest, Long id, Boolean isImageTokenNeeded) throws CloneNotSupportedException, SDPAPIException {
        if(eob == null) {
            throw new SDPAPIException(4001);
        }
        else if(eob.has("is_trashed") && eob.getBoolean("is_trashed")) {
            throw new SDPAPIException(4002);
        }
        SDModule module = SDModuleUtil.getModuleDetails(eob.getEntityOrRelationName());
        BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(module.getId());
        // The keys are read from a copy so that removing keys from eob does not change the map
        // being iterated.
        EntityBeanObject clonedBeanObject = (EntityBeanObject) eob.clone();
        Iterator<String> keys = clonedBeanObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Record keys are matched by field name (the map's values), whereas metadata filtering
            // matches by field id; "id" is always kept so the record stays addressable.
            if (!nonLoginFieldsMap.containsValue(key) && !("id").equals(key)) {
                eob.remove(key);
            }
        }
        Iterator<String> cmKeys = eob.keys();
        while(cmKeys.hasNext()){
            String key = cmKeys.next();
            // A nested bean carrying "attached_by" is treated as an attachment, and its
            // content_url is prefixed so that, for example, "/files/1" becomes "/sd/files/1". The
            // simple-name test means subclasses of EntityBeanObject do not match.
            if(!eob.isNull(key) && eob.get(key).getClass().getSimpleName().equals("EntityBeanObject") && eob.getEntityBeanObject(key).has("attached_by")) {
                String contentUrl = eob.getEntityBeanObject(key).getString("content_url");
                eob.getEntityBeanObject(key).put("content_url","/sd"+contentUrl);
            }
        }
        // List calls pass false here, so only single-record responses get an image token.
        if(isImageTokenNeeded) {
            Object imageToken = ((DynamicEntityHandler)entity.getHandlerInstance()).generateImageToken(entity.getName(), id, apiRequest, false);
            eob.put("image_token", imageToken);
        }
        return eob;
    }

    /**
     * With no configured view filters every id is in scope. Otherwise the filter rule becomes a
     * query criteria, is merged with the criteria that fetches this id, and the record counts as
     * in scope only if the resulting data object contains the entity's identifier table.
     */
    public static boolean checkEntityIdUnderNonLoginScope(Entity entity, Long id) throws Exception {
        JSONArray originalArray = getNonLoginViewFilters(entity);
        if(originalArray.length() > 0) {
            DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();
            Rule searchRule = RuleParser.getRule(originalArray, new EntityRuleValidator(entity, null));
            Criteria criteria = searchRule.getAsCriteria(handler.new EntityCriteriaRuleConvertor(entity, null, new EntityDOHolder(entity, null, null)));
            SelectQuery query = handler.getSelectQueryForEntityGet(id);
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
            DataObject instanceDO = ResourcesUtil.getInstance().get(query);
            if(instanceDO == null || !instanceDO.containsTable(entity.getIdentifierField().getTableName())) {
                    return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the metainfo "fields" object in place. An entry is kept only if its key is not
     * deleted_time or attachments, it has an "id", and either that id is an allowed field or its
     * key is "id". Entries lacking "id" are always dropped, and an empty fields object is left as
     * is.
     */
    public static JSONObject modifyNonLoginInstanceMetaInfo(JSONObject metaInfo, Long parentEntityId) throws Exception {
        List<String> NON_LOGIN_NOT_ALLOWDED_FIELDS = Arrays.asList("deleted_time", "attachments");
        if(metaInfo.has("fields")) {
            JSONObject udfFieldsObj = metaInfo.getJSONObject("fields");
            if(!udfFieldsObj.isEmpty()) {
                JSONObject modifiedUdfFieldsObj = new JSONObject();
                BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(parentEntityId);
                for (String key : udfFieldsObj.keySet()) {
                    if((!NON_LOGIN_NOT_ALLOWDED_FIELDS.contains(key)) && udfFieldsObj.getJSONObject(key).has("id")) {
                        Long fieldId = udfFieldsObj.getJSONObject(key).getLong("id");
                        if (nonLoginFieldsMap.containsKey(fieldId) || ("id").equals(key)) {
                            modifiedUdfFieldsObj.put(key, udfFieldsObj.getJSONObject(key));
                        }
                    }
                }
                metaInfo.put("fields", modifiedUdfFieldsObj);
            }
        }
        return metaInfo;
    }

    /**
     * Builds an id-to-name map from the configured non_login_fields ids and the module's field
     * id-name map. Because a BidiMap keeps each value once, ids that resolve to the same name
     * collapse. For example, ids [5, 9] both absent from the module map both map to null, and only
     * 9 remains.
     */
    public static BidiMap<Long, String> getNonLoginFields(Long entityID) {
        BidiMap<Long, String> fieldsMap = new DualHashBidiMap<>();
        SDModule module = SDModuleUtil.getModuleDetails(entityID);
        BidiMap<Long,String> moduleFieldsMap = CustomModuleUtil.getFieldIdNameMap(entityID);
        JSONArray nonLoginFieldsArray = ((SDFeature) module.getFeatureMap().get("nonlogin")).getConfigurations().getJSONArray("non_login_fields");
        for(int i=0; i<nonLoginFieldsArray.length(); i++) {
            Long fieldId = nonLoginFieldsArray.getLong(i);
            fieldsMap.put(fieldId, moduleFieldsMap.get(fieldId));
        }
        return fieldsMap;
    }

    /**
     * Ensures the parent module's primary field is listed in the bean's non_login_fields. A
     * missing or empty configuration string raises INVALID_FIELD_VALUE. When the field is absent
     * it is appended, and the configuration is written back as a JSON object rather than a string.
     * For example, [3, 4] with primary field 7 becomes [3, 4, 7], while primary field 4 leaves the
     * bean unchanged. A null primary field id also leaves the bean unchanged.
     */
    public static void updatePrimaryFieldAsNonLoginField(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        String configJSONStr = currentBean.optString("configuration");
        if(configJSONStr == null || "".equals(configJSONStr)) {
            throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode());
        }
        else {
            JSONObject configJSON = null;
            if(configJSONStr != null && !configJSONStr.isEmpty()) {
                configJSON = new JSONObject(configJSONStr);
            }
            Long primaryFieldId = CustomModuleUtil.getFieldId(apiRequest.navigationInfo.getParentId(), apiRequest.navigationInfo.getParentBean().getString("primary_field"));
            if(primaryFieldId != null) {
                JSONArray nonLoginFieldArray = configJSON.optJSONArray("non_login_fields", new JSONArray());
                Boolean isNeedToUpdateField = true;
                for (int i=0; i<nonLoginFieldArray.length(); i++) {
                    Long fieldId = nonLoginFieldArray.getLong(i);
                    if(fieldId.equals(primaryFieldId)) {
                        isNeedToUpdateField = false;
                        break;
                    }
                }
                if(isNeedToUpdateField) {
                    nonLoginFieldArray.put(primaryFieldId);
                    configJSON.put("non_login_fields", nonLoginFieldArray);
                    currentBean.put("configuration",configJSON);
                }
            }
        }
    }

    /**
     * Returns the configured non_login_filters, keeping only those whose "field" is still present
     * in the entity's metainfo. The entity must be an SDModule. A disabled feature or a missing
     * filter list yields an empty array, and the metainfo call is made only when there are filters
     * to check.
     */
    public static JSONArray getNonLoginViewFilters(Entity entity) throws Exception {
        JSONArray nonLoginFilterArray = new JSONArray();
        SDModule module = SDModuleUtil.getModuleDetails(((SDModule)entity).getModuleId());
        if(module.isFeatureEnabled("nonlogin")) {
            JSONObject nonLoginFeatureJson = ((SDFeature) module.getFeatureMap().get("nonlogin")).getConfigurations();
            if(nonLoginFeatureJson.has("non_login_filters")){
                nonLoginFilterArray = nonLoginFeatureJson.getJSONArray("non_login_filters");
            }
        }
        JSONArray nonLoginFilterArrayNew = new JSONArray();
        if(nonLoginFilterArray.length() > 0) {
            // An internal metainfo GET supplies the module's current field names, so filters on
            // fields that no longer exist are dropped rather than reaching the rule parser.
            APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(entity.getName(), null, "/"+entity.getPluralName()+"/metainfo", EntityOperation.GET, null, null, "metainfo", null, true, true, false, true, null, false);
            JSONObject metaInfo = (JSONObject)apiRequest.result.er.getData();
            JSONObject metaFields = metaInfo.getJSONObject("fields");
            for(int i=0; i<nonLoginFilterArray.length(); i++) {
                if(metaFields.has(nonLoginFilterArray.getJSONObject(i).getString("field"))) {
                    nonLoginFilterArrayNew.put(nonLoginFilterArray.getJSONObject(i));
                }
            }
        }
        else {
            nonLoginFilterArrayNew = nonLoginFilterArray;
        }
        return nonLoginFilterArrayNew;
    }

    /**
     * Checks run in this order: reject the attachments field itself on attachment calls; switch to
     * the parent module and require the referenced field to be allowed; check module-level access;
     * for a single id, require the record to fall inside the view filters; for a plain list call
     * with input, validate the list_info.
     */
    public static boolean CMAuthorizedForNonLogin(URIParseResult uriParseResult, Long entityId, Entity entity, Boolean isFromAttachment, InputData inputData) throws Exception {
        if(isFromAttachment && ("attachments").equals(uriParseResult.navigationInfo.getRefField().getName())) {
            return false;
        }
        boolean isNonLoginEnabled = false;
        if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            Long moduleId = ((SDModule)entity).getModuleId();
            if(isFromAttachment) {
                // On attachment calls moduleId is reassigned to the parent entity's module, so the
                // access and list-input checks below use the parent module, not the passed
                // entity's.
                Long refFieldId = uriParseResult.navigationInfo.getRefField().getId();
                String entityName = uriParseResult.navigationInfo.getParentEntity().getName();
                moduleId = SDModuleUtil.getModuleDetails(entityName).getId();
                BidiMap<Long,String> nonLoginFieldsMap = getNonLoginFields(moduleId);
                if(!nonLoginFieldsMap.containsKey(refFieldId)) {
                    return false;
                }
            }
            isNonLoginEnabled = isCMAllowdedForView(moduleId, uriParseResult, entityId);
            if(isNonLoginEnabled && entityId != null) {
                isNonLoginEnabled = checkEntityIdUnderNonLoginScope(entity, entityId);
            }
            // A convenience operation such as metainfo or a single-id call skips list-input
            // validation.
            if(isNonLoginEnabled && inputData != null && entityId == null && uriParseResult.convenienceOperationName == null) {
                isNonLoginEnabled = validateNonLoginListViewInputData(inputData, moduleId);
            }
        }
        return isNonLoginEnabled;
    }

    /**
     * Requires the global switch, the "nonlogin" feature enabled with a configuration that
     * contains non_login_fields, and an active module. Drafts are refused except for metainfo
     * calls without an id. For example, a draft with id null and operation "metainfo" gives true,
     * while a draft with an id gives false.
     */
    public static boolean isCMAllowdedForView(Long moduleId, URIParseResult uriParseResult, Long id) throws Exception {
        if(!FeatureConfigurator.IS_CM_NONLOGIN_ENABLED) {
            return false;
        }
        Boolean isNonLoginEnabled = true;
        SDModule module = SDModuleUtil.getModuleDetails(moduleId);
        if(!(module.isFeatureEnabled("nonlogin") && ((SDFeature)module.getFeatureMap().get("nonlogin")).getConfigurations() != null && ((SDFeature)module.getFeatureMap().get("nonlogin")).getConfigurations().has("non_login_fields") && module.isActive())) {
            isNonLoginEnabled = false;
        }
        else if(id == null) {
            if ((uriParseResult.convenienceOperationName == null || !"metainfo".equals(uriParseResult.convenienceOperationName)) && module.isDraft()) {
                isNonLoginEnabled = false;
            }
        }
        else if(module.isDraft()){
            isNonLoginEnabled = false;
        }
        return isNonLoginEnabled;
    }

    /**
     * Walks criteria recursively, adding every "field" value to fields. Arrays are checked element
     * by element, objects are checked and their "children" followed, and other value types are
     * ignored. An OR logical_operator anywhere, in any letter case, rejects the whole criteria.
     * For example, [{field:"a"}, {field:"b", logical_operator:"or"}] returns false.
     */
    private static boolean validateAndCollectCriteriaFields(Object criteria, Set<String> fields) {
        if (criteria instanceof JSONArray) {
            JSONArray arr = (JSONArray) criteria;
            for (int i = 0; i < arr.length(); i++) {
                if (!validateAndCollectCriteriaFields(arr.get(i), fields)) {
                    return false;
                }
            }
        }
        else if (criteria instanceof JSONObject) {
            JSONObject obj = (JSONObject) criteria;
            if ("OR".equalsIgnoreCase(obj.optString("logical_operator"))) {
                return false;
            }
            if (obj.has("field")) {
                fields.add(obj.getString("field"));
            }
            if (obj.has("children")) {
                if(!validateAndCollectCriteriaFields(obj.get("children"), fields)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when there is nothing to check. Otherwise every list_info key must be in the
     * allowed template, and each field named in search_criteria, fields_required (inside or
     * outside list_info) or a non-empty sort_field must be allowed, either as the full name or as
     * the part before its first dot.
     */
    private static boolean validateNonLoginListViewInputData(InputData inputData, Long moduleId) throws Exception {
        ListInfo listInfo = inputData.getListInfo();
        JSONObject inputJSON = inputData.getInputJSON();
        JSONArray fieldsRequiredOutsideListInfo = inputJSON != null ? inputJSON.optJSONArray("fields_required") : null;
        if(listInfo == null && fieldsRequiredOutsideListInfo == null) {
            return true;
        }
        JSONObject listInfoJSON = listInfo != null ? listInfo.getListInfo() : null;
        if(listInfoJSON == null && fieldsRequiredOutsideListInfo == null) {
            return true;
        }
        if(listInfoJSON != null) {
            for (String key : listInfoJSON.keySet()) {
                if(!CustomModuleConstants.NON_LOGIN_LIST_INFO_TEMPLATE.contains(key)){
                    return false;
                }
            }
        }
        BidiMap<Long, String> nonLoginFieldsMap = getNonLoginFields(moduleId);
        Set<String> allowedFieldNames = new HashSet<>(nonLoginFieldsMap.values());
        // "id" is always allowed even though it is not a configured non-login field.
        allowedFieldNames.add("id");
        if(listInfoJSON != null && listInfoJSON.has("search_criteria")) {
            Set<String> usedFields = new HashSet<>();
            if(!validateAndCollectCriteriaFields(listInfoJSON.get("search_criteria"), usedFields)) {
                return false;
            }
            for (String fieldName : usedFields) {
                // A dotted name passes if its root is allowed; for example, "owner.name" passes
                // when "owner" is allowed.
                String rootField = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
                if (!allowedFieldNames.contains(fieldName) && !allowedFieldNames.contains(rootField)) {
                    return false;
                }
            }
        }
        JSONArray fieldsRequiredInListInfo = listInfoJSON != null ? listInfoJSON.optJSONArray("fields_required") : null;
        // Both sources of fields_required get the same check, so a caller cannot bypass list_info
        // by sending the list at the top level of the input.
        for (JSONArray fieldsRequired : new JSONArray[]{fieldsRequiredInListInfo, fieldsRequiredOutsideListInfo}) {
            if (fieldsRequired != null) {
                for (int i = 0; i < fieldsRequired.length(); i++) {
                    String fieldName = fieldsRequired.optString(i);
                    String rootField = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
                    if (!allowedFieldNames.contains(fieldName) && !allowedFieldNames.contains(rootField)) {
                        return false;
                    }
                }
            }
        }
        if (listInfoJSON != null && listInfoJSON.has("sort_field")) {
            String sortField = listInfoJSON.optString("sort_field");
            if (!sortField.isEmpty()) {
                String rootField = sortField.contains(".") ? sortField.substring(0, sortField.indexOf('.')) : sortField;
                if (!allowedFieldNames.contains(sortField) && !allowedFieldNames.contains(rootField)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds search_criteria as the configured filters followed, as the last element, by the
     * caller's own criteria if any. It then stores the filter count, taken before that append, and
     * whether filters were applied, for modifyCMInstanceResponse. For example, two filters plus a
     * caller criteria give three elements and filterArrayLength 2.
     */
    public static void modifyCMListInfo(ListInfo listInfo, Entity entity) throws Exception {
        boolean isNonLoginCriteriaApplied = false;
        JSONArray originalArray1 = getNonLoginViewFilters(entity);
        // Rebuilding through toList gives a new array, so appending below does not touch the array
        // returned by getNonLoginViewFilters.
        JSONArray originalArray = new JSONArray(originalArray1.toList());
        int originalArrayLength = originalArray.length();
        if(originalArrayLength > 0) {
            isNonLoginCriteriaApplied = true;
            if(listInfo.getListInfo().has("search_criteria")) {
                JSONObject searchCriteriaObj = listInfo.getListInfo().getJSONObject("search_criteria");
                originalArray.put(searchCriteriaObj);
            }
            listInfo.getListInfo().put("search_criteria", originalArray);
        }
        Map<String,Object> cmValuesMap = new HashMap<>();
        cmValuesMap.put("filterArrayLength", originalArrayLength);
        cmValuesMap.put("isNonLoginCriteriaApplied", isNonLoginCriteriaApplied);
        MDHThreadLocal.setAdditionalInfo("cm_non_login_values", cmValuesMap);
    }

    /**
     * Post-processes the response according to the request shape: a list (no id), a single record,
     * or a metainfo call. Any other convenience operation is left unchanged.
     */
    public static void modifyCMInstanceResponse(URIParseResult uriParseResult, APIRequest apiRequest, Entity entity, Long id) throws Exception {
        if(uriParseResult.convenienceOperationName == null) {
            if (id == null) {
                // Each list element is an EntityBeanObject and is stripped in place, so the
                // response data itself changes.
                JSONObject[] jsonObjects = (JSONObject[]) apiRequest.result.er.getData();
                JSONObject[] modifiedJsonObjects = new JSONObject[jsonObjects.length];
                for (int i=0; i<jsonObjects.length; i++) {
                    EntityBeanObject eob = modifyInstanceResponseForNonLoginUsers((EntityBeanObject) jsonObjects[i], entity, apiRequest, id, false);
                    modifiedJsonObjects[i] = eob;
                }
                // This value is set by modifyCMListInfo, which must already have run in this
                // thread or the map is null.
                Map<String,Object> nonLoginValueMap = (Map<String, Object>) MDHThreadLocal.getAdditionalInfo("cm_non_login_values");
                boolean isNonLoginCriteriaApplied = (Boolean) nonLoginValueMap.get("isNonLoginCriteriaApplied");
                int originalArrayLength = (Integer) nonLoginValueMap.get("filterArrayLength");
                if(isNonLoginCriteriaApplied) {
                    JSONObject resultJson = apiRequest.result.er.getResultJSON(EntityOperation.GET);
                    JSONArray searchCriteriaArray = resultJson.getJSONObject("list_info").getJSONArray("search_criteria");
                    int searchCriteriaLength = searchCriteriaArray.length();
                    // When the lengths match, the caller sent no criteria of its own. Otherwise
                    // all but the last element are removed, relying on modifyCMListInfo appending
                    // exactly one caller criteria. For example, with 2 filters and length 3, index
                    // 0 is removed twice, leaving only the caller's criteria.
                    if(originalArrayLength == searchCriteriaLength) { // if there is no original cri, we just need to remove the cri at all
                        resultJson.getJSONObject("list_info").remove("search_criteria");
                    }
                    else {
                        for (int i = 0; i < searchCriteriaLength - 1; i++) {// ensures the original search criteria is only remaining
                            searchCriteriaArray.remove(0);
                        }
                    }
                }
            }
            else {
                EntityBeanObject eob = (EntityBeanObject) apiRequest.result.er.getData();
                modifyInstanceResponseForNonLoginUsers(eob, entity, apiRequest, id, true);
            }
        }
        else if("metainfo".equals(apiRequest.convenienceOperationName)){
            JSONObject metaInfo = (JSONObject)apiRequest.result.er.getData();
            modifyNonLoginInstanceMetaInfo(metaInfo, ((SDModule)entity).getModuleId());
        }
    }

    /**
     * Only "solution" is looked up in global configuration, and Boolean.valueOf gives true only
     * for the text "true" in any letter case. Every other module name returns false.
     */
    public static boolean isNonLoginSupported(String moduleName) throws Exception {
        Boolean isNonLoginSupported = false;
        if("solution".equals(moduleName)) {
            isNonLoginSupported = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN"));
        }
        return isNonLoginSupported;
    }
}
