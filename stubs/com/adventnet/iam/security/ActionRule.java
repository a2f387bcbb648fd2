/*
 * Stand-in for the security framework's ActionRule (com.adventnet.iam.security): one URL rule of the security
 * settings file (security-rules.properties on the class path), written from its callers in this project.
 */
package com.adventnet.iam.security;

import java.util.Map;
import java.util.Set;

public class ActionRule {

    private final String path;
    private final Set<String> methods;
    private final String actionValue;
    private final String authentication;
    private final String[] roles;
    private final boolean api;
    private final Map<String, String> customAttributes;
    private final RollingWindowThrottleRule throttleRule;

    ActionRule(String path, Set<String> methods, String actionValue, String authentication, String[] roles, boolean api, Map<String, String> customAttributes, RollingWindowThrottleRule throttleRule) {
        this.path = path;
        this.methods = methods;
        this.actionValue = actionValue;
        this.authentication = authentication;
        this.roles = roles;
        this.api = api;
        this.customAttributes = customAttributes;
        this.throttleRule = throttleRule;
    }

    /**
     * The rule's path as written in the settings file: a regular expression over the request path, for example
     * "/api/v3/requests(/[0-9]+)?" or the catch-all "/api/v3/[a-z0-9_/]+".
     */
    public String getPath() {
        return path;
    }

    /**
     * A custom attribute of the rule (url.<n>.attr.<name>), for example remote_server, allowed_portals,
     * static_files, is_esm, demo_allowed, user_type or rebrand; null when the rule does not set it.
     */
    public String getCustomAttribute(String name) {
        return customAttributes.get(name);
    }

    /**
     * True for a rule of the REST API (url.<n>.api; by default, paths under /api/).
     */
    public boolean isAPI() {
        return api;
    }

    /**
     * How the request must be authenticated: "required" (the default), "optional" or "public" (none).
     */
    public String getAuthentication() {
        return authentication;
    }

    /**
     * The roles the rule names (url.<n>.roles, comma separated), or null when it names none.
     */
    public String[] getRoles() {
        return roles == null ? null : roles.clone();
    }

    /**
     * True when the rule's authentication is "optional".
     */
    public boolean isOptionalURL() {
        return "optional".equals(authentication);
    }

    boolean isPublic() {
        return "public".equalsIgnoreCase(authentication);
    }

    RollingWindowThrottleRule getThrottleRule() {
        return throttleRule;
    }

    /**
     * True when the rule covers the HTTP method and, where the rule names an action value, the request's value of
     * the URL's action parameter.
     */
    boolean matches(String method, String requestActionValue) {
        if (!methods.isEmpty() && (method == null || !methods.contains(method.toUpperCase()))) {
            return false;
        }
        return actionValue == null || actionValue.equals(requestActionValue);
    }

    @Override
    public String toString() {
        return "ActionRule[" + path + " " + methods + (actionValue == null ? "" : " action=" + actionValue) + " authentication=" + authentication + "]";
    }
}
