/*
 * Stand-in for the security framework's JSONTemplateRule (com.adventnet.iam.security): the keys a JSON object may
 * carry, each with its ParameterRule. Named templates come from the security settings file
 * (jsontemplate.<template>.<key>=...). Written from its callers in this project.
 */
package com.adventnet.iam.security;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class JSONTemplateRule {

    private final Map<String, ParameterRule> parameterRules = new LinkedHashMap<>();

    public JSONTemplateRule(List<ParameterRule> parameterRules) {
        for (ParameterRule rule : parameterRules) {
            if (rule != null) {
                this.parameterRules.put(rule.getParamName(), rule);
            }
        }
    }

    /**
     * The named template of the security settings, or null when there is none of that name.
     */
    public static JSONTemplateRule getKeyRule(String templateName) {
        return SecurityFilterProperties.getInstance().getJSONTemplate(templateName);
    }

    /**
     * The rule for one key of this template, or null.
     */
    public ParameterRule getParameterRule(String paramName) {
        return parameterRules.get(paramName);
    }

    /**
     * Checks a JSON text against the rule of the parameter that carries it: the text must be of the rule's data
     * type and, where the rule names a template, each key must be one of the template's keys with a fitting value.
     * Throws IAMSecurityException otherwise.
     */
    public static void validateJSONObject(String value, ParameterRule rule) {
        if (rule == null) {
            throw new IAMSecurityException("PARAMETER_RULE_NOT_FOUND");
        }
        rule.validate(value);
    }

    void validate(JSONObject object) {
        for (String key : object.keySet()) {
            ParameterRule rule = parameterRules.get(key);
            if (rule == null) {
                throw new IAMSecurityException("EXTRA_KEY_FOUND_IN_JSON");
            }
            rule.validate(object.get(key));
        }
    }
}
