package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JSON templates that are built from an entity's fields at run time (for custom modules and additional fields),
 * cached per context and entity.
 */
public class DynamicJSONTemplateUtil {

    private static DynamicJSONTemplateUtil instance = null;

    private final Map<String, JSONTemplateRule> templates = new ConcurrentHashMap<>();

    public static synchronized DynamicJSONTemplateUtil getInstance() {
        if (instance == null) {
            instance = new DynamicJSONTemplateUtil();
        }
        return instance;
    }

    /**
     * The cached template for the context (for example "BACKWARD_cm_fields") and entity, or null.
     */
    public JSONTemplateRule getJsonTemplateRule(String context, String entityName) {
        return templates.get(context + ":" + entityName);
    }

    /**
     * Caches the template; a null template is not cached.
     */
    public void cacheJsonTemplateRule(String context, String entityName, JSONTemplateRule jsonTemplateRule) {
        if (jsonTemplateRule != null) {
            templates.put(context + ":" + entityName, jsonTemplateRule);
        }
    }

    /**
     * The rule for one field's value, by the field's type: text for string and HTML fields, a number, a boolean, an
     * array for multi-select fields, an object checked against a dynamic template for additional-field holders,
     * and any value for references, dates and the rest.
     */
    public ParameterRule getParameterRule(Field field) {
        ParameterRule rule = new ParameterRule();
        rule.setParamName(field.getName());
        rule.setMaxLength(-1);
        if (field.isUDFFieldHolder()) {
            rule.setDataType("JSONObject");
            rule.setDynamicJSONTemplate(true);
            return rule;
        }
        switch (field.getFieldType().name()) {
            case "STRING":
            case "HTML":
                rule.setDataType("String");
                break;
            case "DOUBLE":
                rule.setDataType("double");
                break;
            case "BOOLEAN":
                rule.setDataType("boolean");
                break;
            case "MULTI_SELECT":
                rule.setDataType("JSONArray");
                break;
            default:
                rule.setDataType("Object");
        }
        return rule;
    }
}
