/*
 * Stand-in for the security framework's ParameterRule (com.adventnet.iam.security): the rule for one parameter or
 * JSON key (name, data type, maximum length, nested JSON template). Written from its callers in this project.
 */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterRule {

    private static final Pattern INTEGER = Pattern.compile("-?[0-9]+");

    private String paramName;
    private String dataType = "String";
    private String jsonTemplate;
    private boolean dynamicJSONTemplate;
    private int maxLength = -1;

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    /**
     * One of String, int, long, double, boolean, JSONObject, JSONArray or Object (any value).
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * The name of the JSON template that a JSONObject value (or each object of a JSONArray value) must follow.
     */
    public void setJSONTemplate(String jsonTemplate) {
        this.jsonTemplate = jsonTemplate;
    }

    /**
     * A dynamic template is built by the application for each request; the security settings cannot name its keys,
     * so only the value's data type is checked here.
     */
    public void setDynamicJSONTemplate(boolean dynamicJSONTemplate) {
        this.dynamicJSONTemplate = dynamicJSONTemplate;
    }

    /**
     * The longest text value allowed; -1 for no limit.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    String getParamName() {
        return paramName;
    }

    /**
     * The data type the value must have (see setDataType).
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * The regular expression a text value must match. The settings file gives parameter rules no expression, so
     * this is null.
     */
    public String getAllowedValueRegex() {
        return null;
    }

    /**
     * Reads a rule from the settings file: "<data type>[,maxlen=<n>][,template=<name>][,dynamic]".
     */
    static ParameterRule parse(String paramName, String definition) {
        ParameterRule rule = new ParameterRule();
        rule.setParamName(paramName);
        String[] parts = definition.split(",");
        rule.setDataType(parts[0].trim());
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.startsWith("maxlen=")) {
                rule.setMaxLength(Integer.parseInt(part.substring("maxlen=".length())));
            } else if (part.startsWith("template=")) {
                rule.setJSONTemplate(part.substring("template=".length()));
            } else if ("dynamic".equals(part)) {
                rule.setDynamicJSONTemplate(true);
            }
        }
        return rule;
    }

    /**
     * Checks one value against this rule; throws IAMSecurityException when it does not fit. Null values pass.
     */
    void validate(Object value) {
        if (value == null || value == JSONObject.NULL || "Object".equals(dataType)) {
            return;
        }
        switch (dataType) {
            case "int":
            case "long":
                if (!(value instanceof Integer || value instanceof Long) && !INTEGER.matcher(value.toString()).matches()) {
                    throw new IAMSecurityException("PATTERN_NOT_MATCHED");
                }
                break;
            case "double":
                if (!(value instanceof Number)) {
                    try {
                        Double.parseDouble(value.toString());
                    } catch (NumberFormatException e) {
                        throw new IAMSecurityException("PATTERN_NOT_MATCHED");
                    }
                }
                break;
            case "boolean":
                if (!(value instanceof Boolean) && !"true".equals(value.toString()) && !"false".equals(value.toString())) {
                    throw new IAMSecurityException("PATTERN_NOT_MATCHED");
                }
                break;
            case "JSONObject":
                validateObject(toJSONObject(value));
                break;
            case "JSONArray":
                JSONArray array = toJSONArray(value);
                if (jsonTemplate != null) {
                    for (int i = 0; i < array.length(); i++) {
                        validateObject(toJSONObject(array.get(i)));
                    }
                }
                break;
            default:
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    throw new IAMSecurityException("PATTERN_NOT_MATCHED");
                }
                if (maxLength >= 0 && value.toString().length() > maxLength) {
                    throw new IAMSecurityException("MORE_THAN_MAX_LENGTH");
                }
        }
    }

    private void validateObject(JSONObject object) {
        if (jsonTemplate == null) {
            return;
        }
        JSONTemplateRule template = JSONTemplateRule.getKeyRule(jsonTemplate);
        if (template == null) {
            throw new IAMSecurityException("JSON_TEMPLATE_NOT_FOUND");
        }
        template.validate(object);
    }

    private static JSONObject toJSONObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            throw new IAMSecurityException("JSON_PARSE_ERROR");
        }
    }

    private static JSONArray toJSONArray(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        try {
            return new JSONArray(value.toString());
        } catch (JSONException e) {
            throw new IAMSecurityException("JSON_PARSE_ERROR");
        }
    }
}
