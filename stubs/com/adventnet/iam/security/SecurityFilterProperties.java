/*
 * Stand-in for the security framework's SecurityFilterProperties (com.adventnet.iam.security): the security settings
 * in force, read from the plain settings file security-rules.properties on the class path (test mode, the
 * authentication provider, URL rules, JSON templates). Written from its callers in this project.
 */
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SecurityFilterProperties {

    private static final Logger LOGGER = Logger.getLogger(SecurityFilterProperties.class.getName());
    static final String SETTINGS_FILE = "security-rules.properties";

    private static SecurityFilterProperties instance = null;

    private final boolean testMode;
    private final String authenticationProvider;
    private final List<URLRule> urlRules = new ArrayList<>();
    private final Map<String, JSONTemplateRule> jsonTemplates = new HashMap<>();

    private SecurityFilterProperties(Properties settings) {
        testMode = Boolean.parseBoolean(settings.getProperty("test.mode", "false"));
        authenticationProvider = settings.getProperty("authentication.provider");

        // URL rules: url.<n>.<key>, tried in the order of their number (see the settings file for the keys).
        TreeMap<Integer, String> paths = new TreeMap<>();
        // JSON templates: jsontemplate.<template>.<param>=<data type>[,maxlen=<n>][,template=<name>][,dynamic]
        TreeMap<String, List<ParameterRule>> templateRules = new TreeMap<>();
        for (String key : settings.stringPropertyNames()) {
            String[] parts = key.split("\\.");
            if (parts.length == 3 && "url".equals(parts[0]) && "path".equals(parts[2])) {
                paths.put(Integer.valueOf(parts[1]), settings.getProperty(key).trim());
            } else if (parts.length == 3 && "jsontemplate".equals(parts[0])) {
                templateRules.computeIfAbsent(parts[1], name -> new ArrayList<>()).add(ParameterRule.parse(parts[2], settings.getProperty(key)));
            }
        }
        Map<String, URLRule> rulesByPath = new LinkedHashMap<>();
        for (Map.Entry<Integer, String> path : paths.entrySet()) {
            String prefix = "url." + path.getKey() + ".";
            URLRule urlRule = rulesByPath.computeIfAbsent(path.getValue(), URLRule::new);
            urlRule.setActionParamName(settings.getProperty(prefix + "actionparam"));
            urlRule.addActionRule(readActionRule(settings, prefix, path.getValue()));
        }
        urlRules.addAll(rulesByPath.values());
        for (Map.Entry<String, List<ParameterRule>> template : templateRules.entrySet()) {
            jsonTemplates.put(template.getKey(), new JSONTemplateRule(template.getValue()));
        }
    }

    private static ActionRule readActionRule(Properties settings, String prefix, String path) {
        Set<String> methods = new LinkedHashSet<>();
        for (String method : settings.getProperty(prefix + "methods", "").split(",")) {
            if (!method.trim().isEmpty()) {
                methods.add(method.trim().toUpperCase());
            }
        }
        String roleList = settings.getProperty(prefix + "roles");
        String[] roles = roleList == null ? null : Arrays.stream(roleList.split(",")).map(String::trim).filter(role -> !role.isEmpty()).toArray(String[]::new);
        String api = settings.getProperty(prefix + "api");
        Map<String, String> customAttributes = new HashMap<>();
        String attrPrefix = prefix + "attr.";
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(attrPrefix)) {
                customAttributes.put(key.substring(attrPrefix.length()), settings.getProperty(key).trim());
            }
        }
        RollingWindowThrottleRule throttleRule = null;
        String throttle = settings.getProperty(prefix + "throttle");
        if (throttle != null) {
            String[] values = throttle.split(",");
            if (values.length != 3) {
                throw new IllegalArgumentException(prefix + "throttle must be <threshold>,<duration ms>,<lock period ms>: " + throttle);
            }
            throttleRule = new RollingWindowThrottleRule(Integer.parseInt(values[0].trim()), Long.parseLong(values[1].trim()), Long.parseLong(values[2].trim()));
        }
        return new ActionRule(path, methods, settings.getProperty(prefix + "actionvalue"), settings.getProperty(prefix + "authentication", "required").trim(),
                roles, api == null ? path.startsWith("/api/") : Boolean.parseBoolean(api.trim()), customAttributes, throttleRule);
    }

    /**
     * The settings for the web application that serves the request. The settings file is read once.
     */
    public static SecurityFilterProperties getInstance(HttpServletRequest request) {
        return getInstance();
    }

    /**
     * The settings; the first call reads the settings file. A malformed file (a bad regular expression or number)
     * throws IllegalArgumentException (or its subclass PatternSyntaxException / NumberFormatException).
     */
    static synchronized SecurityFilterProperties getInstance() {
        if (instance == null) {
            Properties settings = new Properties();
            try (InputStream in = SecurityFilterProperties.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
                if (in != null) {
                    settings.load(in);
                } else {
                    LOGGER.log(Level.WARNING, "Security settings file {0} not found on the class path", SETTINGS_FILE);
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Could not read the security settings file " + SETTINGS_FILE, e);
            }
            instance = new SecurityFilterProperties(settings);
        }
        return instance;
    }

    /**
     * True when the settings file sets test.mode=true.
     */
    public boolean isTestMode() {
        return testMode;
    }

    /**
     * The URL rule of the first path in the settings file that matches the whole request path (inside the web
     * application), or null when none does.
     */
    public URLRule getURLRule(String requestPath) {
        if (requestPath == null) {
            return null;
        }
        for (URLRule rule : urlRules) {
            if (rule.matches(requestPath)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The action rule for the request path, method and action parameter value: the URL rule's action rule, or
     * null.
     */
    ActionRule getActionRule(String requestPath, String method, String actionParamValue) {
        URLRule urlRule = getURLRule(requestPath);
        return urlRule == null ? null : urlRule.getActionRule(method, actionParamValue);
    }

    /**
     * The class name of the authentication provider (authentication.provider), or null.
     */
    String getAuthenticationProvider() {
        return authenticationProvider;
    }

    JSONTemplateRule getJSONTemplate(String name) {
        return jsonTemplates.get(name);
    }

    @Override
    public String toString() {
        return "SecurityFilterProperties[testMode=" + testMode + ", rules=" + urlRules + ", templates=" + jsonTemplates.keySet() + "]";
    }
}
