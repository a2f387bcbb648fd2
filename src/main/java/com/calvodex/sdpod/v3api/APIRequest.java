/*
 * Models one v3 call from parsing to response. The HTTP getInstance runs getPathAfterPrefix and
 * parsePath to fill entity, id, navigation chain and convenience operation, then reads input_data
 * and ids into an InputData. It creates the response holder er, stores uploaded files as the
 * transient value "files" and publishes the request to APIContext. The internal forms pick the
 * target entity from the navigation field or the input. beginTxn, commitTxn and endTxn use
 * ownsTransaction so that only the request that began a transaction commits or rolls it back.
 * Sub-requests share their parent's policy object.
 */
package com.calvodex.sdpod.v3api;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * One v3 API call: what the URL names (entity, id, parent chain, convenience operation), the input, the policy,
 * the user, the response being built and the result. getInstance(request, response, operation) parses an HTTP
 * call; the other getInstance forms build internal calls.
 */
public class APIRequest {

    private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

    /**
     * Stripped only when the servlet gives no path info.
     */
    private static final String API_PREFIX = "/api/v3";

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public InputData inputData;
    /**
     * addSubRequest hands this same object to sub-requests, so a policy change made through one is
     * seen by all of them.
     */
    public APIRequestPolicy requestPolicy = new APIRequestPolicy();
    public APIResult result;
    public EntityOrRelationshipResponse er;
    public AuthInfo authInfo;
    public Long userId;
    public String reqPath;
    public String firstTokenInPath;
    public boolean isInternalReq;
    public boolean beginNewTxn = true;

    /**
     * Holds values such as "files", and "fromWebClient" and "fromMobileClient", which count only
     * when set to Boolean.TRUE.
     */
    private final Map<String, Object> transientValues = new HashMap<>();
    private final List<SubApiRequest> subRequests = new ArrayList<>();
    private final List<EntityEvent> events = new ArrayList<>();
    /**
     * True only from a beginTxn that actually began a transaction until commitTxn or endTxn clears
     * it.
     */
    private boolean ownsTransaction;

    protected APIRequest() {
    }

    /**
     * Parses an HTTP call: the path after /api/v3 gives the entity (first segment, its API path), an optional
     * numeric id, then either a sub-entity (a field of the record, "/requests/12/notes") or a convenience
     * operation (a leading "_" is dropped) with an optional parameter. input_data comes from the parameter or the
     * body. An unknown entity or sub-entity answers 4007.
     */
    public static APIRequest getInstance(HttpServletRequest request, HttpServletResponse response, EntityOperation operation) throws Exception {
        String path = getPathAfterPrefix(request);
        Map<String, String> requestParams = new LinkedHashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // input_data, in any case, is left out of the plain parameters because readInputData
            // parses it on its own; getParameter keeps only the first value of a repeated
            // parameter.
            if (!"input_data".equalsIgnoreCase(name)) {
                requestParams.put(name, request.getParameter(name));
            }
        }
        APIRequest apiRequest = new APIRequest();
        apiRequest.operation = operation;
        apiRequest.reqPath = path;
        apiRequest.requestPolicy.fromClient = true;
        apiRequest.userId = MDHThreadLocal.getUserId();
        // The path is parsed before the input is read because createInputData needs the entity and
        // id. An unknown entity answers 4007 before the body is touched.
        apiRequest.parsePath(path);
        JSONObject inputJSON = readInputData(request);
        // "3, 7" gives [3, 7]; no ids parameter gives null.
        Long[] ids = parseIds(request.getParameter("ids"));
        apiRequest.inputData = createInputData(inputJSON, apiRequest.entity, apiRequest.entityId, ids, requestParams);
        // Named after the final entity of the path, so "/requests/12/notes" answers under the
        // notes entity's name.
        apiRequest.er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
        String contentType = request.getContentType();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            List<Part> files = new ArrayList<>();
            for (Part part : request.getParts()) {
                // Only parts with a non-empty submitted file name are kept; plain form fields in a
                // multipart body are skipped.
                if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
                    files.add(part);
                }
            }
            apiRequest.setTransientValue("files", files);
        }

        // Other code reads the current call through APIContext, which keeps it on the thread until
        // clearThreadLocal.
        APIContext.setURIContext(apiRequest.getURIParseResult());
        APIContext.setAPIrequest(apiRequest);
        return apiRequest;
    }

    /** An internal call on the entity of the input (or the sub-entity the navigation info leads to). */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternal, EntityOperation operation) throws Exception {
        APIRequest apiRequest = new APIRequest();
        apiRequest.operation = operation;
        apiRequest.navigationInfo = navigationInfo;
        apiRequest.inputData = inputData;
        apiRequest.isInternalReq = isInternal;
        // The entity the navigation field points to wins over the input's own entity.
        Entity target = navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getRefEntity() : null;
        if (target == null && inputData != null) {
            target = inputData.getEntity();
        }
        if (target == null) {
            throw new SDPAPIException(4007);
        }
        apiRequest.entity = target;
        // When the target is a sub-entity, the input's id belongs to the parent, so entityId stays
        // null.
        if (inputData != null && target.equals(inputData.getEntity())) {
            apiRequest.entityId = inputData.getEntityId();
        }
        // Uses the userId of the request already on the thread, else the thread's MDH user.
        apiRequest.userId = APIContext.getLoggedInUserId();
        apiRequest.er = new EntityOrRelationshipResponse(target.getName());
        return apiRequest;
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternal, EntityOperation operation,
            boolean skipAuthorization, Map<String, Object> transientValues) throws Exception {
        APIRequest apiRequest = getInstance(inputData, navigationInfo, isInternal, operation);
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        if (transientValues != null) {
            // Copies the entries into this request's own map; later changes to the caller's map do
            // not reach it.
            apiRequest.transientValues.putAll(transientValues);
        }
        return apiRequest;
    }

    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isInternal, EntityOperation operation,
            boolean skipAuthorization, boolean skipBasicValidation, Long userId) throws Exception {
        APIRequest apiRequest = getInstance(inputData, navigationInfo, isInternal, operation);
        apiRequest.requestPolicy.skipAuthorization = skipAuthorization;
        apiRequest.requestPolicy.skipBasicValidation = skipBasicValidation;
        // A null userId keeps the user taken from the context.
        if (userId != null) {
            apiRequest.userId = userId;
        }
        return apiRequest;
    }

    /** What a v3 path (after /api/v3) names; 4007 when it names no entity. */
    public static URIParseResult parseURL(String path) throws SDPAPIException {
        // A throwaway instance is used, so parsing stores nothing in APIContext.
        APIRequest parsed = new APIRequest();
        parsed.parsePath(path);
        return parsed.getURIParseResult();
    }

    /** The request path after /api/v3 (the servlet's path info, else taken from the URI). */
    static String getPathAfterPrefix(HttpServletRequest request) {
        // With no path info, the context path and then "/api/v3" are cut from the URI, so
        // "/app/api/v3/requests/12" under context "/app" gives "/requests/12". A URI without the
        // prefix is returned as it stands, and null becomes "".
        String path = request.getPathInfo();
        if (path == null) {
            String uri = request.getRequestURI();
            String contextPath = request.getContextPath();
            if (uri != null && contextPath != null && uri.startsWith(contextPath)) {
                uri = uri.substring(contextPath.length());
            }
            path = uri != null && uri.startsWith(API_PREFIX) ? uri.substring(API_PREFIX.length()) : uri;
        }
        return path == null ? "" : path;
    }

    /** Fills entity, id, navigation info and convenience operation from a path such as "/requests/12/notes". */
    void parsePath(String path) throws SDPAPIException {
        String pathOnly = path;
        int queryIndex = pathOnly.indexOf('?');
        if (queryIndex != -1) {
            pathOnly = pathOnly.substring(0, queryIndex);
        }
        List<String> segments = new ArrayList<>();
        // Empty segments are dropped, so "//requests//12/" yields [requests, 12].
        for (String segment : pathOnly.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        if (segments.isEmpty()) {
            throw new SDPAPIException(4007);
        }
        // Set before any check below, so it keeps the first segment even when parsing then fails.
        firstTokenInPath = segments.get(0);
        // The entity is looked up by API path first, then by name.
        Entity current = Entity.getByPath("/" + firstTokenInPath);
        if (current == null) {
            current = Entity.getByName(firstTokenInPath);
        }
        if (current == null) {
            LOGGER.log(Level.FINE, "No entity for the path {0}", path);
            throw new SDPAPIException(4007);
        }
        Long currentId = null;
        NavigationInfo navInfo = null;
        int index = 1;
        while (index < segments.size()) {
            String segment = segments.get(index);
            // Only the first numeric segment after an entity becomes its id. In "/requests/12/34",
            // "34" is not a field, so it becomes the convenience operation.
            if (currentId == null && isId(segment)) {
                try {
                    // isId allows 19 digits, but a value above Long.MAX_VALUE still fails here and
                    // answers 4007.
                    currentId = Long.valueOf(segment);
                } catch (NumberFormatException ex) {
                    throw new SDPAPIException(4007);
                }
                index++;
                continue;
            }
            // Fields are looked up only after an id, so "/requests/notes" makes "notes" a
            // convenience operation.
            Field field = currentId != null ? EntityFields.getFieldByName(current, segment) : null;
            if (field != null && field.getRefEntity() != null && !segment.startsWith("_")) {
                // Each step links a NavigationInfo to the previous one and resets the id.
                // "/requests/12/notes/5" ends with entity notes, id 5, and navigation (requests,
                // 12, notes).
                navInfo = new NavigationInfo(current, currentId, field, navInfo);
                current = field.getRefEntity();
                currentId = null;
                index++;
                continue;
            }
            // "_close" gives "close"; a bare "_" is empty and answers 4007.
            convenienceOperationName = segment.startsWith("_") ? segment.substring(1) : segment;
            if (convenienceOperationName.isEmpty()) {
                throw new SDPAPIException(4007);
            }
            if (index + 1 < segments.size()) {
                // The rest of the path is the parameter, so "/requests/12/_assign/a/b" gives
                // operation "assign" and parameter "a/b".
                convenienceOperationParam = String.join("/", segments.subList(index + 1, segments.size()));
            }
            break;
        }
        // Assigned only after the loop, so a failed parse leaves entity, id and navigation info as
        // they were.
        entity = current;
        entityId = currentId;
        navigationInfo = navInfo;
    }

    private static boolean isId(String segment) {
        if (segment.isEmpty() || segment.length() > 19) {
            return false;
        }
        for (char c : segment.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    private static Long[] parseIds(String ids) throws SDPAPIException {
        // Returns null rather than an empty array for a blank value. Any empty or non-numeric
        // part, as in "1,,2", answers 4001 for "ids".
        if (ids == null || ids.trim().isEmpty()) {
            return null;
        }
        String[] parts = ids.split(",");
        Long[] values = new Long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (!isId(part)) {
                throw new SDPAPIException(4001, "ids");
            }
            try {
                values[i] = Long.valueOf(part);
            } catch (NumberFormatException ex) {
                throw new SDPAPIException(4001, "ids");
            }
        }
        return values;
    }

    /** input_data from the parameter, else from the body (JSON, or a form body "input_data=..."). */
    private static JSONObject readInputData(HttpServletRequest request) throws Exception {
        String input = request.getParameter("input_data");
        if (input == null) {
            input = request.getParameter("INPUT_DATA");
        }
        // The body is read only for methods other than GET, and only when neither parameter
        // spelling is present.
        if (input == null && !"GET".equalsIgnoreCase(request.getMethod())) {
            input = readBody(request);
            if (input != null && input.startsWith("input_data=")) {
                // A form body is URL-decoded, so "+" becomes a space.
                input = URLDecoder.decode(input.substring("input_data=".length()), StandardCharsets.UTF_8.name());
            }
        }
        if (input == null || input.trim().isEmpty()) {
            // An empty input gives an empty object, so callers always get a non-null JSONObject.
            return new JSONObject();
        }
        try {
            return new JSONObject(input);
        } catch (JSONException ex) {
            LOGGER.log(Level.FINE, "input_data is not JSON", ex);
            throw new SDPAPIException(4001, "input_data");
        }
    }

    private static String readBody(HttpServletRequest request) {
        String contentType = request.getContentType();
        // Multipart bodies are skipped here; their files are taken through getParts.
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = request.getReader();
            String line;
            // readLine drops the line breaks, so the lines are joined with nothing between them.
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
        } catch (IOException | IllegalStateException ex) {
            LOGGER.log(Level.FINE, "Request body not read", ex);
            return null;
        }
        return body.toString().trim();
    }

    static InputData createInputData(JSONObject inputJSON, Entity entity, Long entityId, Long[] ids, Map<String, String> params) throws SDPAPIException {
        try {
            return InputData.fromRequest(inputJSON, entity, entityId, ids, params);
        } catch (JSONException ex) {
            LOGGER.log(Level.FINE, "list_info not valid", ex);
            throw new SDPAPIException(4001, "list_info");
        } catch (IllegalArgumentException ex) {
            LOGGER.log(Level.FINE, "list_info not valid", ex);
            // A message starting with "list_info" is passed on as the faulty field name, else
            // plain "list_info" is reported.
            String field = ex.getMessage() != null && ex.getMessage().startsWith("list_info") ? ex.getMessage() : "list_info";
            throw new SDPAPIException(4001, field);
        }
    }

    URIParseResult getURIParseResult() {
        // Builds a new snapshot on each call, so later changes to the request do not show in it.
        URIParseResult uriParseResult = new URIParseResult();
        uriParseResult.entity = entity;
        uriParseResult.entityId = entityId;
        uriParseResult.navigationInfo = navigationInfo;
        uriParseResult.convenienceOperationName = convenienceOperationName;
        uriParseResult.convenienceOperationParam = convenienceOperationParam;
        uriParseResult.firstTokenInPath = firstTokenInPath;
        return uriParseResult;
    }

    public APIHandler getAPIHandler() throws SDPAPIException {
        return entity.getHandlerInstance();
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public boolean isInternalCall() {
        return isInternalReq;
    }

    public boolean isExternalCall() {
        // requestSource defaults to INTERNAL, and the HTTP getInstance sets only fromClient, so
        // this holds only when a caller sets requestSource.
        return !isInternalReq && requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
    }

    public boolean isFromWebClient() {
        return Boolean.TRUE.equals(transientValues.get("fromWebClient"));
    }

    public boolean isFromMobileClient() {
        return Boolean.TRUE.equals(transientValues.get("fromMobileClient"));
    }

    /** A call on several records at once: no id in the URL and ids in the input. */
    public boolean isBulkOperation() {
        // Holds only without an id in the URL and with a non-empty ids array.
        return entityId == null && inputData != null && inputData.getEntityIDs() != null && inputData.getEntityIDs().length > 0;
    }

    public boolean isSubRequest() {
        return false;
    }

    /** A request for a sub-entity of this record (reached by the field), run with this request. */
    public SubApiRequest addSubRequest(Field field, InputData data, Boolean isInternal) {
        SubApiRequest subRequest = new SubApiRequest(this);
        subRequest.entity = field.getRefEntity();
        // The parent's entity, id and navigation chain become the sub-request's navigation. The
        // operation, user and policy object are taken over, and a null isInternal inherits the
        // parent's flag.
        subRequest.navigationInfo = new NavigationInfo(entity, entityId, field, navigationInfo);
        subRequest.inputData = data;
        subRequest.operation = operation;
        subRequest.isInternalReq = isInternal != null ? isInternal : isInternalReq;
        subRequest.userId = userId;
        subRequest.requestPolicy = requestPolicy;
        // With no entity behind the field, the response is named after the field.
        subRequest.er = new EntityOrRelationshipResponse(subRequest.entity != null ? subRequest.entity.getName() : field.getName());
        subRequests.add(subRequest);
        return subRequest;
    }

    public void appendEvent(EntityEvent event) {
        events.add(event);
    }

    /** Begins a transaction unless one is already open on this thread (then the outer one decides). */
    public void beginTxn() throws Exception {
        TransactionManager transactionManager = DataAccess.getTransactionManager();
        // Inside an open transaction this request joins it and ownsTransaction stays false, so
        // commitTxn and endTxn leave the outer transaction alone.
        if (transactionManager.getStatus() == Status.STATUS_NO_TRANSACTION) {
            transactionManager.begin();
            ownsTransaction = true;
        }
    }

    public void commitTxn() throws Exception {
        if (ownsTransaction) {
            DataAccess.getTransactionManager().commit();
            // Cleared only after a successful commit; if commit throws, the flag stays set and
            // endTxn will try a rollback.
            ownsTransaction = false;
        }
    }

    /** Rolls back the transaction this request began if it was not committed. */
    public void endTxn() throws Exception {
        if (ownsTransaction) {
            // Cleared before the rollback, so a failing rollback is not tried again.
            ownsTransaction = false;
            TransactionManager transactionManager = DataAccess.getTransactionManager();
            // The status check skips the rollback when the transaction has already ended.
            if (transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) {
                transactionManager.rollback();
            }
        }
    }

    /** A request for a sub-entity made while its parent request runs. */
    public static class SubApiRequest extends APIRequest {

        private final APIRequest parentRequest;

        SubApiRequest(APIRequest parentRequest) {
            this.parentRequest = parentRequest;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }
    }
}
