package com.calvodex.servicedesk.sdpapi.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request with extra parameters: the given parameters are added to the request's own, replacing those of the
 * same name. Attributes stay those of the wrapped request, so what the sign-in sets on the wrapper is seen on the
 * original request.
 */
public class SDPAPIServletRequestWrapper extends HttpServletRequestWrapper {

    private final Map<String, String[]> parameters;

    public SDPAPIServletRequestWrapper(HttpServletRequest request, Map<String, String[]> extraParameters) {
        super(request);
        Map<String, String[]> merged = new LinkedHashMap<>(request.getParameterMap());
        merged.putAll(extraParameters);
        this.parameters = Collections.unmodifiableMap(merged);
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
