/*
 * Stand-in for the security framework's SecurityRequestWrapper (com.adventnet.iam.security): the request as the
 * security filter hands it down the chain, carrying the URL rule that the request matched. Written from its callers
 * in this project.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Request attributes the security filter sets; the name() of each is the attribute's name.
     */
    public enum ZsecAttributes {
        /** The ActionRule the request matched. */
        urlrule
    }

    private final ActionRule urlActionRule;
    private final String validatedRequestPath;

    /**
     * Wraps the request and looks up the URL rule of the security settings that matches its path, method and
     * action parameter.
     */
    public SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
        this.validatedRequestPath = SecurityUtil.getRequestPath(request);
        URLRule urlRule = SecurityFilterProperties.getInstance(request).getURLRule(validatedRequestPath);
        String actionParamName = urlRule == null ? null : urlRule.getActionParamName();
        this.urlActionRule = urlRule == null ? null : urlRule.getActionRule(request.getMethod(), actionParamName == null ? null : request.getParameter(actionParamName));
    }

    /**
     * Wraps the request with the rule the security filter matched for the request path.
     */
    SecurityRequestWrapper(HttpServletRequest request, String validatedRequestPath, ActionRule urlActionRule) {
        super(request);
        this.validatedRequestPath = validatedRequestPath;
        this.urlActionRule = urlActionRule;
    }

    /**
     * The URL rule that the request matched, or null when no rule of the settings file matches it.
     */
    public ActionRule getURLActionRule() {
        return urlActionRule;
    }

    /**
     * The request path inside the web application (servlet path plus path info) that the URL rule was looked up
     * for, for example "/ui/modules/cm_assets/12".
     */
    public String getValidatedRequestPath() {
        return validatedRequestPath;
    }
}
