package com.calvodex.servicedesk.utils;

import org.json.JSONException;
import org.json.JSONArray;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * JSON helpers.
 */
public class JSONUtil {

    private static JSONUtil instance = null;

    public static synchronized JSONUtil getInstance() {
        if (instance == null) {
            instance = new JSONUtil();
        }
        return instance;
    }

    /**
     * The keys whose values differ between the old and the new object, each with its new value (JSONObject.NULL
     * when the key was removed). When the first flag is true, nested objects are compared key by key and only
     * their changed keys are kept; otherwise a nested object that differs is taken whole.
     */
    public JSONObject findDiffJSONObject(JSONObject oldJSON, JSONObject newJSON, List<Boolean> flags) {
        boolean nested = flags != null && !flags.isEmpty() && Boolean.TRUE.equals(flags.get(0));
        JSONObject diff = new JSONObject();
        Set<String> keys = new LinkedHashSet<>(oldJSON.keySet());
        keys.addAll(newJSON.keySet());
        for (String key : keys) {
            Object oldValue = oldJSON.opt(key);
            Object newValue = newJSON.opt(key);
            if (!newJSON.has(key)) {
                diff.put(key, JSONObject.NULL);
            } else if (!oldJSON.has(key)) {
                diff.put(key, newValue);
            } else if (nested && oldValue instanceof JSONObject && newValue instanceof JSONObject) {
                JSONObject nestedDiff = findDiffJSONObject((JSONObject) oldValue, (JSONObject) newValue, flags);
                if (!nestedDiff.isEmpty()) {
                    diff.put(key, nestedDiff);
                }
            } else if (!valuesEqual(oldValue, newValue)) {
                diff.put(key, newValue);
            }
        }
        return diff;
    }

    private static boolean valuesEqual(Object oldValue, Object newValue) {
        if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
            return ((JSONObject) oldValue).similar(newValue);
        }
        if (oldValue instanceof org.json.JSONArray && newValue instanceof org.json.JSONArray) {
            return ((org.json.JSONArray) oldValue).similar(newValue);
        }
        return oldValue == null ? newValue == null : oldValue.equals(newValue);
    }

    /**
     * True when the text is a JSON object, such as "{\"a\":1}".
     */
    public static boolean isJSONObjectString(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * True when the text is a JSON array, such as "[1,2]".
     */
    public static boolean isJSONArrayString(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONArray(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
