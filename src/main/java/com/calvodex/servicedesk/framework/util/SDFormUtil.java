package com.calvodex.servicedesk.framework.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers that present input maps to form code.
 */
public class SDFormUtil {

    private static SDFormUtil instance = null;

    public static synchronized SDFormUtil getInstance() {
        if (instance == null) {
            instance = new SDFormUtil();
        }
        return instance;
    }

    /**
     * The map as a request wrapper. Nested maps and JSON objects become wrappers of their own, unless
     * skipSubWrapper is set, in which case they are kept as they are.
     */
    public SDRequestWrapper loadMapToRequestWrapper(Map inputMap, boolean skipSubWrapper) {
        Map<String, Object> parameters = new LinkedHashMap<>();
        for (Object entryObj : inputMap.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            Object value = entry.getValue();
            if (!skipSubWrapper && value instanceof JSONObject) {
                value = loadMapToRequestWrapper(((JSONObject) value).toMap(), false);
            } else if (!skipSubWrapper && value instanceof Map) {
                value = loadMapToRequestWrapper((Map) value, false);
            }
            parameters.put(String.valueOf(entry.getKey()), value);
        }
        return new SDRequestWrapper(parameters);
    }
}
