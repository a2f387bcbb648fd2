/*
 * Builds and runs internal API calls: makeInternalAPIV3Call turns a stack of navigation entries
 * and an optional input JSON into an SDPAPIForm, picks a module executor class by reflection from
 * a properties map keyed by entity and operation, adds parent and grandparent details, validates,
 * invokes the executor and builds the response on that same form. The other methods are shared
 * helpers used along this path or by executors: they normalise JSON values, collect entity IDs,
 * read and write dotted key paths, and copy form state into request wrappers. The class is used as
 * a lazily created singleton; getEntityIDs relies on the static messageUtil that getInstance
 * assigns, so getInstance must have run first.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIDeclarationsInterface;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIValidations;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDPAPIV2Util {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance.
     */
    private static SDPAPIV2Util v2Util = null;
    /**
     * Assigned once by the first successful getInstance; getEntityIDs uses it to build its error.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Fallback from plural module name to singular key, used only when a parent executor reports
     * an empty singular name; a name not listed here maps to null.
     */
    public static final HashMap<String, String> SINGULARMODULENAMES = new HashMap<String, String>();
    static {
        SINGULARMODULENAMES.put("requests", "request");
        SINGULARMODULENAMES.put("problems", "problem");
        SINGULARMODULENAMES.put("changes", "change");
        SINGULARMODULENAMES.put("projects", "project");
        SINGULARMODULENAMES.put("milestones", "milestone");
        SINGULARMODULENAMES.put("tasks", "task");
    }

    /**
     * Prefers the instance registered under "APIV2UTIL" with ServiceDeskUtil, so a registered
     * subclass replaces this one, and falls back to a plain instance when none is registered. Any
     * exception during setup also yields a plain instance, so a caller always gets a non-null
     * object.
     */
    public static synchronized SDPAPIV2Util getInstance() throws Exception {
        try {
            if (v2Util == null) {
                // Called before getUtilClassInstance; its return value is not used.
                ServiceDeskUtil.getInstance();
                v2Util = (SDPAPIV2Util) ServiceDeskUtil.getUtilClassInstance("APIV2UTIL", null);
                if (v2Util == null) {
                    v2Util = new SDPAPIV2Util();
                }
                messageUtil = MessageUtil.getInstance();
            }
        } catch (Exception e) {
            v2Util = new SDPAPIV2Util();
        }
        return v2Util;
    }

    /**
     * Make internal call to V3 URLs
     * @param operation - HTTP Operation
     * @param navigationInfo - Module entity details
     * @param inputJSON - Input JSON 
     * @return
     * @throws Exception
     */
    public JSONObject makeInternalAPIV3Call (String operation, LinkedList<HashMap<String, Object>> navigationInfo, JSONObject inputJSON) throws Exception{
        // Passes a null request, so the form gets no HTTP request attached.
        return makeInternalAPIV3Call(operation, navigationInfo, inputJSON,null);
        
    }

     /**
     * Make internal call to V3 URLs
     * @param operation - HTTP Operation
     * @param navigationInfo - Module entity details
     * @param inputJSON - Input JSON 
     * @return
     * @throws Exception
     */
    public JSONObject makeInternalAPIV3Call (String operation, LinkedList<HashMap<String, Object>> navigationInfo, JSONObject inputJSON,HttpServletRequest request) throws Exception{
        // Created before the try so the catch block and the response construction can still work
        // on it when an early step throws.
        SDPAPIForm apiForm = new SDPAPIForm();
        try {
            apiForm.setOperationName(operation);
            // pollLast removes entries from the caller's list, so the list is consumed: the last
            // entry is the target, the one before it the parent, the one before that the
            // grandparent. For example, [{entity:"requests", id:5}, {entity:"tasks", id:9}] gives
            // target tasks 9 with parent requests 5. Any entries beyond three stay in the list and
            // are ignored.
            HashMap<String, Object> navInfo = navigationInfo.pollLast();
            if (navInfo == null || navInfo.get("entity") == null) {
                LOGGER.log(Level.SEVERE, "makeInternalAPIV3Call: The entity information is not found in navigationInfo");
                throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
            }
            String entityName = (String) navInfo.get("entity");
            // The operation name must already be on the form (set above) because the executor is
            // looked up by entity plus operation.
            SDPAPIV2ModuleExecutor moduleExecutor = getV2APIModuleExecutor(entityName, apiForm);
            if (moduleExecutor == null) {
                throw MessageUtil.getInstance().constructSDException("sdp.api.module.notsupported");
            }
            apiForm.setModuleExecutor(moduleExecutor);
            apiForm.setEntity(entityName);
            // These casts expect a Long and Strings; a value of another type throws
            // ClassCastException, which the catch below routes to handleServiceDeskException.
            apiForm.setEntityID((Long) navInfo.get("id"));
            apiForm.setEntityIDs((String) navInfo.get("ids"));
            apiForm.setSophisticatedOperation((String) navInfo.get("operation"));  // Ex. getWorklogs/getApprovalLevels
            if(request!=null){
                apiForm.setHttpRequest(request);
            }

            // A parent is optional, but when an entry is present both its entity and id are
            // required.
            navInfo = navigationInfo.pollLast();
            if (navInfo != null) {
                String parentEntityName = (String) navInfo.get("entity");
                Long parentEntityId = (Long) navInfo.get("id");
                if (parentEntityName == null || parentEntityId == null) {
                    LOGGER.log(Level.SEVERE, "makeInternalAPIV3Call: The associated entity (parent) information in navigationInfo is wrong");
                    throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
                }
                apiForm.setParentEntity(parentEntityName);
                apiForm.setParentEntityID((Long) navInfo.get("id"));
            }
            navInfo = navigationInfo.pollLast();
            if (navInfo != null) {
                String grandParentEntityName = (String) navInfo.get("entity");
                Long grandParentId = (Long) navInfo.get("id");
                if (grandParentEntityName == null || grandParentId == null) {
                    LOGGER.log(Level.SEVERE, "makeInternalAPIV3Call: The associated entity (grand parent) information in navigationInfo is wrong");
                    throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
                }
                apiForm.setGrandParent(grandParentEntityName);
                apiForm.setGrandParentId(grandParentId);
            }
            
            if(inputJSON != null){
                loadEntityInputAsJsonArray(apiForm, inputJSON.toString());
            }
            populateEntityDetailsInInput(apiForm);
            // Validation runs only if the executor asks for it; the operation is invoked only when
            // validation returns true.
            boolean flag = (moduleExecutor.isValidationNeeded()) ? SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm) : true;
            if (flag) {
                moduleExecutor.invokeOperation();
            }
        } catch (Exception e) {
            // Every exception, including the SD exceptions thrown above, is handed to the form's
            // error handling instead of propagating. Most failures therefore come back as a
            // response rather than as an exception.
            MessageUtil.getInstance().handleServiceDeskException(apiForm, e);
        }
        // Runs on both the success and the failure path, building the output from whatever state
        // the form holds.
        SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
        return apiForm.getResponseOutput();
    }

    
    /**
     * Runs the given operation on the entity through its module executor and returns the output JSON.
     * @param operationType
     * @param inputJson
     * @param entity
     * @param entityID
     * @return
     * @throws Exception
     */
    @Deprecated
    public JSONObject invokeAPIOperation( String operationType, JSONObject inputJson, String entity, Long entityID) throws Exception {
            
            // Unlike makeInternalAPIV3Call, this sets no entity name or navigation details. The
            // single input object is wrapped as a one-element entity input array.
            SDPAPIForm apiForm = new SDPAPIForm();
            apiForm.setOperationName(operationType);
            apiForm.setEntityID(entityID);
            JSONArray inputJSONArray = new JSONArray();
            inputJSONArray.put(inputJson);
            apiForm.setEntityInputArray(inputJSONArray);
            SDPAPIV2ModuleExecutor moduleExecutor = getV2APIModuleExecutor(entity,apiForm);
            // The executor receives the form in its constructor; it is attached here only if the
            // form still has none after construction.
            if(apiForm.getModuleExecutor()== null){
                apiForm.setModuleExecutor(moduleExecutor);
            }
            // Validation always runs here, whatever isValidationNeeded would say.
            if (SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm)) {
                moduleExecutor.invokeOperation();
            }
       
        // Returns the raw output JSON; no response construction is run on this path.
        return apiForm.getOutputJson();
    }

    /**
     * Looks up the executor class name under the key module + "_" + operation, for example
     * "requests_add", and constructs a new instance through its public constructor taking
     * SDPAPIForm. It returns null both when no mapping exists and when any reflective step fails
     * (logged at INFO). Callers treat null as an unsupported module.
     */
    public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String module, SDPAPIForm apiForm) throws Exception{
        try {
            String moduleExecutorName = null;
            String operation = apiForm.getOperationName();
            moduleExecutorName = (String)getV3ModuleExecutorsMap().get(module + "_" + operation);
            if(moduleExecutorName == null){
                return null;
            }
            Class execClass = Class.forName(moduleExecutorName);
            Class[] constructorArgsType = {SDPAPIForm.class};
            Constructor classConstructor = execClass.getConstructor(constructorArgsType);
            Object[] constructorArgs ={apiForm};
            return (SDPAPIV2ModuleExecutor)classConstructor.newInstance(constructorArgs);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Module executor not found for module " + module);
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * To load POST/PUT inputData to JSONObject/Object
     * @param apiForm
     * @param inputString
     */
    public void loadEntityInputAsJsonArray(SDPAPIForm apiForm, String inputString) throws JSONException, ServiceDeskException, Exception {
        // Normalises the entity payload into an array. A JSONArray is used as is, a non-empty
        // JSONObject becomes a one-element array, and anything else (an empty object or a scalar)
        // leaves the array empty. Filters and list_info are then read from the whole parsed input,
        // which loadEntityJsonFromInputData stores on the form.
        JSONArray returnArray = new JSONArray();
        LOGGER.log(Level.FINE, "retriving json from input ---> " + inputString + " for module ---> " + apiForm.getEntity());
        Object inputData = loadEntityJsonFromInputData(apiForm, inputString);
        if (inputData instanceof JSONArray) {
            returnArray = (JSONArray) inputData;
        } else if (inputData instanceof JSONObject && ((JSONObject) inputData).length() > 0) {
            returnArray.put(((JSONObject) inputData));
        }

        apiForm.setEntityInputArray(returnArray);
        setFilterInputsInForm(apiForm);
        setListInfoInForm(apiForm);
    }
     
    /**
     * Parses the trimmed text only when it is non-empty and maps any parse error to the
     * invalid-input message. The payload is taken from the plural entity key first, then from the
     * executor's singular key; for example, {"request":{...}} is accepted for entity "requests".
     * If neither key is present, an "add" with no file uploads fails; other cases get an empty
     * JSONObject, which the caller turns into an empty array.
     */
    public Object loadEntityJsonFromInputData(SDPAPIForm apiForm, String inputString) throws ServiceDeskException, Exception {
        JSONObject inputJson = null;
        try {
            if (inputString != null && !"".equals(inputString)) {
                inputJson = new JSONObject(inputString.trim());
                apiForm.setAPIInputData(inputJson);
            }
        } catch (JSONException ex) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.inputdata.invalid");
        }
        String moduleKey = apiForm.getEntity();
        String moduleSingularKey = apiForm.getModuleExecutor().getSingularModuleName();
        if (inputJson != null && inputJson.has(moduleKey)) {
            return inputJson.get(moduleKey);
        } else if (inputJson != null && inputJson.has(moduleSingularKey)) {
            return inputJson.get(moduleSingularKey);
        } else if ("add".equals(apiForm.getOperationName()) && apiForm.getFileUploads().size() == 0) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
        }

        return new JSONObject();
    }

    /**
     * Only top-level arrays are read. Nested objects inside them are skipped, and other elements
     * are stored as strings through "" + value, so 5 becomes "5".
     */
    public void setFilterInputsInForm(SDPAPIForm apiForm) throws Exception {
        JSONObject inputData = apiForm.getAPIInputData();
        if (inputData.has("includes") && inputData.get("includes") instanceof JSONArray) {
            JSONArray includesJson = inputData.getJSONArray("includes");
            for (int i = 0; i < includesJson.length(); i++) {
                if (!(includesJson.get(i) instanceof JSONObject)) {
                    apiForm.addResponseInclude("" + includesJson.get(i));
                }
            }
        }
        if (inputData.has("fields_required") && inputData.get("fields_required") instanceof JSONArray) {
            JSONArray fieldRequired = inputData.getJSONArray("fields_required");
            for (int i = 0; i < fieldRequired.length(); i++) {
                if (!(fieldRequired.get(i) instanceof JSONObject)) {
                    apiForm.addFieldsRequired("" + fieldRequired.get(i));
                }
            }
        }
    }

    public void setListInfoInForm(SDPAPIForm apiForm) throws Exception {

        JSONObject inputData = apiForm.getAPIInputData();
        // list_info is taken only when it is a JSON object; any other type is ignored silently.
        if (inputData.has("list_info") && inputData.get("list_info") instanceof JSONObject) {
            apiForm.setListInfoJson(inputData.getJSONObject("list_info"));
        }
    }

    public Object validateJsonAttributeValue(Object value) throws Exception {
        return validateJsonAttributeValue(value, false);
    }

    /**
     * Walks objects and arrays recursively. Objects are changed in place and nested arrays are
     * replaced inside their parent array. The scalar that comes back is converted: Long, Integer,
     * Double and Float become strings (42 becomes "42") and null becomes JSONObject.NULL.
     */
    public Object validateJsonAttributeValue(Object value, Boolean skipHyphenConversion) throws Exception {
        if (value instanceof JSONObject) {
            validateJsonObject((JSONObject) value, skipHyphenConversion);
            return value;
        } else if (value instanceof JSONArray) {
            JSONArray valueArr = ((JSONArray) value);
            for (int i = 0; i < valueArr.length(); i++) {
                if (valueArr.get(i) instanceof JSONObject) {
                    validateJsonObject((JSONObject) valueArr.get(i), skipHyphenConversion);
                } else if (valueArr.get(i) instanceof JSONArray) {
                    valueArr.put(i, validateJsonAttributeValue((JSONArray) valueArr.get(i), skipHyphenConversion));
                } else {
                    validateJsonAttributeValue(valueArr.get(i), skipHyphenConversion);
                }
            }
            value = valueArr;
        }
        if (skipHyphenConversion) {
            return (value != null) ? !((value instanceof Long) || (value instanceof Integer) || (value instanceof Double) || (value instanceof Float)) ? value : value.toString() : JSONObject.NULL;
        } else {
            // Without skipHyphenConversion, a lone "-" is also turned into JSONObject.NULL; with
            // it, "-" is kept.
            return (value != null && !"-".equals(value)) ? !((value instanceof Long) || (value instanceof Integer) || (value instanceof Double) || (value instanceof Float)) ? value : value.toString() : JSONObject.NULL;
        }
    }

    /**
     * Replaces each value with its normalised form in the same object. An exception is printed and
     * swallowed, which ends the loop and leaves keys already processed converted and the rest
     * unchanged.
     */
    public void validateJsonObject(JSONObject object, Boolean skipHyphenConversion) throws Exception {
        try {
            Iterator<?> keys = object.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                object.put(key, validateJsonAttributeValue(object.get(key), skipHyphenConversion));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects keys whose first dotted segment equals subSectionName and strips that segment. For
     * example, "resolution.content" with subsection "resolution" yields "content",
     * "resolution.a.b" yields "a.b", and keys without a dot are never included.
     */
    public Map getSubSectionAttributeMap(Map fieldTypeMap, String subSectionName) throws Exception {
        Map returnMap = new HashMap();
        for (Iterator iter = fieldTypeMap.keySet().iterator(); iter.hasNext();) {
            String attribute = (String) iter.next();
            String[] attributeTokens = attribute.split("\\.");
            if (attributeTokens.length > 1 && attributeTokens[0].equals(subSectionName)) {
                returnMap.put(attribute.substring(attribute.indexOf(".") + 1), fieldTypeMap.get(attribute));
            }
        }
        return returnMap;
    }

    /**
     * Writes the same value into every entity input object and overwrites any existing value, so a
     * mutable value is shared by all entries. getJSONObject throws if an element is not an object.
     */
    public void appendInputAttribute(String attrName, Object attrValue, SDPAPIForm apiForm) throws Exception {
        JSONArray inputArray = apiForm.getEntityInputArray();
        for (int i = 0; i < inputArray.length(); i++) {
            JSONObject inputJson = inputArray.getJSONObject(i);
            inputJson.put(attrName, attrValue);
        }
    }

    public SDRequestWrapper getInputAsRequestWrapper(Map inputMap, SDPAPIForm apiForm) throws Exception {
        return getInputAsRequestWrapper(inputMap, apiForm, false);
    }

    /**
     * Copies form state into wrapper attributes: fields_required only when non-empty, and
     * list_info and submitaction only when present. Attachment-related request parameters are
     * copied only when the HTTP wrapper has them, and "/" carries the real path of the web root.
     */
    public SDRequestWrapper getInputAsRequestWrapper(Map inputMap, SDPAPIForm apiForm, boolean skipSubWrapper) throws Exception {
        SDRequestWrapper wrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(inputMap, skipSubWrapper);
        if (apiForm.getFieldsRequired().size() > 0) {
            wrapper.setAttribute("fields_required", apiForm.getFieldsRequired());
        }
        if (apiForm.getListInfoJson() != null) {
            wrapper.setAttribute("list_info", apiForm.getListInfoJson());
        }
        if (apiForm.getModuleExecutor() != null) {
            wrapper.setAttribute("submitaction", apiForm.getModuleExecutor().getSubmitAction());
        }
        SDHttpRequestWrapper httpWrapper = apiForm.getHttpWrapper();
        if (httpWrapper != null) {
            if (httpWrapper.getParameter("attach") != null) {
                wrapper.setAttribute("attach", httpWrapper.getParameter("attach"));
            }
            if (httpWrapper.getParameter("attSize") != null) {
                wrapper.setAttribute("attSize", httpWrapper.getParameter("attSize"));
            }
            if (httpWrapper.getParameter("attPath") != null) {
                wrapper.setAttribute("attPath", httpWrapper.getParameter("attPath"));
            }
            if (httpWrapper.getParameter("INLINEIMAGES") != null) {
                wrapper.setAttribute("INLINEIMAGES", httpWrapper.getParameter("INLINEIMAGES"));
            }
            if (httpWrapper.getParameter("MOD_IND") != null) {
                wrapper.setAttribute("MOD_IND", httpWrapper.getParameter("MOD_IND"));
            }
            wrapper.setAttribute("/", httpWrapper.getRealPath("/"));
        }
        return wrapper;
    }

    /**
     * Chooses the implementation class by build type and calls its static no-argument getInstance
     * reflectively with a null target; the class must implement APIReferEntityInterface or the
     * cast fails.
     */
    public APIReferEntityInterface getReferEntityUtilInstance() throws Exception {
        Class c = null;
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            c = Class.forName("com.calvodex.servicedesk.sdpapi.v2.util.APIReferEntityUtil");
        } else {
            c = Class.forName("com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIReferEntityUtil");
        }
        Method m = c.getMethod("getInstance");
        return (APIReferEntityInterface) m.invoke(null);

    }

    /**
     * Same reflective selection by build type as getReferEntityUtilInstance, returning the
     * declarations helper.
     */
    public APIDeclarationsInterface getDeclarationsUtilInstance() throws Exception {
        Class c = null;
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            c = Class.forName("com.calvodex.servicedesk.sdpapi.v2.util.APIDeclarationsUtil");
        } else {
            c = Class.forName("com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIDeclarationsUtil");
        }
        Method m = c.getMethod("getInstance");
        return (APIDeclarationsInterface) m.invoke(null);

    }

    /**
     * Builds a new mutable list on each call, so callers may change it without affecting other
     * callers.
     */
    public List getAPIAllowedIncludesList() throws Exception {
        List includes = new ArrayList();
        includes.add("permissions");
        includes.add("sub_entities");
        includes.add("allowed_values");
        includes.add("default_values");
        return includes;
    }

    /**
     * Groups entity IDs by attribute type across all inputs. For example, fieldTypeMap
     * {"site":"Entity_Site"} with inputs [{"site":{"id":3}}, {"site":4}] gives
     * {"Entity_Site":[3,4]}. Non-object elements and attributes not in the map are skipped.
     */
    public JSONObject getEntitiesJsonFromInput(JSONArray inputDataArray, Map fieldTypeMap, SDPAPIForm apiForm) throws Exception {

        JSONObject entitiesObj = new JSONObject();

        for (int i = 0; i < inputDataArray.length(); i++) {
            if (inputDataArray.get(i) instanceof JSONObject) {
                JSONObject inputData = inputDataArray.getJSONObject(i);
                for (Iterator iter = inputData.keys(); iter.hasNext();) {
                    String attrName = (String) iter.next();
                    if (!fieldTypeMap.containsKey(attrName)) {
                        continue;
                    }
                    String attrType = (String) fieldTypeMap.get(attrName);
                    try {
                        appendEntityID(attrType, inputData.get(attrName), entitiesObj);
                    } catch (Exception ex) {
                        // A failing attribute is recorded on the form and the loop goes on with
                        // the remaining attributes and inputs.
                        apiForm.setFailedEntityAttribute(attrName);
                    }
                }
            }
        }
        return entitiesObj;
    }

    /**
     * Types not starting with "Entity_" are ignored. IDs for a type already present are appended
     * to its existing array rather than replacing it.
     */
    private void appendEntityID(String attrType, Object attrValue, JSONObject entitiesObj) throws Exception {
        if (!attrType.startsWith("Entity_")) {
            return;
        }
        JSONArray entityIDs = (entitiesObj.has(attrType)) ? entitiesObj.getJSONArray(attrType) : new JSONArray();
        JSONArray inputIDs = getEntityIDs(attrValue, false);
        for (int i = 0; i < inputIDs.length(); i++) {
            entityIDs.put(inputIDs.get(i));
        }
        entitiesObj.put(attrType, entityIDs);
    }

    /**
     * This accepts an object with "id", a Long or Integer, a numeric String, or an array of objects
     * and Longs or Integers. For example [{"id": "12"}, 7] gives [12, 7]. With longValue true,
     * objects are skipped and only the numbers are kept.
     */
    public JSONArray getEntityIDs(Object attrValue, boolean longValue) throws Exception {
        JSONArray entityIDs = new JSONArray();
        JSONArray attrIDs = new JSONArray();
        if (attrValue instanceof JSONObject) {
            attrIDs.put(((JSONObject) attrValue));
        } else if (attrValue instanceof Long || attrValue instanceof Integer) {
            attrIDs.put(((Number) attrValue).longValue());
        } else if (attrValue instanceof String) {
            // A String is parsed before the try below, so a non-numeric string throws
            // NumberFormatException rather than the entity-ids message. Values of other types,
            // such as Double or Boolean, give an empty result.
            attrIDs.put(new Long((String) attrValue));
        } else if (attrValue instanceof JSONArray) {
            attrIDs = (JSONArray) attrValue;
        }
        JSONObject attrJson = null;
        try {
            for (int i = 0; i < attrIDs.length(); i++) {
                if (!longValue && attrIDs.get(i) instanceof JSONObject) {
                    attrJson = attrIDs.getJSONObject(i);
                    if (attrJson.has("id")) {
                        // The id is stringified and then parsed, so "12" and 12 both give 12; an
                        // object without "id" adds nothing. Plain strings inside an array are
                        // skipped.
                        entityIDs.put(new Long("" + attrJson.get("id")));
                    }
                } else if (attrIDs.get(i) instanceof Long || attrIDs.get(i) instanceof Integer) {
                    entityIDs.put(attrIDs.getLong(i));
                }
            }
            return entityIDs;
        } catch (Exception ex) {
            // Uses the static messageUtil, which getInstance assigns.
            throw messageUtil.constructSDException("sdp.api.entityids.invalid");
        }

    }

    /**
     * Keys are turned into strings with "" + key, and the value is read back with that string key.
     */
    public JSONObject convertMapToJson(Map map) throws Exception {
        JSONObject mapToJson = new JSONObject();
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String key = "" + it.next();
            mapToJson.put(key, map.get(key));
        }
        return mapToJson;
    }

    /**
     * Requires the module executor on the form. Several inputs together with an id in the URL are
     * rejected as a conflict. An empty input gets one empty object so that the attribute appends
     * below and getEntityInputMap(0) have an entry to work on. For example, parent "requests" with
     * id 5, when the field map has "requests", adds "requests": {"id": 5} to every input.
     */
    public void populateEntityDetailsInInput(SDPAPIForm apiForm) throws Exception {
        Map typesMap = apiForm.getModuleExecutor().getFieldTypeMap();
        JSONArray inputArray = apiForm.getEntityInputArray();

        LOGGER.log(Level.FINE, "Url entity details. entity ---> " + apiForm.getEntity() + ". entity_id ---> " + apiForm.getEntityID());
        LOGGER.log(Level.FINE, "Url parent entity details. associated_entity ---> " + apiForm.getParentEntity() + ". associated_entity_id ---> " + apiForm.getParentEntityID());
        if (inputArray.length() > 1 && apiForm.getEntityID() != null) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.errormessage.inputdata.url.conflict");
        }
        if (inputArray.length() == 0) {
            JSONObject jsonObject = new JSONObject();
            apiForm.getEntityInputArray().put(jsonObject);
            inputArray = apiForm.getEntityInputArray();
        }

        if (apiForm.getParentEntity() != null && typesMap.containsKey(apiForm.getParentEntity())) {
            JSONObject attributeJsonObject = new JSONObject();
            attributeJsonObject.put("id", apiForm.getParentEntityID());
            getInstance().appendInputAttribute(apiForm.getParentEntity(), attributeJsonObject, apiForm);
        }

        appendParentAndAssociatedEntityToInput(apiForm);
    }

    /**
     * Presence is checked on the first input entry only, but every value is written to all
     * entries. id, associated_entity and associated_entity_id are filled only when the field map
     * declares them and the first entry lacks them; associated_entity_id is written as a string.
     */
    private void appendParentAndAssociatedEntityToInput(SDPAPIForm apiForm) throws Exception {
        Map typesMap = apiForm.getModuleExecutor().getFieldTypeMap();
        Map inputMap = apiForm.getEntityInputMap(0);
        if (typesMap.containsKey("id") && apiForm.getEntityID() != null && inputMap.get("id") == null) {
            getInstance().appendInputAttribute("id", apiForm.getEntityID(), apiForm);
        }
        if (typesMap.containsKey("associated_entity") && apiForm.getParentEntity() != null && inputMap.get("associated_entity") == null) {
            getInstance().appendInputAttribute("associated_entity", apiForm.getParentEntity(), apiForm);
        }
        // Modules without associated_entity stop here, so they get neither associated_entity_id
        // nor the singular parent object.
        if (!typesMap.containsKey("associated_entity")) {
            return;
        }
        if (typesMap.containsKey("associated_entity_id") && apiForm.getParentEntityID() != null && inputMap.get("associated_entity_id") == null) {
            getInstance().appendInputAttribute("associated_entity_id", "" + apiForm.getParentEntityID(), apiForm);
        }
        if (apiForm.getParentEntity() != null && apiForm.getParentEntityID() != null) {
            // The parent executor is looked up with the current operation name and constructed
            // with this same form; its only use here is to supply the singular module name.
            SDPAPIV2ModuleExecutor parentExecutor = getInstance().getV2APIModuleExecutor(apiForm.getParentEntity(), apiForm);
            String singularModuleName = "";
            if (parentExecutor != null) {
                singularModuleName = parentExecutor.getSingularModuleName();
            }
            if ("".equals(singularModuleName)) {
                singularModuleName = SINGULARMODULENAMES.get(apiForm.getParentEntity());
            }
            // The check accepts either the plural or the singular field name, but the value is
            // always written under the singular name. For example, parent "changes" with no
            // executor resolves to "change" through SINGULARMODULENAMES and adds "change": {"id":
            // parentId}.
            if (typesMap.containsKey(apiForm.getParentEntity()) || typesMap.containsKey(singularModuleName)) {
                JSONObject parentEntityJson = new JSONObject();
                parentEntityJson.put("id", apiForm.getParentEntityID());
                getInstance().appendInputAttribute(singularModuleName, parentEntityJson, apiForm);
            }
        }
    }

    /**
     * Walks a dotted path one segment at a time, for example "a.b.c" reads a, then b, then c. A
     * missing or non-object step makes the next call return null, and arrays are not traversed.
     */
    public Object getValueFromJSON(Object source, String keyPath) {
        if (source instanceof JSONObject && keyPath != null) {
            if (keyPath.contains(".")) {
                String key = keyPath.substring(0, keyPath.indexOf("."));
                source = ((JSONObject) source).opt(key);
                keyPath = keyPath.substring(keyPath.indexOf(".") + 1);
                return getValueFromJSON(source, keyPath);
            } else {
                return ((JSONObject) source).opt(keyPath);
            }
        } else {
            return null;
        }
    }

    /**
     * Creates missing intermediate objects, so putting 1 at "a.b" into {} gives {"a":{"b":1}}. A
     * null value is ignored, and if an existing intermediate value is not a JSONObject nothing is
     * written.
     */
    public void putValueIntoJSON(Object source, String keyPath, Object value) throws JSONException {
        if (source instanceof JSONObject && keyPath != null && value != null) {
            if (keyPath.contains(".")) {
                String key = keyPath.substring(0, keyPath.indexOf("."));
                Object tempSource = ((JSONObject) source).opt(key);
                if (tempSource == null) {
                    tempSource = new JSONObject();
                    ((JSONObject) source).put(key, tempSource);
                }
                keyPath = keyPath.substring(keyPath.indexOf(".") + 1);
                putValueIntoJSON(tempSource, keyPath, value);
            } else {
                ((JSONObject) source).put(keyPath, value);
            }
        }
    }

    /**
     * Executor class names come from SDPAPIV3ModuleExecutors.properties, loaded through
     * SDPAPIUtil; keys take the form entity_operation.
     */
    public Map getV3ModuleExecutorsMap() {
        return SDPAPIUtil.getInstance().getModuleClassNamesMap("NA", "SDPAPIV3ModuleExecutors.properties");
    }

    /**
     * Maps "empty" values to JSONObject.NULL: an empty array or object, a Long below 1, null, or
     * "". For example, 0L and "" become NULL, while Integer 0 is returned unchanged because only
     * Long is range-checked.
     */
    public static Object replaceJSONNullString(Object val) throws Exception {
        if (val instanceof JSONArray) {
            return val = (((JSONArray) val).length()>=1 && val != null) ? val : JSONObject.NULL;
        } else if (val instanceof JSONObject) {
            return val= (((JSONObject) val).length()>=1 && val != null) ? val : JSONObject.NULL;
        } else if (val instanceof Long) {
            return val = ((((Long) val).longValue()>=1 && val != null)) ? val : JSONObject.NULL;
        } else {
            return val = (val != null && !"".equals(val)) ? val : JSONObject.NULL;
        }
    }
    
    /**
     * A non-null value must be a Long or the cast throws. It is formatted for the given user, and
     * null or JSONObject.NULL yields JSONObject.NULL.
     */
    public static Object convertLongToDate(Object value, long userId) throws Exception {
        Object displayValue = JSONObject.NULL;
        if (value != null && value != JSONObject.NULL) {
            Long dateLongValue = (Long) value;
            displayValue = ServiceDeskUtil.getTimeAsString(userId, dateLongValue, "-");
        }
        return displayValue;
    }
    
    /**
     * Maps UDF type labels to API type names in a new map on each call.
     */
    public static HashMap getUDFTypes() throws Exception {
        HashMap completeTypes = new HashMap();
        completeTypes.put("Single Line", "text");
        completeTypes.put("Multi Line", "multi_line_text");
        completeTypes.put("Pick List", "pick_list");
        completeTypes.put("Date/Time", "datetime");
        completeTypes.put("Numeric", "numeric");
        completeTypes.put("Decimal", "decimal");
        return completeTypes;
    }
    
        /**
         * StringTokenizer drops empty segments, so leading and doubled slashes add no tokens. For
         * example, "a/b/c/d/e/f/g/h/i" gives nine tokens and the result is c through i. The result
         * is a subList view backed by the new LinkedList.
         */
        public List getV2URLTokensAsList(String path, SDPAPIForm apiForm) {
        List urlTokenList = new LinkedList();
        StringTokenizer token = new StringTokenizer(path,"/");
        if(token.hasMoreTokens()){
            while(token.hasMoreTokens())
                urlTokenList.add(token.nextToken());
            }
        // keep only the last 7 path segments
        return urlTokenList.subList((urlTokenList.size()-7)<0?0:urlTokenList.size()-7,urlTokenList.size());
    }
        
    public void handleRequestForMSP(HttpServletRequest req, SDPAPIForm apiForm) throws Exception {
    }
    
    

}
