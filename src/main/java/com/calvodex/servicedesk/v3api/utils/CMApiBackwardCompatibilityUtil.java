/*
 * Lets custom-module and CI-type-association entities be read and written through field names that
 * lack the "cm_fields." or "udf_fields." holder prefix, for entities named in a comma-separated
 * global config list. handleBackwardCompatibilityFromUI and handleBackwardCompatibility decide
 * whether this applies and set the thread-local "isCMBackwardCompatibilityEnabled" flag in
 * MDHThreadLocal. modifyListInfo reads that flag and strips the holder prefix from required, sort,
 * search and group-by field names. getJSONTemplateRule builds and caches input templates under
 * "BACKWARD_" contexts. isValidSubFormInput validates sub-form rows and passes the sub-form entity
 * to getJSONTemplateRule through the APIContext thread-local key "sub_form_for_validation".
 * updateBackwardCompatibilityInDB removes an entity from the config list.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the state they share is per thread, in MDHThreadLocal additional info
 * and the APIContext thread-local map.
 */
public class CMApiBackwardCompatibilityUtil {
   
   private static final Logger LOGGER = Logger.getLogger(CMApiBackwardCompatibilityUtil.class.getName());

   /**
    * Mutates inputData: for each standalone CRUD field with add-ref-entity enabled, every row
    * whose "cm_fields" is a string is validated and then replaced by the parsed object.
    */
   public static void isValidSubFormInput(Entity entity, JSONObject inputData) throws SDPAPIException {
      List<Field> subFormFields = EntityFields.getStandaloneCrudFields(entity).stream().filter(Field::isAddRefEntityEnabled).collect(Collectors.toList());
      for (Field subFormField : subFormFields) {
         // isNull is true both for a missing key and for an explicit JSON null, so absent
         // sub-forms are skipped rather than failing.
         if (inputData.isNull(subFormField.getName())) {
            continue;
         }
         Entity referEntity = subFormField.getRefEntity();
         try {
            JSONArray subFormArray = inputData.getJSONArray(subFormField.getName());
            for (Object subFormObj : subFormArray) {
               JSONObject subFormData = (JSONObject) subFormObj;
               if (subFormData.has("cm_fields")) {
                  // Publishes the sub-form entity so that getJSONTemplateRule, if reached on this
                  // thread during validation, builds its template for the sub-form entity instead
                  // of the parent.
                  APIContext.getThreadLocal().put("sub_form_for_validation", referEntity);
                  JSONTemplateRule.validateJSONObject(subFormData.getString("cm_fields"), JSONTemplateRule.getKeyRule("sub_form_additional_fields").getParameterRule("cm_fields"));
                  // Turns the validated string into an object in place, e.g. the string
                  // "{\"a\":1}" becomes the object {"a":1}, so callers see structured data
                  // afterwards.
                  subFormData.put("cm_fields", new JSONObject(subFormData.getString("cm_fields")));
               }
            }
         } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while validating sub form input data for field: {0} in entity: {1}", new Object[]{subFormField.getName(), entity.getName()});
            e.printStackTrace();
            // Any failure for this field becomes error 4001 carrying the field name, and the
            // remaining fields are not checked: a value that is not an array, an element that is
            // not an object, a non-string "cm_fields" or a rejected template.
            throw new SDPAPIException(4001, subFormField.getName());
         } finally {
            // Runs on success and failure alike, so no later template lookup on this thread is
            // redirected to a stale sub-form entity.
            APIContext.getThreadLocal().remove("sub_form_for_validation");
         }
      }
   }


   /**
    * Each config entry is trimmed and compared exactly and case-sensitively. With a config value
    * of "cm_a, cm_b", "cm_b" gives true and "CM_B" gives false; a null or empty config gives
    * false.
    */
   public static boolean isBackwardCompatibilityEnabledInDB(String entityName) throws Exception {
      String startTimeForModuleConfig = "CM_BACKWARD_COMPATIBILITY";
      String moduleStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("CM_MODULES_LIST", startTimeForModuleConfig);
      
      if(moduleStr != null && !moduleStr.isEmpty()){
         String[] moduleList = moduleStr.split(",");
         
         for (String module : moduleList) {
            if (entityName.equals(module.trim())) {
               return true;
            }
         }
      }
      
      return false;
   }
   
   /**
    * Writes the list back only when the name is present. Entries are trimmed before comparing,
    * and List.remove drops only the first occurrence.
    */
   public static void updateBackwardCompatibilityInDB(String entityName) throws Exception {
      String startTimeForModuleConfig = "CM_BACKWARD_COMPATIBILITY";
      String moduleStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("CM_MODULES_LIST", startTimeForModuleConfig);
      
      if(moduleStr != null && !moduleStr.isEmpty()){
         // Collectors.toList makes no promise of mutability, hence the ArrayList copy before
         // remove. The list is written back joined without spaces, so removing "b" from "a, b, c"
         // stores "a,c".
         List<String> moduleList = new ArrayList<>(Arrays.stream(moduleStr.split(",")).map(String::trim).collect(Collectors.toList()));
         
         if (moduleList.contains(entityName)) {
            // entityName is a String, so this is List.remove(Object), not removal by index.
            moduleList.remove(entityName);
            moduleStr = String.join(",", moduleList);
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("CM_MODULES_LIST", startTimeForModuleConfig, moduleStr);
         }
      }
   }
   
   /**
    * Runs for custom-function and trigger actions. The config check uses the resolved entity's
    * name. When returnJSON is null, internal fields are stripped from the new and old JSON and a
    * non-empty diff is recomputed. Failures are only logged, and the flag this method sets is
    * always cleared before it returns.
    */
   public static void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, String actionType, JSONObject returnJSON, String module) throws Exception {
      try{
         Entity cmEntity = Entity.getByName(module);
         if (isBackwardCompatibilityEnabledInDB(cmEntity.getName()) && externalActionExecutorData != null) {
            MDHThreadLocal.setAdditionalInfo("isCMBackwardCompatibilityEnabled", true);
            LOGGER.log(Level.INFO, "Backward compatibility enabled for custom module entity : {0}", cmEntity.getName());
            if (returnJSON == null) {
               JSONObject dataJSON = externalActionExecutorData.getDataJSON();
               JSONObject oldJSON = externalActionExecutorData.getOldJSON();
               JSONObject tempOldJSON = new JSONObject();
               if (dataJSON != null) {
                  JSONObject newJson = dataJSON;
                  // The new data object is handed to the response directly, with no copy, unlike
                  // the old JSON below.
                  EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module, false);
                  er.setData(newJson);
                  er.removeInternalFields(cmEntity);
               }
               
               if (oldJSON != null) {
                  // The old JSON is copied into a new object. The stripping then acts on the copy,
                  // which replaces the old JSON below. This happens for custom_function and
                  // trigger actions.
                  externalActionExecutorData.getOldJSON().keySet().forEach(key -> tempOldJSON.put(key, oldJSON.opt(key)));
                  EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(module, false);
                  er.setData(tempOldJSON);
                  er.removeInternalFields(cmEntity);

                  // From here on the executor data holds the stripped copy, and the diff
                  // computation below reads it back through getOldJSON.
                  externalActionExecutorData.setOldJSON(tempOldJSON);
               }
               
               // tempOldJSON is always non-null at this point, so in effect the diff is recomputed
               // only when new data exists and a non-empty diff was already present.
               if (tempOldJSON != null && dataJSON != null) {
                  JSONObject diffJSON = externalActionExecutorData.getDiffJSON();
                  if (diffJSON != null && !diffJSON.isEmpty()) {
                     // Double-brace initialisation makes an anonymous LinkedList subclass holding
                     // a single true, passed as the third argument.
                     JSONObject newDiff = JSONUtil.getInstance().findDiffJSONObject(externalActionExecutorData.getOldJSON(), externalActionExecutorData.getDataJSON(), new LinkedList<Boolean>() {{
                        add(true);
                     }});
                     // The existing diff object is emptied and refilled rather than replaced, so
                     // every holder of that reference sees the recomputed entries.
                     diffJSON.clear();
                     for (String key : newDiff.keySet()) {
                        diffJSON.put(key, newDiff.opt(key));
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         // The exception is not rethrown, so the caller continues with whatever data was already
         // changed before the failure.
         LOGGER.log(Level.SEVERE, "Exception in backward compatibility handling in CF/Trigger for CM"+ e);
      } finally {
         MDHThreadLocal.removeAdditionalInfo("isCMBackwardCompatibilityEnabled");
      }
   }
   
   /**
    * Returns true at once if an earlier step on this thread already set the flag. Otherwise it
    * sets the flag only for API-style requests on listed entities, and it never clears the flag
    * itself.
    */
   public static boolean handleBackwardCompatibilityFromUI(URIParseResult uriParseResult, HttpServletRequest request) throws Exception {
      Entity currentEntity = uriParseResult.entity;
      
      if (Boolean.TRUE.equals((Boolean) MDHThreadLocal.getAdditionalInfo("isCMBackwardCompatibilityEnabled"))) {
         return true;
      }
      
      if (request != null && currentEntity instanceof SDModule moduleDetails && ("custom_module".equals(moduleDetails.getCategoryName()) || "ci_type_association".equals(moduleDetails.getCategoryName()))) {
         Entity compEntity = currentEntity;
         
         // For a custom module reached under a parent, the config list is checked against the
         // parent entity. CI-type associations are always checked under their own name.
         if("custom_module".equals(moduleDetails.getCategoryName())) {
            compEntity = uriParseResult.navigationInfo != null ? uriParseResult.navigationInfo.getParentEntity() : currentEntity;
         } 
         
         boolean isImport = Boolean.TRUE.equals(request.getAttribute("IS_IMPORT_OPERATION"));
         boolean isHiddenEntity = CustomModuleConstants.CustomEntityType.HIDDEN.equals(moduleDetails.getCustomEntityType());
         String apiClient = request.getHeader("APICLIENT");
         
         // Import operations never enable it. A hidden entity enables it whatever the client is.
         // Otherwise it is enabled only when the APICLIENT header is absent, or is not "sdp_web"
         // and the request is not from the native mobile app. For example, a listed, non-hidden
         // entity called with "sdp_web" gives false, and the same call without the header gives
         // true.
         if (!isImport && isBackwardCompatibilityEnabledInDB(compEntity.getName()) && (isHiddenEntity || (apiClient == null || (!apiClient.equals("sdp_web") && !MDHThreadLocal.isRequestFromSDPMobileNative())))) {
            MDHThreadLocal.setAdditionalInfo("isCMBackwardCompatibilityEnabled", true);
            LOGGER.log(Level.INFO, "Backward compatibility enabled for entity : {0}, parententity : {1}", new Object[]{currentEntity.getName(), compEntity.getName()});
            return true;
         }
      }
      return false;
   }
   
   /**
    * Returns a new ListInfo built from the given one. It is left as built unless the flag is set
    * and the module's category is custom_module or ci_type_association.
    */
   public static ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
      
      ListInfo modifiedListInfo = new ListInfo(listInfo);
      if (Boolean.TRUE.equals((Boolean) MDHThreadLocal.getAdditionalInfo("isCMBackwardCompatibilityEnabled"))) {
         SDModule moduleDetails = SDModuleUtil.getModuleDetails(module);
         // An empty holder name, for an unknown module or another category, skips every rewrite
         // below.
         String holderName = "";
         if (moduleDetails != null) {
            if ("ci_type_association".equals(moduleDetails.getCategoryName())) {
               holderName = "udf_fields";
            } else if ("custom_module".equals(moduleDetails.getCategoryName())) {
               holderName = "cm_fields";
            }
         }
         
         if(!holderName.isEmpty()) {
            List<String> fieldsRequired = modifiedListInfo.getRequiredFields();
            
            if (fieldsRequired != null) {
               // If the holder itself is requested, the required-field list is cleared instead of
               // being rewritten field by field.
               if (fieldsRequired.contains(holderName)) {
                  modifiedListInfo.setFieldsRequired(null);
               } else {
                  for (int i = 0; i < fieldsRequired.size(); i++) {
                     String fieldName = fieldsRequired.get(i);
                     if (fieldName.startsWith(holderName + ".")) {
                        // replaceFirst takes a regex, so the dot is escaped. Since startsWith has
                        // already matched, only the leading prefix goes, e.g.
                        // "cm_fields.txt_status" becomes "txt_status".
                        fieldName = fieldName.replaceFirst(holderName + "\\.", "");
                        fieldsRequired.set(i, fieldName);
                     }
                  }
               }
            }
            
            String sortField = modifiedListInfo.getSortField();
            if(sortField != null && sortField.startsWith(holderName + ".")) {
               modifiedListInfo.setSortField(sortField.replaceFirst(holderName + "\\.", ""));
            }
            
            JSONArray sortFields = modifiedListInfo.getSortFields();
            if (sortFields != null && sortFields.length() > 0) {
               for (int index = 0; index < sortFields.length(); index++) {
                  JSONObject sortFieldObj = sortFields.getJSONObject(index);

                  // Rewrites each sort entry inside the shared JSONArray in place.
                  if (sortFieldObj.optString("field") != null && sortFieldObj.getString("field").startsWith(holderName + ".")) {
                     String field = sortFieldObj.getString("field").replaceFirst(holderName + "\\.", "");
                     sortFieldObj.put("field", field);
                  }
               }
            }
            
            // The criteria JSON is rewritten in place first, and the search rule is then re-parsed
            // from it so that the rule uses the unprefixed names. The entity's handler must be a
            // PreDefaultEntityHandler, or the cast fails.
            if (modifiedListInfo.getListInfo().has("search_criteria")) {
               Object searchCriteria = modifiedListInfo.getListInfo().get("search_criteria");
               if (searchCriteria instanceof JSONObject) {
                  modifySearchCriteria((JSONObject) searchCriteria, holderName);
               } else if (searchCriteria instanceof JSONArray) {
                  for (int i = 0; i < ((JSONArray) searchCriteria).length(); i++) {
                     modifySearchCriteria(((JSONArray) searchCriteria).getJSONObject(i), holderName);
                  }
               }
               
               Rule searchRule = null;
               Entity entity = Entity.getByName(module);
               PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
               
               if (searchCriteria instanceof JSONObject) {
                  searchRule = RuleParser.getRule((JSONObject) searchCriteria, handler.getRuleValidatorInstance(entity, null, null, "search_criteria"));
               } else if (searchCriteria instanceof JSONArray) {
                  searchRule = RuleParser.getRule((JSONArray) searchCriteria, handler.getRuleValidatorInstance(entity, null, null, "search_criteria"));
               }
               
               modifiedListInfo.setSearchRule(searchRule);
            }
            
            // Rebuilds both the search_fields object and the parsed search input from the
            // unprefixed names.
            if (modifiedListInfo.getListInfo().has("search_fields")) {
               List<ListInfo.SearchInput> searchInput = modifiedListInfo.getSearchInput();
               List<ListInfo.SearchInput> modifiedSearchInput = new ArrayList<>();
               JSONObject searchObj = modifiedListInfo.getListInfo().getJSONObject("search_fields");
               JSONObject updatedSearchObj = new JSONObject();
               
               Iterator<String> iter = searchObj.keys();
               while (iter.hasNext()) {
                  String orginalCol = iter.next();
                  String col = orginalCol;
                  if (col.startsWith(holderName + ".")) {
                     col = col.replaceFirst(holderName + "\\.", "");
                  }
                  Object value = searchObj.isNull(orginalCol) ? JSONObject.NULL : searchObj.get(orginalCol);
                  updatedSearchObj.put(col, value);
                  
                  // This is to handle search_input
                  int dotIndex = col.indexOf('.');
                  
                  // A remaining dot splits at its first occurrence into a reference entity and an
                  // attribute. For example, "cm_fields.owner.name": "x" becomes
                  // SearchInput("owner", {"name": "x"}).
                  if (dotIndex != -1) {
                     String refEntityName = col.substring(0, dotIndex);
                     String refEntityAttr = col.substring(dotIndex + 1);
                     JSONObject refEntityJSON = new JSONObject();
                     refEntityJSON.put(refEntityAttr, value);
                     modifiedSearchInput.add(new ListInfo.SearchInput(refEntityName, refEntityJSON));
                  } else {
                     // A plain column takes its value as a string, so "cm_fields.txt_a": "y"
                     // becomes SearchInput("txt_a", "y"), and a JSON null becomes "".
                     String val = searchObj.optString(orginalCol);
                     modifiedSearchInput.add(new ListInfo.SearchInput(col, val));
                  }
               }
               
               // The list returned by getSearchInput is cleared and refilled in place instead of
               // being replaced.
               searchInput.clear();
               searchInput.addAll(modifiedSearchInput);
               modifiedListInfo.getListInfo().put("search_fields", updatedSearchObj);
            }
            
            List<String> groupByFields = modifiedListInfo.getGroupByFields();
            if (groupByFields != null) {
               for (int i = 0; i < groupByFields.size(); i++) {
                  String col = groupByFields.get(i);
                  // Null group-by entries are skipped; prefixed ones are rewritten in place in the
                  // same list.
                  if (col != null && col.startsWith(holderName + ".")) {
                     col = col.replaceFirst(holderName + "\\.", "");
                     groupByFields.set(i, col);
                  }
               }
            }
         }
      }
      return modifiedListInfo;
   }
   
   /**
    * Recursively strips the holder prefix from the "field" value of a criteria node and of every
    * node in its "children" array, one level per call.
    */
   private static void modifySearchCriteria(JSONObject searchCriteria, String holderName) throws Exception {
      Iterator<String> keys = searchCriteria.keys();
      while (keys.hasNext()) {
         String key = keys.next();
         
         // Non-string values such as nested objects or arrays are skipped, so the getString below
         // cannot throw on them.
         if (!(searchCriteria.opt(key) instanceof String)) {
            continue;
         }
         
         String value = searchCriteria.getString(key);
         
         // Only the "field" key is rewritten; a value under another key that starts with the
         // prefix is left as it is.
         if (key.equals("field") && value.startsWith(holderName + ".")) {
            value = value.replaceFirst(holderName + "\\.", "");
            searchCriteria.put(key, value);
         }
      }
      
      if (searchCriteria.has("children")) {
         JSONArray children = searchCriteria.getJSONArray("children");
         for (int i = 0; i < children.length(); i++) {
            modifySearchCriteria(children.getJSONObject(i), holderName);
         }
      }
   }
   
   public static JSONTemplateRule getJSONTemplateRule(Entity entity, String paramName) {
      // The cache context depends on the parameter, e.g. "BACKWARD_cm_fields", or just "BACKWARD_"
      // when paramName is null, so each parameter of an entity gets its own cached template.
      String context = paramName != null ? "BACKWARD_" + paramName : "BACKWARD_";
      // During isValidSubFormInput this swaps in the sub-form entity, so the template and cache
      // key belong to the sub-form.
      if (APIContext.getThreadLocal().get("sub_form_for_validation") != null) {
         entity = (Entity) APIContext.getThreadLocal().get("sub_form_for_validation");
      }
      
      JSONTemplateRule jsonTemplateRule = DynamicJSONTemplateUtil.getInstance().getJsonTemplateRule(context, entity.getName());
      if (jsonTemplateRule != null) {
         return jsonTemplateRule;
      }
      
      // The entity must be an SDModule, or this cast throws. For categories other than custom
      // modules and the two association kinds, the rule stays null.
      SDModule module = (SDModule) entity;
      if (module.isCustomModule()) {
         jsonTemplateRule = getJsonTemplateForCustomModule(entity, paramName);
      } else if ("association".equals(module.getCategoryName()) || "ci_type_association".equals(module.getCategoryName())) {
         jsonTemplateRule = getJsonTemplateForAssociation(entity, paramName);
      }
      
      // Whatever was built, null included, is handed to the cache under the context and entity
      // name.
      DynamicJSONTemplateUtil.getInstance().cacheJsonTemplateRule(context, entity.getName(), jsonTemplateRule);
      return jsonTemplateRule;
   }
   
   /**
    * For "udf_fields" the template holds only dynamic fields. For any other parameter it holds the
    * non-dynamic fields that have a known type, a security attribute or a UDF-holder role, plus a
    * "udf_fields" entry that takes a JSON object with a dynamic template.
    */
   private static JSONTemplateRule getJsonTemplateForAssociation(Entity entity, String paramName) {
      List<ParameterRule> parameterRules = new ArrayList<>();
      List<Field> fieldList = new ArrayList<>(EntityFields.getFields(entity));
      if ("udf_fields".equals(paramName)) {
         for (Field field : fieldList) {
            if (!field.isDynamicField()) {
               continue;
            }
            parameterRules.add(DynamicJSONTemplateUtil.getInstance().getParameterRule(field));
         }
      } else {
         for (Field field : fieldList) {
            if (field == null || field.isDynamicField()) {
               continue;
            }
            if ((field.getFieldType() != FieldType.UNKNOWN) || (field.getSecurityAttr() != null) || field.isUDFFieldHolder()) {
               parameterRules.add(DynamicJSONTemplateUtil.getInstance().getParameterRule(field));
            }
         }

         ParameterRule cmFieldsRule = new ParameterRule();
         cmFieldsRule.setParamName("udf_fields");
         cmFieldsRule.setDynamicJSONTemplate(true);
         cmFieldsRule.setDataType("JSONObject");
         cmFieldsRule.setMaxLength(-1);
         parameterRules.add(cmFieldsRule);
      }
      
      return new JSONTemplateRule(parameterRules);
   }
   
   /**
    * For "cm_fields" the template covers dynamic fields other than title and description.
    * Otherwise it covers non-dynamic fields, and then appends title, description and cm_fields.
    * Title and description therefore sit at the top level, never inside cm_fields.
    */
   private static JSONTemplateRule getJsonTemplateForCustomModule(Entity entity, String paramName) {
      List<String> staticFields = List.of("title", "description", "cm_fields");
      List<ParameterRule> parameterRules = new ArrayList<>();
      List<Field> fieldList = new ArrayList<>(EntityFields.getFields(entity));
      
      if ("cm_fields".equals(paramName)) {
         for (Field field : fieldList) {
            if (field.isDynamicField() && !"title".equals(field.getName()) && !"description".equals(field.getName())) {
               parameterRules.add(DynamicJSONTemplateUtil.getInstance().getParameterRule(field));
            }
         }
      } else {
         for (Field field : fieldList) {
            if (field == null || field.isDynamicField()) {
               continue;
            }
            // Fields that have no known type, no security attribute and no UDF-holder role get no
            // rule.
            if ((field.getFieldType() == FieldType.UNKNOWN) && (field.getSecurityAttr() == null) && !field.isUDFFieldHolder()) {
               continue;
            }

            if ((field.getFieldType() != FieldType.UNKNOWN || field.getSecurityAttr() != null) || field.isUDFFieldHolder()) {
               // A standalone CRUD field gets a rule only when add-ref-entity is enabled. When its
               // referenced entity is dynamic, it is checked as a JSON array against the
               // "sub_form_base" template instead of its own field rule.
               if (field.isStandaloneCRUD()) {
                  if (field.isAddRefEntityEnabled()) {
                     if (!field.getRefEntity().isDynamicEntity()) {
                        parameterRules.add(DynamicJSONTemplateUtil.getInstance().getParameterRule(field));
                     } else {
                        ParameterRule parameterRule = new ParameterRule();
                        parameterRule.setParamName(field.getName());
                        parameterRule.setDataType("JSONArray");
                        parameterRule.setJSONTemplate("sub_form_base");
                        parameterRule.setMaxLength(-1);
                        parameterRules.add(parameterRule);
                     }
                  }
               } else {
                  parameterRules.add(DynamicJSONTemplateUtil.getInstance().getParameterRule(field));
               }
            }
         }
         
         // Static fields the entity defines get their normal rule. A missing title or description
         // is skipped, while a missing cm_fields gets a synthetic rule that takes a JSON object
         // with a dynamic template.
         for (String staticField : staticFields) {
            Field field = EntityFields.getFieldByName(entity, staticField);
            if (field !=null) {
               parameterRules.add(DynamicJSONTemplateUtil.getInstance().getParameterRule(field));
            } else if ("cm_fields".equals(staticField)) {
               ParameterRule cmFieldsRule = new ParameterRule();
               cmFieldsRule.setParamName("cm_fields");
               cmFieldsRule.setDynamicJSONTemplate(true);
               cmFieldsRule.setDataType("JSONObject");
               cmFieldsRule.setMaxLength(-1);
               parameterRules.add(cmFieldsRule);
            }
         }
      }
      
      JSONTemplateRule jsonTemplateRule = new JSONTemplateRule(parameterRules);
      
      return jsonTemplateRule;
   }
}
