/*
 * A mutable record that carries one API request through the module-executor path. The request's
 * URL parts, input records, list settings and bulk ids are set on it first, and the executor it
 * names then reads them through the getters. The executor writes its answer into the live
 * outputJson object and sets responseStatus only on failure. SDPAPIResponseConstructor later
 * merges the two into responseOutput. The executor must be set before SDPAPIValidations or
 * SDPAPIListUtil run, because both ask it for its field map or dispatch mapping. The collections
 * start empty, so readers need no null checks, while listInfoJson, responseStatus and
 * responseOutput stay null until set.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One API request on the module-executor path: what the URL names (entity, id, parent, grandparent, operation),
 * the input, the executor that serves it, and the output it produced.
 */
public class SDPAPIForm {

    /**
     * Passed as the properties file name to SDPAPIUtil in isNonLoginEntity.
     */
    private static final String NON_LOGIN_EXECUTOR_FILENAME = "SDPAPINonLoginModuleExecutors.properties";

    private String operationName;
    private int version;
    private HttpServletRequest httpRequest;
    private SDHttpRequestWrapper httpWrapper;
    private SDPAPIV2ModuleExecutor moduleExecutor;

    private String entity;
    private Long entityID;
    /**
     * When this list is non-empty and the operation maps to delete, SDPAPIV3EntityExecutor runs a
     * bulk delete of these ids instead of calling the path.
     */
    private List<Long> entityIDs = new ArrayList<>();
    /**
     * SDPAPIV3EntityExecutor appends this as the last path segment, after the entity id.
     */
    private String sophisticatedOperation;
    private String parentEntity;
    private Long parentEntityID;
    /**
     * SDPAPIV3EntityExecutor puts the grandparent into the path only when parentEntity is also
     * set.
     */
    private String grandParent;
    private Long grandParentId;

    private Boolean mobileClient = Boolean.FALSE;
    private Long clientVersion;

    /**
     * SDPAPIV3EntityExecutor works on a copy of this: it drops the key named after the URL entity
     * and puts the first input record in its place.
     */
    private JSONObject apiInputData = new JSONObject();
    /**
     * SDPAPIValidations checks every record here, but SDPAPIV3EntityExecutor passes on only the
     * first one.
     */
    private JSONArray entityInputArray = new JSONArray();
    private List<String> responseIncludes = new ArrayList<>();
    private List<String> fieldsRequired = new ArrayList<>();
    /**
     * Stays null unless set; when set, SDPAPIV3EntityExecutor passes it on as "list_info".
     */
    private JSONObject listInfoJson;
    private List<Object> fileUploads = new ArrayList<>();
    /**
     * SDPAPIValidations sets this to the first undeclared input attribute just before it throws.
     */
    private String failedEntityAttribute;

    private boolean isMultipartResponse = false;
    /**
     * Handed out live by getOutputJson, so the executor's puts land here;
     * SDPAPIResponseConstructor copies every key into the answer.
     */
    private JSONObject outputJson = new JSONObject();
    /**
     * While this is null, SDPAPIResponseConstructor writes a success status of its own.
     */
    private JSONObject responseStatus;
    private JSONObject responseOutput;
    private List<Cookie> cookies = new ArrayList<>();

    public SDPAPIForm() {
    }

    public SDPAPIForm(String operationName, int version) {
        this.operationName = operationName;
        this.version = version;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public SDHttpRequestWrapper getHttpWrapper() {
        return httpWrapper;
    }

    public void setHttpWrapper(SDHttpRequestWrapper httpWrapper) {
        this.httpWrapper = httpWrapper;
    }

    public SDPAPIV2ModuleExecutor getModuleExecutor() {
        return moduleExecutor;
    }

    public void setModuleExecutor(SDPAPIV2ModuleExecutor moduleExecutor) {
        this.moduleExecutor = moduleExecutor;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public Long getEntityID() {
        return entityID;
    }

    public void setEntityID(Long entityID) {
        this.entityID = entityID;
    }

    public List<Long> getEntityIDs() {
        return entityIDs;
    }

    /**
     * The ids of a bulk operation, given comma separated ("1,2,3"); none when null or empty.
     */
    public void setEntityIDs(String ids) {
        // A fresh list replaces the old one, so a second call drops the ids of the first instead
        // of appending to them.
        entityIDs = new ArrayList<>();
        if (ids != null) {
            // "1,,3" splits into "1", "" and "3", and the blank part is skipped, giving [1, 3]. A
            // part such as "x" makes Long.valueOf throw NumberFormatException after the ids before
            // it have been added.
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    entityIDs.add(Long.valueOf(id.trim()));
                }
            }
        }
    }

    public String getSophisticatedOperation() {
        return sophisticatedOperation;
    }

    public void setSophisticatedOperation(String sophisticatedOperation) {
        this.sophisticatedOperation = sophisticatedOperation;
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }

    public Long getParentEntityID() {
        return parentEntityID;
    }

    public void setParentEntityID(Long parentEntityID) {
        this.parentEntityID = parentEntityID;
    }

    public String getGrandParent() {
        return grandParent;
    }

    public void setGrandParent(String grandParent) {
        this.grandParent = grandParent;
    }

    public Long getGrandParentId() {
        return grandParentId;
    }

    public void setGrandParentId(Long grandParentId) {
        this.grandParentId = grandParentId;
    }

    public void setMobileClient(Boolean mobileClient) {
        this.mobileClient = mobileClient;
    }

    /**
     * The client's version from the App_Version header; null when the header is absent or not a number.
     */
    public Long getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        try {
            // Trimming lets " 12 " give 12.
            this.clientVersion = clientVersion == null ? null : Long.valueOf(clientVersion.trim());
        } catch (NumberFormatException e) {
            // Text such as "1.5" or "abc" yields null instead of an exception.
            this.clientVersion = null;
        }
    }

    /**
     * True when the entity is served without login: it is listed in SDPAPINonLoginModuleExecutors.properties.
     */
    public boolean isNonLoginEntity() {
        // A null entity gives false without the lookup. Otherwise the entity must be a key of the
        // map that SDPAPIUtil returns for the non-login file.
        return entity != null && SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, NON_LOGIN_EXECUTOR_FILENAME).containsKey(entity);
    }

    public JSONObject getAPIInputData() {
        return apiInputData;
    }

    public void setAPIInputData(JSONObject apiInputData) {
        this.apiInputData = apiInputData;
    }

    public JSONArray getEntityInputArray() {
        return entityInputArray;
    }

    public void setEntityInputArray(JSONArray entityInputArray) {
        this.entityInputArray = entityInputArray;
    }

    /**
     * The i-th input record as a map.
     */
    public Map<String, Object> getEntityInputMap(int i) {
        // org.json throws JSONException when i is out of range or the element is not an object;
        // toMap also turns nested objects and arrays into maps and lists.
        return entityInputArray.getJSONObject(i).toMap();
    }

    public void addResponseInclude(String include) {
        responseIncludes.add(include);
    }

    public void addFieldsRequired(String field) {
        fieldsRequired.add(field);
    }

    public List<String> getFieldsRequired() {
        return fieldsRequired;
    }

    public JSONObject getListInfoJson() {
        return listInfoJson;
    }

    public void setListInfoJson(JSONObject listInfoJson) {
        this.listInfoJson = listInfoJson;
    }

    /**
     * The files uploaded with the request.
     */
    public List<Object> getFileUploads() {
        return fileUploads;
    }

    public void setFailedEntityAttribute(String failedEntityAttribute) {
        this.failedEntityAttribute = failedEntityAttribute;
    }

    /**
     * True when the executor answers with a file rather than JSON.
     */
    public boolean getIsMultipartResponse() {
        return isMultipartResponse;
    }

    /**
     * The executor's output, keyed by entity name.
     */
    public JSONObject getOutputJson() {
        // The object is returned, not a copy, so the executor fills it in place.
        return outputJson;
    }

    /**
     * The outcome of the request (status, status_code, messages); null while nothing has failed.
     */
    public JSONObject getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(JSONObject responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * The JSON answer built from the output and the status.
     */
    public JSONObject getResponseOutput() {
        return responseOutput;
    }

    public void setResponseOutput(JSONObject responseOutput) {
        this.responseOutput = responseOutput;
    }

    public List<Cookie> getCookies() {
        return cookies;
    }
}
