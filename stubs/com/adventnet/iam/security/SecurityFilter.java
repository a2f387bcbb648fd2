/*
 * Stand-in for the security framework's SecurityFilter (com.adventnet.iam.security), written from its callers in
 * this project. For every request it looks up the URL rule of the security settings file (security-rules.properties
 * on the class path) for the request path, method and action parameter; refuses a request that no rule covers;
 * applies the rule's throttle; asks the authentication provider named in the settings (authentication.provider)
 * unless the rule is public; and hands the request down the chain wrapped in a SecurityRequestWrapper that carries
 * the matched rule. A refused request gets the failure as the request attribute named
 * "com.adventnet.iam.security.IAMSecurityException" and an error status (unless the response already has one),
 * so the subclass and the error page can report it. Parameters and roles are not checked here.
 */
package com.adventnet.iam.security;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter implements Filter {

    protected static final Logger logger = Logger.getLogger(SecurityFilter.class.getName());

    private static final String AUTH_TYPE_ATTRIBUTE = "ZSEC_AUTH_TYPE";
    private static final int TOO_MANY_REQUESTS = 429;

    private SecurityFilterProperties properties;
    private ZSecAuthenticationProviderImpl authenticationProvider;

    /**
     * Reads the security settings file. A malformed file (a bad regular expression or number) throws
     * ServletException. A provider class that cannot be loaded is logged; the requests that need authentication
     * are then refused.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            properties = SecurityFilterProperties.getInstance();
        } catch (IllegalArgumentException e) {
            throw new ServletException("Malformed security settings file " + SecurityFilterProperties.SETTINGS_FILE + ": " + e.getMessage(), e);
        }
        String providerClass = properties.getAuthenticationProvider();
        if (providerClass != null) {
            try {
                authenticationProvider = (ZSecAuthenticationProviderImpl) Class.forName(providerClass.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                logger.log(Level.SEVERE, "Authentication provider " + providerClass + " could not be loaded; requests that need authentication are refused", e);
            }
        }
        logger.log(Level.INFO, "Security settings loaded: {0}", properties);
    }

    /**
     * The security settings in force.
     */
    public SecurityFilterProperties getInitParameters() {
        return properties != null ? properties : SecurityFilterProperties.getInstance();
    }

    /**
     * The security settings in force for the request's web application.
     */
    public static SecurityFilterProperties getInitParameters(HttpServletRequest request) {
        return SecurityFilterProperties.getInstance(request);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            boolean errorDispatch = DispatcherType.ERROR.equals(request.getDispatcherType());
            String path = SecurityUtil.getRequestPath(request);
            if (!"/".equals(path) && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            URLRule urlRule = getInitParameters().getURLRule(path);
            String actionParamName = urlRule == null ? null : urlRule.getActionParamName();
            ActionRule actionRule = urlRule == null ? null : urlRule.getActionRule(request.getMethod(), actionParamName == null ? null : request.getParameter(actionParamName));
            if (actionRule == null) {
                if (errorDispatch) {
                    // the error page of a refused request is shown whatever its path
                    chain.doFilter(request, response);
                } else {
                    logger.log(Level.INFO, "No URL rule for {0} {1}", new Object[]{request.getMethod(), path});
                    refuse(request, response, new IAMSecurityException("URL_RULE_NOT_CONFIGURED"), HttpServletResponse.SC_NOT_FOUND);
                }
                return;
            }
            request.setAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name(), actionRule);
            if (!errorDispatch) {
                if (!checkThrottle(request, response, actionRule)) {
                    return;
                }
                if (!isAuthenticated(request, response, actionRule)) {
                    logger.log(Level.INFO, "Authentication failed for {0} {1}", new Object[]{request.getMethod(), path});
                    refuse(request, response, new IAMSecurityException("AUTHENTICATION_FAILED"), HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request, path, actionRule);
            // the request being served, for code that has no request at hand (SecurityUtil.getCurrentRequest)
            SecurityUtil.setCurrentRequest(wrapper);
            chain.doFilter(wrapper, response);
        } finally {
            // the credential the subclass loaded for this request does not outlive it on the pooled thread
            AuthUtil.setUserCredential(null);
            SecurityUtil.setCurrentRequest(null);
        }
    }

    private boolean checkThrottle(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) throws IOException {
        RollingWindowThrottleRule throttleRule = actionRule.getThrottleRule();
        if (throttleRule == null) {
            return true;
        }
        Credential credential = AuthUtil.getUserCredential();
        String caller;
        if (credential != null && credential.getUserId() != null) {
            caller = "user:" + credential.getUserId();
        } else {
            caller = "ip:" + (authenticationProvider != null ? authenticationProvider.getRemoteAddr(request, request.getRemoteAddr()) : request.getRemoteAddr());
        }
        Long violatedTime = throttleRule.hit(caller, System.currentTimeMillis());
        if (violatedTime == null) {
            return true;
        }
        logger.log(Level.INFO, "Throttle {0} exceeded by {1}", new Object[]{actionRule, caller});
        refuse(request, response, new IAMSecurityException("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", new URLAccessInfo(new ThrottlesRule(throttleRule)), new AccessInfoLock(violatedTime)), TOO_MANY_REQUESTS);
        return false;
    }

    /**
     * A public rule needs no authentication. Otherwise the request is authenticated by a password session the
     * subclass named (request attribute ZSEC_AUTH_TYPE), by the credential loaded for the thread (pages only; the
     * provider decides for API rules), or by the authentication provider.
     */
    private boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response, ActionRule actionRule) throws IOException, ServletException {
        if (actionRule.isPublic()) {
            return true;
        }
        if (Authenticator.AUTH_TYPE.PASSWORD.getValue().equals(request.getAttribute(AUTH_TYPE_ATTRIBUTE))) {
            return true;
        }
        if (!actionRule.isAPI() && AuthUtil.getUserCredential() != null) {
            return true;
        }
        return authenticationProvider != null && authenticationProvider.isAuthenticated(request, response);
    }

    private void refuse(HttpServletRequest request, HttpServletResponse response, IAMSecurityException failure, int status) throws IOException {
        request.setAttribute(IAMSecurityException.class.getName(), failure);
        if (!response.isCommitted() && response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
            response.sendError(status);
        }
    }
}
