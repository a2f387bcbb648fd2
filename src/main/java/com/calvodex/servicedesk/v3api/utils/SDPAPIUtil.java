/*
 * Gives the help desk's v3 API a set of shared helpers: JSON failure bodies and file downloads
 * written straight to the servlet response, localized messages, dotted field paths and record
 * paths, and internal calls to entity handlers. Every internal call (get, list, add, update, bulk
 * delete, convenience operation) goes through prepare, which turns the arguments and an optional
 * request path into an APIRequest, and then run, which hands that request to its entity's handler.
 * While a call runs, run swaps the request into APIContext and restores the caller's request
 * afterwards, so nested calls leave the outer request in place. Handler exceptions become failure
 * messages on the request's response instead of being thrown, and callers test the outcome with
 * isAPICallSuccessfull.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Helpers of the v3 API for the help desk: failure and file responses, messages, and internal calls (get, list,
 * add, update, bulk delete, convenience operations) run through the entity handlers.
 */
public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    /**
     * Fully qualified name compared in isEntityDataCached against each class in the handler's
     * superclass chain, so handlers that extend this class count as cached too.
     */
    private static final String CACHED_ENTITY_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler";

    /**
     * Call counters keyed by client, HTTP method and URI, shared by all threads; entries are added
     * for each new key and, in this class, are only incremented and logged.
     */
    private static final Map<String, AtomicLong> EXTERNAL_API_USAGE = new ConcurrentHashMap<>();

    /** Writes a failure JSON (response_status with the message) with the HTTP status of the code. */
    public static void writeFailureResponse(HttpServletResponse response, int httpStatus, String message, Object additionalInfo) {
        // The message entry carries the caller's status code, while the outer response_status
        // always carries APICodes.FAILURE_CODE.
        JSONObject messageJSON = new JSONObject();
        messageJSON.put("status_code", httpStatus);
        messageJSON.put("type", MessageType.FAILED.getJSONName());
        messageJSON.put("message", message);
        // Keys of additionalInfo are put after status_code, type and message, so a key with one of
        // those names replaces the value set above; input that is not a JSONObject is ignored.
        if (additionalInfo instanceof JSONObject) {
            for (String key : ((JSONObject) additionalInfo).keySet()) {
                messageJSON.put(key, ((JSONObject) additionalInfo).get(key));
            }
        }
        JSONObject status = new JSONObject();
        status.put("status_code", APICodes.FAILURE_CODE);
        status.put("messages", new JSONArray().put(messageJSON));
        status.put("status", MessageType.FAILED.getJSONName());
        JSONObject body = new JSONObject().put("response_status", status);
        // callers pass an HTTP status (401) or an API code (4002, 4007), which has an HTTP status of its own
        response.setStatus(httpStatus < 1000 ? httpStatus : APIFrameworkUtil.getHttpStatusCode(httpStatus));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try {
            PrintWriter writer = response.getWriter();
            writer.print(body.toString());
            writer.flush();
        } catch (Exception ex) {
            // A failure to write is logged and swallowed, so the caller carries on as though the
            // body had been sent.
            LOGGER.log(Level.SEVERE, "Failure response not written", ex);
        }
    }

    /** Streams the file of the response as an attachment. */
    public static void writeFileInResponse(HttpServletRequest request, HttpServletResponse response, FileResponse fileResponse) throws Exception {
        String contentType = fileResponse.getContentType() != null ? fileResponse.getContentType() : "application/octet-stream";
        response.setStatus(200);
        response.setContentType(contentType);
        // Double quotes are removed from the given name so it cannot end the quoted filename in
        // the header early; when no name is given, the file's own name is used as it is.
        String fileName = fileResponse.getFileName() != null ? fileResponse.getFileName().replace("\"", "") : fileResponse.getFile().getName();
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        response.setContentLengthLong(fileResponse.getFile().length());
        // Try-with-resources closes only the file stream; the servlet output stream is flushed but
        // left open for the container to close.
        try (InputStream in = new FileInputStream(fileResponse.getFile())) {
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }

    /** Counts /api/v3 calls from outside clients, per client and path. */
    public static void trackExternalAPIUsage(String uri, HttpServletRequest request, String apiClient) {
        // For example a GET to /api/v3/requests with no client name gives the key "external GET
        // /api/v3/requests".
        String key = (apiClient == null ? "external" : apiClient) + " " + request.getMethod() + " " + uri;
        // computeIfAbsent creates the counter atomically, so two threads making the first call for
        // the same key still increment one shared counter.
        long count = EXTERNAL_API_USAGE.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
        LOGGER.log(Level.FINE, "External API call {0}: {1}", new Object[]{key, count});
    }

    /**
     * A bundle stored on the thread under "SDResourceBundle" takes priority; otherwise a new
     * bundle is built for the thread's locale, or for the JVM default locale when the thread has
     * none.
     */
    private static SDResourceBundle getBundle() {
        Object bundle = MDHThreadLocal.getAdditionalInfo("SDResourceBundle");
        if (bundle instanceof SDResourceBundle) {
            return (SDResourceBundle) bundle;
        }
        Locale locale = MDHThreadLocal.getLocale();
        return new SDResourceBundle(locale != null ? locale : Locale.getDefault());
    }

    /** The message for the key (the key itself when there is none). */
    public static String getI18NString(String key) {
        if (key == null) {
            return null;
        }
        // A key missing from the bundle, or any other lookup error, returns the key itself, so
        // callers always get text to show.
        try {
            return getBundle().getString(key);
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "No bundle for " + key, ex);
            return key;
        }
    }

    /**
     * Fills {0}, {1} and so on in the localized text with args; null args or null text return the
     * text as it is.
     */
    public static String getI18NString(String key, Object[] args) {
        String text = getI18NString(key);
        if (args == null || text == null) {
            return text;
        }
        try {
            // Each apostrophe is doubled because MessageFormat reads a single apostrophe as the
            // start of quoted text; for example "Can't open {0}" with args {"x"} gives "Can't open
            // x", while without doubling the apostrophe would vanish and {0} would stay unfilled.
            return MessageFormat.format(text.replace("'", "''"), args);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }

    /**
     * Passes straight to APIFrameworkUtil; the three-argument form lets the caller choose AND or
     * OR.
     */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return APIFrameworkUtil.mergeCriteria(first, second);
    }

    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        return APIFrameworkUtil.mergeCriteria(first, second, isAnd);
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String convenienceOperationName, boolean isReadOnly) {
        return APIFrameworkUtil.getAuthInfoForCustomOperation(entity, operation, navigationInfo, convenienceOperationName, isReadOnly);
    }

    public static Long checkAllowedValueAndGetId(Entity referringEntity, Field field, Long referringEntityId, Object value, Object currentValue) throws Exception {
        return APIFrameworkUtil.checkAllowedValueAndGetId(referringEntity, field, referringEntityId, value, currentValue);
    }

    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        return APIFrameworkUtil.getRefEntityPartialData(entity, id);
    }

    /** The operation of the entity with this name (roles and the like), null when it has none. */
    public static Operation getEntityOperation(Entity entity, String operationName) {
        return entity.getOperation(operationName);
    }

    /**
     * Whether the entity is served under the current licence: it exists, and the licence grants the module its
     * metadata names ("license_module"), if it names one.
     */
    public static boolean validateLicenseForEntity(String entityName) {
        // An unknown entity gives false; an entity whose metadata has no license_module gives true
        // without consulting the licence.
        Entity entity = Entity.getByName(entityName);
        String module = entity == null ? null : entity.getMeta().optString("license_module", null);
        return entity != null && (module == null || com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isModuleEnabled(module));
    }

    /** {value, display_value} of a date-time in milliseconds. */
    public static JSONObject getClientDateTimeObj(Object value) {
        JSONObject json = new JSONObject();
        if (value == null || value == JSONObject.NULL) {
            return json;
        }
        // The value must be numeric text or a number in epoch milliseconds; anything else makes
        // Long.parseLong throw NumberFormatException.
        long millis = Long.parseLong(value.toString());
        json.put("value", String.valueOf(millis));
        // A new SimpleDateFormat is made on each call, using English month names and the JVM's
        // default time zone.
        json.put("display_value", new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.ENGLISH).format(new Date(millis)));
        return json;
    }

    /** The text shown for a value of the field (a reference's name, a list's names joined, else the value). */
    public static String getDisplayValue(Field field, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            // Keys are tried in this order and the first one present and non-null wins, so
            // {"id":3,"name":"HR"} gives "HR"; an object with none of them gives its JSON text.
            for (String key : new String[]{"display_value", "name", "value", "id"}) {
                if (json.has(key) && !json.isNull(key)) {
                    return json.get(key).toString();
                }
            }
            return json.toString();
        }
        if (value instanceof JSONArray) {
            List<String> names = new ArrayList<>();
            // Each array item is resolved by recursion, so ["a",{"name":"b"}] gives "a, b"; a null
            // item adds the word "null" to the joined text.
            for (Object item : (JSONArray) value) {
                names.add(getDisplayValue(field, item));
            }
            return String.join(", ", names);
        }
        return value.toString();
    }

    /** The field a dotted path names, from the entity through reference fields ("requester.department.name"). */
    public static Field getFieldForXPath(Entity entity, String xPath) {
        List<Field> fields = parseFieldsFromXPath(entity, xPath);
        return fields == null || fields.isEmpty() ? null : fields.get(fields.size() - 1);
    }

    /** The fields along a dotted path; null when a step names no field. */
    public static List<Field> parseFieldsFromXPath(Entity entity, String xPath) {
        ArrayList<Field> fields = new ArrayList<>();
        Entity current = entity;
        // For "requester.department.name", requester is looked up on the entity, department on
        // requester's reference entity, and name on department's reference entity; the reference
        // entity of the last field is never used.
        for (String name : xPath.split("\\.")) {
            // A step after a field that refers to no entity cannot be resolved, so the whole path
            // gives null rather than a partial list.
            if (current == null) {
                return null;
            }
            Field field = EntityFields.getFieldByName(current, name);
            if (field == null) {
                return null;
            }
            fields.add(field);
            current = field.getRefEntity();
        }
        return fields;
    }

    /** Whether the entity's handler keeps its records cached (a CachedEntityHandler, looked up by name). */
    public static boolean isEntityDataCached(Entity entity) throws SDPAPIException {
        // Walks the handler's class and each of its superclasses, comparing names, so a handler
        // that extends the cached handler at any depth returns true.
        for (Class<?> type = entity.getHandlerInstance().getClass(); type != null; type = type.getSuperclass()) {
            if (CACHED_ENTITY_HANDLER.equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        if (apiRequest == null) {
            return false;
        }
        // The response on the result takes priority over the request's own response, because run
        // builds the result from the request's response at the end.
        if (apiRequest.result != null && apiRequest.result.er != null) {
            return apiRequest.result.er.getFinalStatus() == MessageType.SUCCESS;
        }
        return apiRequest.er != null && apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
    }

    /**
     * The record as a bean (internal GET without authorisation, under the parent of the current request when that
     * request serves the same entity), null when it cannot be read.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long id) throws Exception {
        APIRequest current = APIContext.getAPIRequest();
        // The current request's parent chain is reused only when that request serves the same
        // entity; otherwise the record is read as a top-level record.
        NavigationInfo navigationInfo = current != null && current.entity != null && current.entity.getName().equals(entityName) ? current.navigationInfo : null;
        // Authorisation and basic validation are both skipped, so the read does not depend on the
        // current user's permissions.
        APIRequest request = invoke(entityName, id, null, navigationInfo, null, EntityOperation.GET, null, null, null, null, true, true, null);
        if (!isAPICallSuccessfull(request)) {
            return null;
        }
        Object data = request.result.er.getData();
        if (data instanceof EntityBeanObject) {
            return (EntityBeanObject) data;
        }
        // A handler may return a bean or a JSON record; the JSON is turned into a bean, and any
        // other data gives null.
        return data instanceof JSONObject ? EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), (JSONObject) data) : null;
    }

    /** The path of a record or list: the parent chain, the entity's plural name, the id and the operation. */
    public static String constructPath(NavigationInfo navigationInfo, Entity entity, Long entityId, String operationName, String suffix, boolean withPrefix) {
        // Without navigation info the result is like "/requests/5/close"; with a parent request 5
        // and reference field notes it is like "/requests/5/notes/7". When navigation info is
        // present, the entity argument is not used.
        StringBuilder path = new StringBuilder();
        if (navigationInfo != null) {
            path.append(constructParentPath(navigationInfo));
            path.append('/').append(navigationInfo.getRefField().getName());
        } else {
            path.append('/').append(entity.getPluralName());
        }
        if (entityId != null) {
            path.append('/').append(entityId);
        }
        if (operationName != null && !operationName.isEmpty()) {
            path.append('/').append(operationName);
        }
        if (suffix != null) {
            path.append(suffix);
        }
        // The prefix is added only on request, giving for example "/api/v3/requests/5/close".
        return withPrefix ? "/api/v3" + path : path.toString();
    }

    /**
     * Builds the chain outermost first by recursion: a grandparent problem 1 with reference field
     * tasks and parent id 3 gives "/problems/1/tasks/3".
     */
    private static String constructParentPath(NavigationInfo navigationInfo) {
        StringBuilder path = new StringBuilder();
        NavigationInfo grandParent = navigationInfo.getGrandParentInfo();
        if (grandParent != null) {
            path.append(constructParentPath(grandParent)).append('/').append(grandParent.getRefField().getName());
        } else {
            path.append('/').append(navigationInfo.getParentEntity().getPluralName());
        }
        path.append('/').append(navigationInfo.getParentId());
        return path.toString();
    }

    // ---- internal calls ----

    /** GET of one record; the third argument is a path or a set of fields (unused). */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, Object pathOrFields, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, Boolean isInternal, HashMap<String, String> transientValues) throws Exception {
        // Only a String is taken as a request path; any other object leaves the path null.
        String reqPath = pathOrFields instanceof String ? (String) pathOrFields : null;
        // isTrue treats null Boolean flags as false, so authorisation and basic validation stay on
        // unless a flag is exactly TRUE.
        return invoke(entityName, entityId, null, null, reqPath, EntityOperation.GET, null, userId, null, null,
                isTrue(skipAuthorization), isTrue(skipBasicValidation), transientValues);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, String reqPath, NavigationInfo navigationInfo, boolean skipAuthorization,
            boolean skipBasicValidation) throws Exception {
        return invoke(entityName, null, null, navigationInfo, reqPath, EntityOperation.GET, input, null, null, null,
                skipAuthorization, skipBasicValidation, null);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String reqPath, String responseName,
            Long userId, boolean skipAuthorization, boolean skipBasicValidation, String convenienceOperationName, HashMap params,
            HashMap transientValues, Boolean isInternal) throws Exception {
        return invoke(entityName, null, null, navigationInfo, reqPath, EntityOperation.GET, input, userId, convenienceOperationName, params,
                skipAuthorization, skipBasicValidation, transientValues);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String reqPath, String responseName,
            Long userId, boolean skipAuthorization, boolean skipBasicValidation, String convenienceOperationName, HashMap params,
            HashMap transientValues, boolean isInternal, boolean fromReport) throws Exception {
        // Uses prepare and run separately rather than invoke, so the fromReport policy can be set
        // on the request before the handler sees it.
        APIRequest request = prepare(entityName, null, null, navigationInfo, reqPath, EntityOperation.GET, input, userId, convenienceOperationName,
                params, skipAuthorization, skipBasicValidation, transientValues);
        request.requestPolicy.fromReport = fromReport;
        return run(request);
    }

    /** The records of a list call with the given list_info as a JSON array (empty when the call fails). */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject input, NavigationInfo navigationInfo, boolean skipAuthorization,
            boolean skipBasicValidation) throws Exception {
        // The criteria go under "list_info" in the input; the null argument is the request path,
        // because this overload takes the path before the navigation info.
        APIRequest request = invokeListAPICall(entityName, new JSONObject().put("list_info", input), null, navigationInfo, skipAuthorization, skipBasicValidation);
        JSONArray array = new JSONArray();
        // Records are copied only when the call succeeded and the data is a JSONObject array;
        // otherwise the array stays empty rather than signalling failure.
        if (isAPICallSuccessfull(request) && request.result.er.getData() instanceof JSONObject[]) {
            for (JSONObject record : (JSONObject[]) request.result.er.getData()) {
                array.put(record);
            }
        }
        return array;
    }

    public static APIRequest invokeAddAPI(String entityName, NavigationInfo navigationInfo, JSONObject input, Long userId, boolean skipAuthorization,
            boolean skipBasicValidation, boolean fromClient, boolean isImport, HashMap transientValues, boolean isInternal, boolean beginNewTxn) throws Exception {
        // Same as the overload below, with fromReport set to false.
        return invokeAddAPI(entityName, navigationInfo, input, userId, skipAuthorization, skipBasicValidation, fromClient, isImport, transientValues,
                isInternal, beginNewTxn, false);
    }

    public static APIRequest invokeAddAPI(String entityName, NavigationInfo navigationInfo, JSONObject input, Long userId, boolean skipAuthorization,
            boolean skipBasicValidation, boolean fromClient, boolean isImport, HashMap transientValues, boolean isInternal, boolean beginNewTxn,
            boolean fromReport) throws Exception {
        // The record is wrapped under the entity's name, so callers may pass either the bare
        // record or the wrapped input.
        APIRequest request = prepare(entityName, null, null, navigationInfo, null, EntityOperation.ADD, wrap(entityName, input), userId, null, null,
                skipAuthorization, skipBasicValidation, transientValues);
        request.requestPolicy.fromClient = fromClient;
        request.requestPolicy.isImport = isImport;
        request.requestPolicy.fromReport = fromReport;
        // beginNewTxn is set on the request for the handler to read; this class does not open a
        // transaction itself.
        request.beginNewTxn = beginNewTxn;
        return run(request);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, NavigationInfo navigationInfo, JSONObject input, Long userId,
            boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, boolean isImport, HashMap transientValues, boolean isInternal,
            boolean beginNewTxn) throws Exception {
        APIRequest request = prepare(entityName, entityId, null, navigationInfo, null, EntityOperation.UPDATE, wrap(entityName, input), userId, null,
                null, skipAuthorization, skipBasicValidation, transientValues);
        request.requestPolicy.fromClient = fromClient;
        request.requestPolicy.isImport = isImport;
        request.beginNewTxn = beginNewTxn;
        return run(request);
    }

    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIds, NavigationInfo navigationInfo, Long userId, Boolean skipAuthorization,
            Boolean skipBasicValidation, Boolean fromClient, HashMap transientValues, Boolean isImport) throws Exception {
        // Ids go in as an array with no single entity id, so the handler receives a delete of
        // several records.
        APIRequest request = prepare(entityName, null, entityIds, navigationInfo, null, EntityOperation.DELETE, null, userId, null, null,
                isTrue(skipAuthorization), isTrue(skipBasicValidation), transientValues);
        request.requestPolicy.fromClient = isTrue(fromClient);
        request.requestPolicy.isImport = isTrue(isImport);
        return run(request);
    }

    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String reqPath, EntityOperation operation, JSONObject input,
            Long userId, String convenienceOperationName, HashMap params, Boolean skipAuthorization, Boolean skipBasicValidation, Boolean fromClient,
            Boolean isImport, HashMap transientValues, boolean fromReport) throws Exception {
        // No navigation info is passed, so a parent chain can come only from reqPath, which
        // prepare parses.
        APIRequest request = prepare(entityName, entityId, null, null, reqPath, operation, input, userId, convenienceOperationName, params,
                isTrue(skipAuthorization), isTrue(skipBasicValidation), transientValues);
        request.requestPolicy.fromClient = isTrue(fromClient);
        request.requestPolicy.isImport = isTrue(isImport);
        request.requestPolicy.fromReport = fromReport;
        return run(request);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            String convenienceOperationName, boolean skipAuthorization, Long userId, boolean skipBasicValidation, HashMap transientValues) throws Exception {
        return invoke(entityName, entityId, null, navigationInfo, null, operation, input, userId, convenienceOperationName, null,
                skipAuthorization, skipBasicValidation, transientValues);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject input, NavigationInfo navigationInfo,
            String convenienceOperationName, Long userId, boolean skipAuthorization, boolean skipBasicValidation, boolean fromClient, HashMap params,
            boolean isInternal, HashMap transientValues, boolean fromReport) throws Exception {
        APIRequest request = prepare(entityName, entityId, null, navigationInfo, null, operation, input, userId, convenienceOperationName, params,
                skipAuthorization, skipBasicValidation, transientValues);
        request.requestPolicy.fromClient = fromClient;
        request.requestPolicy.fromReport = fromReport;
        return run(request);
    }

    /** Runs a prepared request through its handler; the result holds the failure when it fails. */
    public static APIResult invokeAPIRequest(APIRequest request) throws Exception {
        // Returns only the result; because run catches handler exceptions, a failed call appears
        // here as failure messages rather than as a thrown exception.
        return run(request).result;
    }

    private static boolean isTrue(Boolean value) {
        // Null and FALSE both give false.
        return Boolean.TRUE.equals(value);
    }

    /** input_data for a record: the record under the entity's name unless it is given that way already. */
    private static JSONObject wrap(String entityName, JSONObject input) {
        // For entity "request", {"subject":"x"} becomes {"request":{"subject":"x"}}, while input
        // already keyed by "request" is kept; null stays null and prepare replaces it with an
        // empty object.
        if (input == null || input.has(entityName)) {
            return input;
        }
        return new JSONObject().put(entityName, input);
    }

    private static APIRequest invoke(String entityName, Long entityId, Long[] entityIds, NavigationInfo navigationInfo, String reqPath,
            EntityOperation operation, JSONObject input, Long userId, String convenienceOperationName, Map params, boolean skipAuthorization,
            boolean skipBasicValidation, Map transientValues) throws Exception {
        return run(prepare(entityName, entityId, entityIds, navigationInfo, reqPath, operation, input, userId, convenienceOperationName, params,
                skipAuthorization, skipBasicValidation, transientValues));
    }

    /**
     * Builds an internal request. A path (relative to /api/v3, with an optional query) gives the entity, id,
     * parent chain and convenience operation that the arguments leave out.
     */
    private static APIRequest prepare(String entityName, Long entityId, Long[] entityIds, NavigationInfo navigationInfo, String reqPath,
            EntityOperation operation, JSONObject input, Long userId, String convenienceOperationName, Map params, boolean skipAuthorization,
            boolean skipBasicValidation, Map transientValues) throws Exception {
        Entity entity = Entity.getByName(entityName);
        Map<String, String> queryParams = new HashMap<>();
        String convenienceOperationParam = null;
        if (reqPath != null && !reqPath.trim().isEmpty()) {
            String path = reqPath.trim();
            // Paths are accepted with or without the /api/v3 prefix, so
            // "/api/v3/requests/5/notes?fields=id" and "requests/5/notes?fields=id" both end up as
            // "/requests/5/notes" with query fields=id.
            if (path.startsWith("/api/v3")) {
                path = path.substring("/api/v3".length());
            }
            int queryIndex = path.indexOf('?');
            if (queryIndex != -1) {
                // Pairs without '=' or with an empty name are skipped, a repeated name keeps its
                // last value, and values are used as written with no URL decoding.
                for (String pair : path.substring(queryIndex + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        queryParams.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                path = path.substring(0, queryIndex);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            URIParseResult parsed = APIRequest.parseURL(path);
            // Values passed as arguments take priority; the parsed path only fills in what the
            // caller left null.
            if (entity == null) {
                entity = parsed.entity;
            }
            if (navigationInfo == null) {
                navigationInfo = parsed.navigationInfo;
            }
            if (entityId == null) {
                entityId = parsed.entityId;
            }
            if (convenienceOperationName == null) {
                convenienceOperationName = parsed.convenienceOperationName;
            }
            // The convenience operation parameter always comes from the path, even when the caller
            // names the operation.
            convenienceOperationParam = parsed.convenienceOperationParam;
        }
        if (entity == null) {
            // Thrown when neither the entity name nor the path identifies an entity, before any
            // request is built.
            throw new SDPAPIException(4007);
        }
        // Explicit params are added after the query string, so a param with the same name replaces
        // the query value; keys and values are turned into strings.
        if (params != null) {
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                queryParams.put(String.valueOf(key), value == null ? null : value.toString());
            }
        }
        InputData inputData = InputData.fromRequest(input != null ? input : new JSONObject(), entity, entityId, entityIds, queryParams);
        // The true argument builds the request as an internal one, set up from the resolved
        // entity, id and parent chain.
        APIRequest request = APIRequest.getInstance(inputData, navigationInfo, true, operation);
        request.entity = entity;
        request.entityId = entityId;
        request.reqPath = reqPath;
        request.convenienceOperationName = convenienceOperationName;
        request.convenienceOperationParam = convenienceOperationParam;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        request.requestPolicy.skipBasicValidation = skipBasicValidation;
        // The request keeps its own user id unless the caller gives one, so a null userId does not
        // clear it.
        if (userId != null) {
            request.userId = userId;
        }
        // Each request gets a fresh response object for its entity, which collects the handler's
        // messages and any failure added by run.
        request.er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(entity.getName());
        if (transientValues != null) {
            for (Object key : transientValues.keySet()) {
                request.setTransientValue(String.valueOf(key), transientValues.get(key));
            }
        }
        return request;
    }

    /** Runs the request through its entity's handler, keeping the caller's request in the context. */
    private static APIRequest run(APIRequest request) {
        // The caller's request is saved so that a nested internal call does not leave the inner
        // request as the context's current request.
        APIRequest callerRequest = APIContext.getAPIRequest();
        try {
            APIContext.setAPIrequest(request);
            request.getAPIHandler().handleAPICall(request);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Internal API call on " + request.entity.getName() + " failed", ex);
            EntityMessages messages = new EntityMessages(request.entityId);
            messages.addFailure(ex);
            request.er.addMessages(messages);
            request.result = new APIResult(request.er);
        } finally {
            // The context is restored to the caller's request, or cleared when there was none,
            // whether the handler succeeded or failed.
            if (callerRequest != null) {
                APIContext.setAPIrequest(callerRequest);
            } else {
                APIContext.removeAPIRequest();
            }
        }
        // A handler that finishes without setting a result still leaves one built from the
        // response, so request.result is never null after run.
        if (request.result == null) {
            request.result = new APIResult(request.er);
        }
        return request;
    }
}
