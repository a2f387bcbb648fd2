/*
 * Stand-in for the security framework's URLRule (com.adventnet.iam.security): the rules of the security settings
 * file for one path, one ActionRule per HTTP method (and action parameter value). Written from its callers in this
 * project.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class URLRule {

    private final String path;
    private final Pattern pattern;
    private String actionParamName;
    private final List<ActionRule> actionRules = new ArrayList<>();

    URLRule(String path) {
        this.path = path;
        this.pattern = Pattern.compile(path);
    }

    /**
     * The name of the request parameter that selects the action (url.<n>.actionparam), or null.
     */
    public String getActionParamName() {
        return actionParamName;
    }

    /**
     * The first action rule of this path that covers the method and the action parameter's value, or null.
     */
    public ActionRule getActionRule(String method, String actionParamValue) {
        for (ActionRule rule : actionRules) {
            if (rule.matches(method, actionParamValue)) {
                return rule;
            }
        }
        return null;
    }

    String getPath() {
        return path;
    }

    boolean matches(String requestPath) {
        return pattern.matcher(requestPath).matches();
    }

    void setActionParamName(String actionParamName) {
        if (actionParamName != null) {
            this.actionParamName = actionParamName;
        }
    }

    void addActionRule(ActionRule rule) {
        actionRules.add(rule);
    }

    @Override
    public String toString() {
        return "URLRule[" + path + " " + actionRules + "]";
    }
}
