/*
 * Static helpers for the v3 API. They combine criteria, write a servlet response, and turn a path
 * into navigation info and check its parent chain. They also resolve a reference value to a record
 * id, find inactive or dynamic fields, and compare two field values. Reference checks go through
 * the referred entity's handler, cast to PreDefaultEntityHandler. valueDiffers relies on the
 * recursive normalize so that differently shaped values of the same thing compare equal. The class
 * holds no mutable state; getInactiveField and getInactiveValueForField both read INACTIVE_FIELDS
 * in its listed order.
 */
package com.calvodex.sdpod.v3api.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.APICodes;

/**
 * Helpers of the v3 framework: criteria merging, URL to navigation info, reference checks, inactive fields,
 * value comparison and writing a response.
 */
public class APIFrameworkUtil {

    private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());

    /** Fields that mark a record inactive, with the value that means inactive. */
    private static final String[][] INACTIVE_FIELDS = {{"deleted", "true"}, {"inactive", "true"}, {"is_active", "false"}};

    /**
     * Defaults to AND; when both sides are null the result is null.
     */
    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /** first AND second (isAnd) or first OR second; a null side gives the other. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return isAnd ? first.and(second) : first.or(second);
    }

    public static int getHttpStatusCode(int errorCode) {
        return APICodes.getHttpStatus(errorCode);
    }

    public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) {
        // Content type, encoding and status are set before getWriter, since an encoding set after
        // the writer is obtained has no effect on it.
        response.setContentType(contentType);
        response.setCharacterEncoding("UTF-8");
        response.setStatus(status);
        try {
            PrintWriter writer = response.getWriter();
            writer.print(body);
            writer.flush();
        } catch (IOException ex) {
            // A failed write is only logged, so the caller gets no exception and the status may
            // already be sent.
            LOGGER.log(Level.SEVERE, "Response not written", ex);
        }
    }

    /** The navigation info of a v3 path ("/requests/5/notes/7": the request 5 and its field notes); null at top level. */
    public static NavigationInfo getNavigationInfo(String path) throws Exception {
        return parse(path).navigationInfo;
    }

    private static URIParseResult parse(String path) throws Exception {
        // An absolute path loses its "/api/v3" prefix, so "/api/v3/requests/5/notes" is parsed as
        // "/requests/5/notes"; any other path is parsed as given.
        String relativePath = path.startsWith("/api/v3") ? path.substring("/api/v3".length()) : path;
        return APIRequest.parseURL(relativePath);
    }

    /** Refuses (4007) a URL whose parent record does not exist or does not lead to the entity. */
    public static void validateURL(NavigationInfo navigationInfo, Entity entity, Long[] ids) throws Exception {
        // A top-level URL has no parent chain to check.
        if (navigationInfo == null) {
            return;
        }
        Field refField = navigationInfo.getRefField();
        // The parent's field must refer to the requested entity by name; for example, a path
        // ending in notes but handled for the entity tasks is refused.
        if (refField == null || refField.getRefEntity() == null || !refField.getRefEntity().getName().equals(entity.getName())) {
            throw new SDPAPIException(4007);
        }
        // The parent record is looked up only when the path names a parent id.
        if (navigationInfo.getParentId() != null && getRefEntityPartialData(navigationInfo.getParentEntity(), navigationInfo.getParentId()) == null) {
            throw new SDPAPIException(4007);
        }
        // A null ids array passes, but any null element in it is refused.
        if (ids != null) {
            for (Long id : ids) {
                if (id == null) {
                    throw new SDPAPIException(4007);
                }
            }
        }
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String convenienceOperationName, boolean isReadOnly) {
        // A read-only custom operation is authorised as GET, while the operation actually asked
        // for stays in originalEntityOperation.
        AuthInfo authInfo = new AuthInfo(entity, isReadOnly ? EntityOperation.GET : operation, null);
        authInfo.originalEntityOperation = operation;
        authInfo.parentInfo = navigationInfo;
        if (navigationInfo != null) {
            authInfo.referringField = navigationInfo.getRefField();
        }
        return authInfo;
    }

    /**
     * The id of the referred record a value names ({"id": ..} or the primary field, e.g. {"name": ..}); 4001 on the
     * field when there is no such record.
     */
    public static Long checkAllowedValueAndGetId(Entity referringEntity, Field field, Long referringEntityId, Object value, Object currentValue) throws Exception {
        // Null and JSON null clear the reference, so no lookup is made.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        Entity refEntity = field.getRefEntity();
        JSONObject valueJSON = value instanceof JSONObject ? (JSONObject) value : null;
        if (valueJSON == null) {
            // A bare scalar is treated as an id, so 5, "5" and {"id": 5} take the same path.
            valueJSON = new JSONObject().put("id", value);
        }
        // The referred entity's handler must be a PreDefaultEntityHandler, or the cast fails.
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
        if (valueJSON.has("id") && !valueJSON.isNull("id")) {
            Long id;
            try {
                // The id goes through its text, so "12" and 12 both give 12, while "12.0" or "abc"
                // give error 4001.
                id = Long.valueOf(valueJSON.get("id").toString());
            } catch (NumberFormatException ex) {
                throw new SDPAPIException(4001, field.getName());
            }
            if (handler.getPartialData(id) == null) {
                throw new SDPAPIException(4001, field.getName());
            }
            return id;
        }
        // Without an id, the value is matched on the referred entity's primary field. For example,
        // {"name": "Printer"} becomes the rule {"field": "name", "condition": "is", "value":
        // "Printer"}.
        Field primaryField = handler.getPrimaryField(refEntity);
        if (primaryField != null && valueJSON.has(primaryField.getName())) {
            JSONObject criteria = new JSONObject().put("field", primaryField.getName()).put("condition", "is").put("value", valueJSON.get(primaryField.getName()));
            EntityBeanObject bean = handler.searchAndGet(RuleParser.getRule(criteria));
            if (bean != null) {
                return bean.getId();
            }
        }
        // Reached when there is no usable id, no primary field, no primary-field key in the value,
        // or no matching record.
        throw new SDPAPIException(4001, field.getName());
    }

    /** The partial data (id and primary fields) of a record, null when it does not exist. */
    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws Exception {
        // A null entity or id is reported like a missing record.
        if (entity == null || id == null) {
            return null;
        }
        return ((PreDefaultEntityHandler) entity.getHandlerInstance()).getPartialData(id);
    }

    /**
     * Null ids and missing records are dropped, so the array can be shorter than ids; a null ids
     * array gives an empty array.
     */
    public static JSONArray getRefEntityPartialData(Entity entity, Long[] ids) throws Exception {
        JSONArray array = new JSONArray();
        if (ids != null) {
            for (Long id : ids) {
                JSONObject data = getRefEntityPartialData(entity, id);
                if (data != null) {
                    array.put(data);
                }
            }
        }
        return array;
    }

    /** Entity name to id for each record on the navigation chain (parent, grandparent, ...). */
    public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) {
        Map<String, Long> map = new HashMap<>();
        // The walk goes up through the grandparent links. An entity name met again is overwritten,
        // so the farthest ancestor's id wins; a level without a parent id maps to null.
        for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo()) {
            if (info.getParentEntity() != null) {
                map.put(info.getParentEntity().getName(), info.getParentId());
            }
        }
        return map;
    }

    /** The field that marks a record of the entity inactive (deleted, inactive, is_active), null when none. */
    public static Field getInactiveField(Entity entity) {
        if (entity == null) {
            return null;
        }
        // The first listed field the entity has wins: deleted, then inactive, then is_active.
        for (String[] inactive : INACTIVE_FIELDS) {
            Field field = EntityFields.getFieldByName(entity, inactive[0]);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** The value ("true"/"false") the inactive field has on an inactive record. */
    public static String getInactiveValueForField(String fieldName) {
        for (String[] inactive : INACTIVE_FIELDS) {
            if (inactive[0].equals(fieldName)) {
                return inactive[1];
            }
        }
        // An unlisted field name falls back to "true".
        return "true";
    }

    /** The dynamic (additional) field of the entity with this column or API name, null when none. */
    public static Field getDynamicField(String columnName, Entity entity) throws Exception {
        // Only UDF holder fields are searched. The column name matches in any case, the API name
        // only exactly, and the first match in field order is returned.
        for (Field holder : EntityFields.getFields(entity)) {
            if (!holder.isUDFFieldHolder()) {
                continue;
            }
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(holder);
            if (dynamicFields == null) {
                continue;
            }
            for (Field field : dynamicFields.values()) {
                if (columnName.equalsIgnoreCase(field.getColumnName()) || columnName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    /** Whether two values of the field differ (null, JSON null and "" are alike; references compare by id). */
    public static boolean valueDiffers(Object oldValue, Object newValue, Field field) {
        Object oldNorm = normalize(oldValue);
        Object newNorm = normalize(newValue);
        if (oldNorm == null || newNorm == null) {
            // If either side normalises to null, they differ unless both do; for example, "" and
            // null are alike.
            return oldNorm != newNorm;
        }
        if (oldNorm instanceof BigDecimal && newNorm instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and "1" are equal here, which BigDecimal.equals
            // would not allow.
            return ((BigDecimal) oldNorm).compareTo((BigDecimal) newNorm) != 0;
        }
        return !oldNorm.equals(newNorm);
    }

    private static Object normalize(Object value) {
        if (value == null || value == JSONObject.NULL || "".equals(value)) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.has("id")) {
                // A reference is reduced to its id, so {"id": 5, "name": "a"} and 5 both become
                // the number 5.
                return normalize(json.get("id"));
            }
            // An empty object counts as null; any other object without an id is compared by its
            // JSON text.
            return json.similar(new JSONObject()) ? null : json.toString();
        }
        if (value instanceof JSONArray || value instanceof Collection || value instanceof Object[]) {
            JSONArray array = value instanceof JSONArray ? (JSONArray) value
                    : value instanceof Collection ? new JSONArray((Collection<?>) value) : new JSONArray((Object[]) value);
            if (array.isEmpty()) {
                // An empty list counts as null, like a missing value.
                return null;
            }
            // The sorted set drops order and repeats, so [2, 1, 1] and [1, 2] both give "[1, 2]".
            // Items are compared by text, so 1.0 and 1 differ inside a list. A null item becomes
            // "null".
            java.util.TreeSet<String> items = new java.util.TreeSet<>();
            for (Object item : array) {
                Object norm = normalize(item);
                items.add(String.valueOf(norm));
            }
            return items.toString();
        }
        if (value instanceof Number) {
            // Numbers are compared through BigDecimal, so the Integer 5 and the Long 5 are equal.
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = (String) value;
            try {
                // Numeric text becomes a number, so "5" equals 5; other text stays as it is.
                return new BigDecimal(text);
            } catch (NumberFormatException ex) {
                return text;
            }
        }
        // Any other value is compared by its text, so Boolean.TRUE equals "true".
        return value.toString();
    }
}
