package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Input given as a map (for example one record of an API request), presented like a request: the map's entries
 * are its parameters, and attributes can be set on it.
 */
public class SDRequestWrapper {

    private final Map<String, Object> parameters;
    private final Map<String, Object> attributes = new HashMap<>();

    public SDRequestWrapper(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
